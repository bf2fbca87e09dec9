/*
 * Searches the client's backed-up files by name through a web service and lists the matching
 * names. btnPesquisar checks the connection and the typed text, clears the adapter created in
 * onCreate, and starts pesquisaTask with the encoded term. The task fetches a JSON array in the
 * background. On the UI thread it then adds each element's arquivo value to that same adapter,
 * reports the count and hides the keyboard. Every outcome of the task closes the progress dialog.
 */
package br.com.privedex.sbp;

import android.app.ProgressDialog;
import android.app.Service;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pesquisa extends AppCompatActivity {

    /**
     * Taken from the list in btnPesquisar and filled by pesquisaTask, so it must be assigned
     * before a task runs.
     */
    ArrayAdapter<String> adapter;

    String txtP = "";
    EditText txtPesquisa;
    ListView lstPesquisa;

    /**
     * Static; written only in the task's outer catch, with that exception's message.
     */
    public static String msG = "";

    private ProgressDialog pdialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pesquisa);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txtPesquisa = findViewById(R.id.txtPesquisa);
        lstPesquisa = findViewById(R.id.lstPesquisa);

        // The adapter wraps this empty list; btnPesquisar later clears it and pesquisaTask refills
        // it through the adapter.
        ArrayList<String> values = new ArrayList<String>();


        this.lstPesquisa.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, values));

    }


    /** Chamado quando o usuário toca o botão Pesquisar */
    public void btnPesquisar(View v) {

        VerificaInternet vi = new VerificaInternet(this);

        // Offline, the typed text is not read at all and only the network message appears.
        if (vi.isConnected())
        {

            txtP = txtPesquisa.getText().toString();

            // An empty field and a too-short term each get their own message, and no request is
            // made.
            if (!txtP.equals("")) {

                // length > 2 means at least three characters: "ab" is rejected, "abc" is searched.
                if( txtP.length() > 2 ) {

                    adapter = (ArrayAdapter<String>) lstPesquisa.getAdapter();

                    // Old results are cleared before the request, so a failed search leaves the
                    // list empty.
                    adapter.clear();

                    // O termo pesquisado vai codificado na query string
                    String arquivo;
                    try {
                        // Encoding keeps spaces and symbols valid in the query, so "meu arquivo"
                        // becomes "meu+arquivo".
                        arquivo = URLEncoder.encode(txtP, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        arquivo = txtP;
                    }

                    new pesquisaTask().execute("http://ws.example/SBP/WebService/wsSBP.asmx/getPesqArqBkpVOID?arquivo=" + arquivo + "&userId=" + TelaInicial.sId_cliente);

                } else {

                    Toast.makeText(Pesquisa.this, "Mínimo de caracteres para a pesquisa = 3", Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(Pesquisa.this, "Favor preencher o campo para a pesquisa.", Toast.LENGTH_LONG).show();
            }

        } else {

            Toast.makeText(this, TelaInicial.msgRede, Toast.LENGTH_LONG).show();

        }


    }

    // ASSINCRONO PESQUISAR
    class pesquisaTask extends AsyncTask<String, String, String> {

        /**
         * Response body, joined line by line and parsed by onPostExecute.
         */
        String data = "";

        @Override
        protected void onPreExecute() {

            // The non-cancelable dialog blocks further taps until the task ends.
            pdialog = new ProgressDialog(Pesquisa.this);
            pdialog.setMessage("Pesquisando...");
            pdialog.setIndeterminate(false);
            pdialog.setCancelable(false);

            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                try {
                    URL url = new URL(params[0]);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    InputStream inStream = urlConnection.getInputStream();
                    BufferedReader bReader = new BufferedReader(new InputStreamReader(inStream));
                    String temp = "";
                    while (temp != null) {
                        temp = bReader.readLine();
                        if (temp != null)
                            data = data + temp;
                    }
                    bReader.close();
                    urlConnection.disconnect();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }


            } catch (Exception ex) {
                msG = ex.getMessage();

            }

            return null;
        }

        protected void onPostExecute(String result) {

            try {

                JSONArray rootArray = new JSONArray(data);

                JSONObject jObject = null;

                int cnt = 0;

                // cnt counts the added names, so it ends equal to the reply length.
                for (int i = 0; i < rootArray.length(); i++) {

                    jObject = (JSONObject) rootArray.get(i);

                    String nomeArquivo = jObject.get("arquivo").toString();

                    cnt = cnt + 1;

                    // Names go into the adapter as they are read, so the list shows them in reply
                    // order.
                    adapter.add(nomeArquivo);
                }

                // Zero shows the not-found message; 4 shows "4 arquivos encontrado(s).".
                if(cnt == 0)
                    Toast.makeText(Pesquisa.this, "Nenhuma pasta e/ou arquivo foi encontrado.", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(Pesquisa.this, cnt + " arquivos encontrado(s).", Toast.LENGTH_LONG).show();

                pdialog.dismiss();

                InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                // The keyboard is hidden once results are shown, here and in both failure paths.
                imm.hideSoftInputFromWindow(txtPesquisa.getWindowToken(), 0);

            } catch (JSONException e) {

                // Reached for a reply that is not a JSON array, including an empty body, or an
                // element without an arquivo key.
                Toast.makeText(getApplicationContext(), "Houve um problema ao efetuar a pesquisa. Verifique sua conexão com a internet e tente novamente.", Toast.LENGTH_LONG).show();

                pdialog.dismiss();

                InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtPesquisa.getWindowToken(), 0);

            } catch (Exception ex) {

                // Any other failure, such as an element that is not a JSON object, ends the same
                // way.
                Toast.makeText(getApplicationContext(), "Houve um problema ao efetuar a pesquisa. Verifique sua conexão com a internet e tente novamente.", Toast.LENGTH_LONG).show();

                pdialog.dismiss();

                InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtPesquisa.getWindowToken(), 0);

            }


        }
    }
}
