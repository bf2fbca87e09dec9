/*
 * Login screen: a tap on Entrar checks the overdue-payment flag, then the two fields, then
 * connectivity, and only then sends the e-mail and password as URL-encoded query parameters of a
 * GET to getLoginVOID through the inner AsyncTask. The task collects the reply off the main
 * thread. onPostExecute reads it as a JSON array and, on a match, copies id, name and e-mail into
 * TelaInicial's static fields and the cookie_login preferences, then opens Home and closes this
 * screen.
 */
package br.com.privedex.sbp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class Identificacao extends AppCompatActivity {

    EditText txtEmail;
    EditText txtSenha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identificacao);
        txtEmail = findViewById(R.id.txtEmail);
        txtSenha = findViewById(R.id.txtSenha);
    }

    /** Chamado quando o usuário toca o botão Entrar */
    public void btnEntrar(View v) {
        String email = txtEmail.getText().toString();
        String senha = txtSenha.getText().toString();

        // The payment flag is tested before the fields, so with "Y" even empty fields give the
        // payment message and no request is sent. pgtoAtrasado must not be null, since equals is
        // called on it.
        if (TelaInicial.pgtoAtrasado.equals("Y")) {
            Toast.makeText(this, "Pagamento Atrasado. Regularize seu pagamento para acessar o SBP.", Toast.LENGTH_LONG).show();
        } else if (email.equals("") || senha.equals("")) {
            Toast.makeText(this, "Os campos E-mail e Senha são obrigatórios.", Toast.LENGTH_LONG).show();
        } else if (new VerificaInternet(this).isConnected()) {
            try {
                // Encoding keeps characters such as @, & or spaces from breaking the query string.
                // A new task is built per tap because an AsyncTask instance runs only once.
                String url = "http://www.sbp-service.example/SBP/WebService/wsSBP.asmx/getLoginVOID?email=" + URLEncoder.encode(email, "UTF-8") + "&senha=" + URLEncoder.encode(senha, "UTF-8");
                new asyncLogin().execute(url);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, TelaInicial.msgRede, Toast.LENGTH_LONG).show();
        }
    }

    class asyncLogin extends AsyncTask<String, String, String> {
        /**
         * Holds the whole reply body; onPostExecute reads it from here, since doInBackground
         * always returns null.
         */
        String data = "";

        @Override
        protected String doInBackground(String... strings) {
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");

                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line = "";
                // readLine drops line ends, so a reply on several lines is joined with no
                // separator.
                while (line != null) {
                    line = bufferedReader.readLine();
                    if (line != null)
                        data = data + line;
                }
                bufferedReader.close();
                httpURLConnection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // After a failed request data is empty or partial, so this constructor throws and
                // the catch shows the generic message rather than the invalid-credentials one.
                JSONArray jsonArray = new JSONArray(data);
                // An empty array is the reply when no account matches the e-mail and password.
                if (jsonArray.length() == 0) {
                    Toast.makeText(Identificacao.this, "E-mail ou senha inválidos.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the first match is used; a missing id, nome or email key throws and ends in
                // the generic message.
                JSONObject mJsonObject = (JSONObject) jsonArray.get(0);
                TelaInicial.sId_cliente = mJsonObject.get("id").toString();
                TelaInicial.sNome_cliente = mJsonObject.get("nome").toString();
                TelaInicial.sEmail_cliente = mJsonObject.get("email").toString();

                SharedPreferences.Editor editor = getSharedPreferences(TelaInicial.cookie_login, Context.MODE_PRIVATE).edit();
                editor.putString("sId_cliente", TelaInicial.sId_cliente);
                editor.putString("sNome_cliente", TelaInicial.sNome_cliente);
                editor.putString("sEmail_cliente", TelaInicial.sEmail_cliente);
                // commit writes synchronously, so the session is stored before Home starts.
                editor.commit();

                startActivity(new Intent(Identificacao.this, Home.class));
                // Closing the login screen keeps Back from Home from returning here.
                finish();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Houve um problema ao acessar seus dados. Verifique sua conexao com a internet e tente novamente.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
