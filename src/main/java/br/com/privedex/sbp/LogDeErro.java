/*
 * Lists the client's error logs fetched from a web service and lets the user delete one entry or
 * all of them. chamadaInicial starts RetreiveFeedTask, which downloads a JSON array, refills the
 * four parallel arrays and cntLE, and installs a new CustomAdapter that reads those arrays by
 * position. Tapping a row stores its id in IDx and opens an action dialog. Deleting runs
 * asyncExcluir, which calls chamadaInicial again when it ends, so the list is always reloaded
 * after a delete. The alerta and pdialog fields are shared by all dialogs and tasks, each
 * replacing the previous one.
 */
package br.com.privedex.sbp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogDeErro extends AppCompatActivity {

    /**
     * Number of loaded rows. getCount returns it, so it must not exceed the length of the arrays
     * that getView indexes.
     */
    public int cntLE;
    String msG = "";
    TextView txtTituloLogDeErro;

    ListView lstLogDeErro;
    /**
     * Parallel arrays indexed by row position. The 50-slot size is only the starting size, since
     * each successful load replaces the arrays with ones of the reply's length.
     */
    private String[] lstLogDeErroId = new String[50];
    private String[] lstLogDeErroDataHora = new String[50];
    private String[] lstLogDeErroDescricao = new String[50];
    private String[] lstLogDeErroMaquina = new String[50];

    /**
     * Id of the row last tapped; static, and read when the delete URLs are built.
     */
    public static String IDx;

    /**
     * Holds whichever dialog was created last. Button handlers close their dialog through this
     * field, so it must point to the dialog currently shown.
     */
    private AlertDialog alerta;
    private ProgressDialog pdialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_de_erro);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        txtTituloLogDeErro = findViewById(R.id.txtTituloLogDeErro);

        lstLogDeErro = findViewById(R.id.lstLogDeErro);

        // The list loads once on creation; the floating button repeats the same load.
        chamadaInicial();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chamadaInicial();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lstLogDeErro.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

                // The id comes from the row's own TextView, which getView filled from
                // lstLogDeErroId at that position.
                TextView txtIDx = view.findViewById(R.id.txtId);

                IDx = txtIDx.getText().toString();

                AlertDialog.Builder builder = new AlertDialog.Builder(LogDeErro.this);
                builder.setTitle("SBP");
                builder.setMessage("Qual a ação você deseja ?");
                builder.setCancelable(true);

                builder.setPositiveButton("Excluir o ID = " + IDx + " ?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The action dialog is closed before the confirmation dialog is
                                // created and takes over the alerta field.
                                alerta.dismiss();

                                AlertDialog.Builder builder = new AlertDialog.Builder(LogDeErro.this);
                                builder.setTitle("SBP");
                                builder.setMessage("Confirma a exclusão do ID = " + IDx + " ?");
                                builder.setCancelable(true);

                                builder.setPositiveButton("Sim",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                alerta.dismiss();

                                                VerificaInternet vi = new VerificaInternet(LogDeErro.this);

                                                if (vi.isConnected()) {

                                                    // Sends the tapped id with U in nomeDaMaquina;
                                                    // asyncExcluir reloads the list when it finishes.
                                                    new asyncExcluir().execute("http://ws.example/SBP/WebService/wsSBP.asmx/setExcluiLogErro?IDx=" + IDx + "&nomeDaMaquina=U&userId=" + TelaInicial.sId_cliente);

                                                } else {

                                                    // Offline, nothing is sent and the network message
                                                    // from TelaInicial is shown instead.
                                                    Toast.makeText(LogDeErro.this, TelaInicial.msgRede, Toast.LENGTH_LONG).show();
                                                }
                                            }

                                        });

                                builder.setNegativeButton("Não",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                alerta.dismiss();
                                            }
                                        });

                                //Cria o AlertDialog
                                alerta = builder.create();
                                //Exibe
                                alerta.show();
                            }


                        });


                // This choice goes straight to the request, with no confirmation dialog, and sends
                // T instead of U in nomeDaMaquina.
                builder.setNegativeButton("Excluir TODOS os IDs ?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                alerta.dismiss();

                                VerificaInternet vi = new VerificaInternet(LogDeErro.this);

                                if (vi.isConnected()) {

                                    new asyncExcluir().execute("http://ws.example/SBP/WebService/wsSBP.asmx/setExcluiLogErro?IDx=" + IDx + "&nomeDaMaquina=T&userId=" + TelaInicial.sId_cliente);

                                } else {

                                    Toast.makeText(LogDeErro.this, TelaInicial.msgRede, Toast.LENGTH_LONG).show();
                                }
                            }
                        });


                builder.setNeutralButton("Cancelar",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uses the dialog passed in rather than alerta; either one refers
                                // to the action dialog here.
                                dialog.dismiss();
                            }
                        });

                //Cria o AlertDialog
                alerta = builder.create();
                //Exibe
                alerta.show();

            }
        });

    }

    /**
     * Reloads the list when a connection is available. Offline, it only shows the network toast
     * and leaves the current rows on screen.
     */
    protected void chamadaInicial(){

        VerificaInternet vi = new VerificaInternet(LogDeErro.this);

        if (vi.isConnected())
        {

            // The text arrays are emptied before the request; a successful reply then replaces all
            // four arrays with new ones.
            Arrays.fill(lstLogDeErroDataHora, null);
            Arrays.fill(lstLogDeErroDescricao, null);
            Arrays.fill(lstLogDeErroMaquina, null);

            new RetreiveFeedTask().execute("http://ws.example/SBP/WebService/wsSBP.asmx/getCarregaLogErroVOID?userId=" + TelaInicial.sId_cliente);

        }
        else
        {

            Toast.makeText(this, TelaInicial.msgRede, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Builds each row straight from the parallel arrays. getItem and getItemId return no data, so
     * a row's identity comes only from its txtId view.
     */
    class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return cntLE;
        }

        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call, and convertView is not used.
            View v = getLayoutInflater().inflate(R.layout.logdeerro_listview_custom, null);

            LinearLayout ll0 = v.findViewById(R.id.ll0);

            TextView txtId = v.findViewById(R.id.txtId);

            TextView txtDataHora = v.findViewById(R.id.txtDataHora);
            TextView txtDescricao = v.findViewById(R.id.txtDescricao);
            TextView txtMaquina = v.findViewById(R.id.txtMaquina);


            // Alternating stripes: positions 0, 2 and 4 get colorBackgroundLL, positions 1 and 3
            // get colorBackgroundLLClaro.
            if (position % 2 == 0) {

                ll0.setBackgroundResource(R.color.colorBackgroundLL);

            } else {

                ll0.setBackgroundResource(R.color.colorBackgroundLLClaro);

            }

            txtId.setText(lstLogDeErroId[position]);

            txtDataHora.setText(lstLogDeErroDataHora[position]);
            txtDescricao.setText(lstLogDeErroDescricao[position]);
            txtMaquina.setText(lstLogDeErroMaquina[position]);

            return v;
        }
    }

    /**
     * Downloads the log list in the background, then rebuilds the arrays, the title and the
     * adapter on the UI thread.
     */
    class RetreiveFeedTask extends AsyncTask<String, String, String> {

        /**
         * Response body, built line by line and read by onPostExecute.
         */
        String data = "";

        @Override
        protected void onPreExecute() {

            // The non-cancelable progress dialog stays up until onPostExecute dismisses it, which
            // happens on every path.
            pdialog = new ProgressDialog(LogDeErro.this);
            pdialog.setTitle("Atualizando:");
            pdialog.setMessage("Log de Erro");
            pdialog.setIndeterminate(false);
            pdialog.setCancelable(false);

            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                msG = "";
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


                // The count restarts at zero and advances once per element, so after the loop it
                // equals the reply length.
                cntLE = 0;

                JSONArray rootArray = new JSONArray(data);
                // The arrays are sized to the reply, so a 3-entry reply gives 3-slot arrays and
                // cntLE 3.
                lstLogDeErroId = new String[rootArray.length()];
                lstLogDeErroDataHora = new String[rootArray.length()];
                lstLogDeErroDescricao = new String[rootArray.length()];
                lstLogDeErroMaquina = new String[rootArray.length()];

                JSONObject jObject = null;


                for (int i = 0; i < rootArray.length(); i++) {

                    jObject = (JSONObject) rootArray.get(i);

                    lstLogDeErroId[cntLE] = jObject.get("id").toString();
                    // Date and time are joined with " - "; datax D and horax H show as "D - H".
                    lstLogDeErroDataHora[cntLE] = jObject.get("datax").toString() + " - " + jObject.get("horax").toString();
                    lstLogDeErroDescricao[cntLE] = jObject.get("erro").toString();
                    lstLogDeErroMaquina[cntLE] = jObject.get("nome_da_maquina").toString();

                    cntLE = cntLE + 1;

                }

                // The plural is used only above one: 2 gives "2 Logs de Erro", while 0 and 1 give
                // "0 Log de Erro" and "1 Log de Erro".
                if(cntLE>1) {

                    txtTituloLogDeErro.setText(cntLE + " Logs de Erro");

                } else if( cntLE<2) {

                    txtTituloLogDeErro.setText(cntLE + " Log de Erro");

                }

                // The progress dialog is closed before the list is redrawn.
                pdialog.dismiss();

                // A new adapter makes the list read cntLE and the new arrays again.
                lstLogDeErro.setAdapter(new CustomAdapter());


            } catch (JSONException e) {

                // Reached when the reply is not a JSON array, including an empty body after a
                // failed request, or when an element lacks one of the four keys.
                pdialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(LogDeErro.this);
                builder.setTitle("SBP");
                builder.setMessage("Não foi possível atualizar os Logs de Erro. Verifique sua conexão com a internet e tente novamente.");
                builder.setCancelable(true);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alerta.dismiss();
                            }
                        });


                //Cria o AlertDialog
                alerta = builder.create();
                //Exibe
                alerta.show();

            } catch (Exception ex) {

                // Any other failure, such as an element that is not a JSON object, gets the same
                // dialog.
                pdialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(LogDeErro.this);
                builder.setTitle("SBP");
                builder.setMessage("Não foi possível atualizar os Logs de Erro. Verifique sua conexão com a internet e tente novamente.");
                builder.setCancelable(true);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alerta.dismiss();
                            }
                        });

                //Cria o AlertDialog
                alerta = builder.create();
                //Exibe
                alerta.show();

            }


        }
    }

    /**
     * Sends a delete request. The reply body is read but never parsed; only whether an exception
     * occurred matters.
     */
    class asyncExcluir extends AsyncTask<String, String, String> {

        String data = "";

        @Override
        protected void onPreExecute() {

            pdialog = new ProgressDialog(LogDeErro.this);
            pdialog.setMessage("Excluindo...");
            pdialog.setIndeterminate(false);
            pdialog.setCancelable(false);

            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // An empty msG afterwards means the request finished without an exception, which
                // onPostExecute tests.
                msG = "";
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

            } catch (Exception ex) {
                // Any failure, including an HTTP error status surfacing from getInputStream,
                // leaves its message here.
                msG = ex.getMessage();

            }

            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The progress dialog is closed before the outcome toast and the reload, whose own
            // dialog replaces pdialog.
            pdialog.dismiss();

            if (!"".equals(msG))
                Toast.makeText(LogDeErro.this, "Não foi possível excluir. Verifique sua conexão com a internet e tente novamente.", Toast.LENGTH_LONG).show();

            // The list is reloaded whether or not the delete succeeded.
            chamadaInicial();

        }
    }

}
