/*
 * Startup screen that copies the saved user id, name, email and first-access flag from shared
 * preferences into static fields. If VerificaInternet reports a connection, it sends a GET request
 * carrying the user id through asyncAtualizaDataApp. That task's onPostExecute either opens
 * Identificacao when the reply's message is "Pagamento Atrasado." or starts Timer, which waits a
 * second and calls chamaOutraClasse to pick the next screen. When offline, a refresh area is shown
 * and btRefresh repeats the request.
 */
package br.com.privedex.sbp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelaInicial extends AppCompatActivity {

    /**
     * Names of the two SharedPreferences files read in onCreate: the first holds the user fields,
     * the second the first-access flag.
     */
    public static String cookie_login = "Dados do usuário";
    public static String cookie_apresentacao = "Apresentação de App e Software";
    /**
     * Filled from preferences in onCreate; sId_cliente is sent as the userId query parameter and
     * decides between Home and Identificacao.
     */
    public static String sId_cliente = "" , sNome_cliente = "", sEmail_cliente = "";
    public static String msgRede = "Sem internet no momento";
    /**
     * Overwritten in onCreate with the stored value, which is empty when none was saved, so only
     * an explicit "N" skips Apresentacao.
     */
    public static String primeiro_acesso = "Y";
    /**
     * Set to "Y" only when the server returns the late-payment message; nothing here resets it.
     */
    public static String pgtoAtrasado = "";

    TextView txtVersao;
    String versao = "2.0.2";
    LinearLayout v_llRefresh;
    Button v_btRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_inicial);
        txtVersao = findViewById(R.id.txtVersao);
        txtVersao.setText(" V. " + versao);

        // Preferences are read before the request because the URL and chamaOutraClasse use these
        // static values.
        SharedPreferences preferences = getSharedPreferences(cookie_login, Context.MODE_PRIVATE);
        sId_cliente = preferences.getString("sId_cliente", "");
        sNome_cliente = preferences.getString("sNome_cliente", "");
        sEmail_cliente = preferences.getString("sEmail_cliente", "");

        preferences = getSharedPreferences(cookie_apresentacao, Context.MODE_PRIVATE);
        primeiro_acesso = preferences.getString("primeiro_acesso", "");

        if (new VerificaInternet(this).isConnected()) {
            String url = "http://www.app-service.example/SBP/WebService/wsSBP.asmx/setAtualizaDataAppVOID?userId=" + sId_cliente;
            new asyncAtualizaDataApp().execute(url);
        } else {
            // Offline, no next screen is chosen; the activity stays here with the refresh controls
            // visible until btRefresh finds a connection.
            v_llRefresh = findViewById(R.id.llRefresh);
            v_btRefresh = findViewById(R.id.btRefresh);
            v_llRefresh.setVisibility(View.VISIBLE);
            v_btRefresh.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Retries the same update request as onCreate when online; otherwise warns and keeps the
     * refresh controls shown.
     */
    public void btRefresh(View v) {
        if (new VerificaInternet(this).isConnected()) {
            String url = "http://www.app-service.example/SBP/WebService/wsSBP.asmx/setAtualizaDataAppVOID?userId=" + sId_cliente;
            new asyncAtualizaDataApp().execute(url);
            Toast.makeText(this, "Carregando...", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this,"Sem conexão...", Toast.LENGTH_LONG).show();
            v_llRefresh = findViewById(R.id.llRefresh);
            v_btRefresh = findViewById(R.id.btRefresh);
            v_llRefresh.setVisibility(View.VISIBLE);
            v_btRefresh.setVisibility(View.VISIBLE);
        }

    }

    public void chamaOutraClasse() {
        // Any value other than "N", including the empty default, opens Apresentacao first; e.g. a
        // stored "N" with id "" falls through to Identificacao.
        if(!TelaInicial.primeiro_acesso.equals("N")) { //decidir qual tela deve abrir
            startActivity(new Intent(TelaInicial.this, Apresentacao.class));
            finish();
        } else if (!sId_cliente.equals("") && !sId_cliente.isEmpty()){
            startActivity(new Intent(TelaInicial.this, Home.class));
            finish();
        } else {
            startActivity(new Intent(TelaInicial.this, Identificacao.class));
            finish();
        }
    }

    /**
     * Stores the response in the field data rather than in the return value, which is always null;
     * onPostExecute parses that field on the UI thread.
     */
    class asyncAtualizaDataApp extends AsyncTask<String, String, String> {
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
                while (line != null) {
                    line = bufferedReader.readLine();
                    data = data + line;
                }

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
                String msgTem="";
                JSONArray jsonArray = new JSONArray(data);
                // Only the last element's msg survives the loop; e.g.
                // [{"msg":"a"},{"msg":"Pagamento Atrasado."}] takes the late-payment path, while
                // an empty array leaves msgTem empty and starts Timer.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject mJsonObject = (JSONObject) jsonArray.get(i);
                    // A missing msg key throws JSONException and is handled like a parse failure.
                    msgTem = mJsonObject.get("msg").toString();
                }
                if(msgTem.equals("Pagamento Atrasado.")) {
                    pgtoAtrasado = "Y";
                    startActivity(new Intent(TelaInicial.this, Identificacao.class));
                    finish();
                } else {
                    // Timer runs on its own thread so its one-second wait does not block the UI
                    // thread.
                    new Thread(new Timer()).start();
                }

            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), "Houve um problema ao acessar seus dados. Verifique sua conexao com a internet e tente novamente.", Toast.LENGTH_LONG).show();
                startActivity(new Intent(TelaInicial.this, Identificacao.class));
                finish();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Houve um problema ao acessar seus dados. Verifique sua conexao com a internet e tente novamente.", Toast.LENGTH_LONG).show();
                startActivity(new Intent(TelaInicial.this, Identificacao.class));
                finish();
            }
        }
    }

    private class Timer implements Runnable {
        @Override
        public void run() {
            // The body runs once: i starts at 0, sleeps one second, calls chamaOutraClasse, then i
            // becomes -1 and the loop ends.
            for (int i = 0; i >= 0; i--) {
                // A failed or interrupted sleep is swallowed, so navigation still happens.
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                if (i == 0) {
                    chamaOutraClasse();
                }
            }
        }
    }

}
