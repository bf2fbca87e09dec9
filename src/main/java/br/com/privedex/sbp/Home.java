/*
 * Drives the main backup-status screen. It fetches a JSON status list for the logged-in client,
 * splits its rows into schedule, failure and log arrays, and shows one of the three groups in
 * lstBackups through CustomAdapter, chosen by btnClicked. Every web-service call runs in an
 * AsyncTask: the body is read into that task's data buffer off the main thread, and the UI is
 * updated in onPostExecute. Deletes end by calling chamadaInicial again, so the lists and tab
 * titles are rebuilt from the server after each change. The fields pdialog, alerta and btnClicked
 * and the static msG are shared by all tasks and dialogs, and the most recent writer wins.
 */
package br.com.privedex.sbp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity's fields hold the last parsed status response. The arrays are parallel: index k in
 * every lstBkpFalha* array describes the same failure row, and the same holds for the Agenda and
 * Logs groups.
 */
public class Home extends AppCompatActivity {
    /**
     * Holds the most recently created dialog. Each builder overwrites it, so button listeners that
     * call alerta.dismiss() close whichever dialog was created last, including the second dialog
     * opened from inside the first.
     */
    private AlertDialog alerta;
    /**
     * Progress dialog shared by every AsyncTask. Each onPreExecute replaces it with a new one, and
     * the matching onPostExecute dismisses whatever is stored here at that moment.
     */
    private ProgressDialog pdialog;
    /**
     * Selected tab: "Agenda", "Falha" or "Logs", or "DelTLogs"/"DelTFalha" while a bulk delete is
     * running. It is empty until a tab is tapped; with that value getCount returns 0, so the list
     * stays empty after the first fetch.
     */
    String btnClicked = "";

    ListView lstBackups;
    TextView tvTituloFalha;
    TextView tvTituloAgenda;
    TextView tvTituloLogs;
    /**
     * Totals the server reports in the qtdF, qtdA and qtdL rows. They are kept as strings and
     * parsed by CustomAdapter.getCount, so a non-numeric value there throws NumberFormatException
     * when the list is drawn.
     */
    public String strQtdeF = "0";
    public String strQtdeA = "0";
    public String strQtdeL = "0";
    /**
     * Initial sizes only. RetreiveFeedTask.onPostExecute reallocates every one of these arrays to
     * the length of the received JSON array.
     */
    private String[] lstBkpAgendaId = new String[50];
    private String[] lstBkpAgendaDe = new String[50];
    private String[] lstBkpAgendaPara = new String[50];
    private String[] lstBkpAgendaDiaSemana = new String[50];
    private String[] lstBkpAgendaHora = new String[50];
    private String[] lstBkpAgendaMaquina = new String[50];

    private String[] lstBkpFalhaId = new String[30];
    private String[] lstBkpFalhaDe = new String[30];
    private String[] lstBkpFalhaPara = new String[30];
    private String[] lstBkpFalhaArqNovo = new String[30];
    private String[] lstBkpFalhaArqAtualizado = new String[30];
    private String[] lstBkpFalhaDataHoraInic = new String[30];
    private String[] lstBkpFalhaStatus = new String[30];
    private String[] lstBkpFalhaErro = new String[30];
    private String[] lstBkpFalhaMaquina = new String[30];

    private String[] lstBkpLogsId = new String[30];
    private String[] lstBkpLogsDe = new String[30];
    private String[] lstBkpLogsPara = new String[30];
    private String[] lstBkpLogsArqNovo = new String[30];
    private String[] lstBkpLogsArqAtualizado = new String[30];
    private String[] lstBkpLogsDataHoraInic = new String[30];
    private String[] lstBkpLogsDataHoraFim = new String[30];
    private String[] lstBkpLogsStatus = new String[30];
    private String[] lstBkpLogsMaquina = new String[30];
    /**
     * Number of rows of each kind stored by the last parse. While parsing they point at the next
     * free slot; afterwards they choose the singular or plural tab title.
     */
    public int cntF;
    public int cntA;
    public int cntL;
    /**
     * ID of the tapped row with any " - REMOTO" suffix removed. It is static and is read later by
     * the delete URL built in the confirmation dialogs.
     */
    public static String IDx;
    /**
     * Exception message from the last background request, reset to empty at the start of each
     * doInBackground. A non-empty value marks failure. Because it is static, every task reads and
     * writes the same value.
     */
    public static String msG = "";

    /**
     * Sound loaded in onCreate. Both fields are static, so they can be reached without a Home
     * instance.
     */
    public static SoundPool mySound;
    public static int somId = 0;
    /**
     * Repeat interval of the alarm in milliseconds, held as a string and parsed with
     * Integer.parseInt when the alarm is set.
     */
    String TP_ALARME_COK;
    /**
     * Becomes "Y" once this instance has scheduled the alarm.
     */
    String BroadCast = "N";
    public static int id_notific;
    /**
     * Contact-form values captured when Enviar is pressed. enviaEmail.doInBackground reads them to
     * build the POST, and its onPostExecute reads emailUsu for the reply message.
     */
    String nomeUsu;
    String emailUsu;
    String textoUsu;
    public static String strMsgFalha = "";
    public static String terminouAsync = "N";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tvTituloFalha = findViewById(R.id.tvTituloFalha);
        tvTituloAgenda = findViewById(R.id.tvTituloAgenda);
        tvTituloLogs = findViewById(R.id.tvTituloLogs);
        lstBackups = findViewById(R.id.lstBackups);

        // When the static client ID is empty, the session is reloaded from the login preferences.
        // Every request URL below appends sId_cliente as userId, so it must be set before
        // chamadaInicial runs.
        if (TelaInicial.sId_cliente.equals("")) {
            SharedPreferences prefs = getSharedPreferences(TelaInicial.cookie_login, MODE_PRIVATE);
            TelaInicial.sId_cliente = prefs.getString("sId_cliente", "");
            TelaInicial.sNome_cliente = prefs.getString("sNome_cliente", "");
            TelaInicial.sEmail_cliente = prefs.getString("sEmail_cliente", "");
        }

        // Fetches status data right away. No tab is selected yet, so only the three tab titles
        // change until the user taps one.
        chamadaInicial();

        FloatingActionButton fab = findViewById(R.id.fab);
        // The floating button repeats the same fetch, which acts as a manual refresh of all three
        // groups.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chamadaInicial();
            }
        });

        // Row taps read values back from the row's own TextViews. They therefore depend on
        // CustomAdapter.getView having filled txtId, txtDe, txtPara and txtMaquina for that
        // position.
        lstBackups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // These are fields of the listener, not locals, so the nested Executar handler can
            // read and rewrite them after onItemClick has returned.
            String txtDe = "";
            String txtPara = "";
            String txtNomeMaquina = "";

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TextView txtID = view.findViewById(R.id.txtId);
                TextView txtRemoto = view.findViewById(R.id.txtDe);
                TextView txtLocal = view.findViewById(R.id.txtPara);
                TextView txtMaquina = view.findViewById(R.id.txtMaquina);
                txtDe = txtRemoto.getText().toString();
                txtPara = txtLocal.getText().toString();
                txtNomeMaquina = txtMaquina.getText().toString();
                // Remote-run rows carry a " - REMOTO" suffix added during parsing. Stripping it
                // turns "42 - REMOTO" back into "42" before it goes into a delete URL.
                IDx = txtID.getText().toString().replace(" - REMOTO", "");
                AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                builder.setTitle("SBP");
                // Schedule rows get three choices: delete, run remotely or cancel. Rows in the
                // Falha and Logs tabs can only be deleted.
                if (btnClicked.equals("Agenda")) {
                    builder.setMessage("Qual a ação para o ID = " + IDx + " ?");
                    builder.setCancelable(true);

                    builder.setPositiveButton("Excluir", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes the action dialog before building the confirmation. The
                            // confirmation then becomes the new alerta, which its own buttons
                            // dismiss.
                            alerta.dismiss();

                            AlertDialog.Builder builder2 = new AlertDialog.Builder(Home.this);
                            builder2.setTitle("SBP");
                            builder2.setMessage("Confirma a exclusão do ID = " + IDx + " ?");
                            builder2.setCancelable(true);

                            builder2.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alerta.dismiss();

                                    // The request is sent only when the VerificaInternet check
                                    // returns true. Otherwise the shared network message appears
                                    // as a toast.
                                    if (new VerificaInternet(Home.this).isConnected()) {
                                        // Here btnClicked is a tab name, so the replace leaves
                                        // "Agenda" unchanged. That value is sent as tp next to the
                                        // IDx.
                                        btnClicked = btnClicked.replace("DelT", "");
                                        // asyncExcluir reloads the whole screen when it finishes,
                                        // whether or not the delete request succeeded.
                                        new asyncExcluir().execute(
                                                new String[]{"http://www.sbp-service.example/SBP/WebService/wsSBP.asmx/setExcluir?IDx=" + IDx + "&tp=" + btnClicked + "&userId=" + TelaInicial.sId_cliente}
                                        );
                                    } else
                                        Toast.makeText(Home.this, TelaInicial.msgRede, Toast.LENGTH_LONG).show();
                                }
                            });

                            // "Não" only closes the confirmation, so nothing is sent.
                            builder2.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    alerta.dismiss();
                                }
                            });

                            alerta = builder2.create();
                            alerta.show();
                        }
                    });

                    // The negative slot is used for Executar, which queues the selected schedule
                    // on the server instead of cancelling.
                    builder.setNegativeButton("Executar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alerta.dismiss();
                            // Executar remotamente o agendamento selecionado

                            if (new VerificaInternet(Home.this).isConnected()) {
                                btnClicked = btnClicked.replace("DelT", "");
                                // Spaces in both paths become "|" before URL-encoding. For
                                // example, D:\Meus Docs becomes D:\Meus|Docs and then
                                // D%3A%5CMeus%7CDocs. The machine name is encoded without this
                                // substitution.
                                txtDe = txtDe.replace(" ", "|");
                                txtPara = txtPara.replace(" ", "|");
                                // URLEncoder.encode with "UTF-8" declares
                                // UnsupportedEncodingException. If it were thrown, only the stack
                                // trace is printed and no request is sent.
                                try {
                                    new asyncExecRemoto().execute(
                                            new String[]{"http://www.sbp-service.example/SBP/WebService/wsSBP.asmx/setInsereAgendamentoFilaRemoto?txtDe=" + URLEncoder.encode(txtDe, "UTF-8") + "&txtPara=" + URLEncoder.encode(txtPara, "UTF-8") + "&nomeDaMaquina=" + URLEncoder.encode(txtNomeMaquina, "UTF-8") + "&userId=" + TelaInicial.sId_cliente}
                                    );
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else
                                Toast.makeText(Home.this, TelaInicial.msgRede, Toast.LENGTH_LONG).show();
                        }
                    });

                    // Cancelar dismisses through its own dialog argument instead of alerta, which
                    // is the same dialog here.
                    builder.setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    // Falha and Logs rows get a single yes/no confirmation before deletion.
                    builder.setMessage("Deseja excluir o ID = " + IDx + " ?");
                    builder.setCancelable(true);

                    // Same request as the schedule delete. btnClicked is "Falha" or "Logs" here
                    // and is sent as tp.
                    builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alerta.dismiss();
                            if (new VerificaInternet(Home.this).isConnected()) {
                                btnClicked = btnClicked.replace("DelT", "");
                                new asyncExcluir().execute(
                                        new String[]{"http://www.sbp-service.example/SBP/WebService/wsSBP.asmx/setExcluir?IDx=" + IDx + "&tp=" + btnClicked + "&userId=" + TelaInicial.sId_cliente}
                                );
                            } else
                                Toast.makeText(Home.this, TelaInicial.msgRede, Toast.LENGTH_LONG).show();
                        }
                    });

                    builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alerta.dismiss();
                        }
                    });
                }
                // Both branches share this create and show. Storing the dialog in alerta lets the
                // button listeners above dismiss it.
                alerta = builder.create();
                alerta.show();
            }
        });

        // Schedules the repeating BroadcastAux alarm inside a try, so any failure shows a toast
        // instead of stopping onCreate.
        if (BroadCast.equals("N")) {
            try {
                // SoundPool with one stream on the music channel. load returns the sound ID, which
                // is kept in somId for later playback.
                mySound = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
                somId = mySound.load(this, R.raw.andromeda, 1);
                TP_ALARME_COK = "3300000"; // 55 Minutos
                // With FLAG_NO_CREATE, getBroadcast returns null when no matching PendingIntent
                // exists. A new alarm is therefore set only when none is already registered for
                // this intent.
                boolean alarmeInativo = (PendingIntent.getBroadcast(this, 0, new Intent(this, BroadcastAux.class), PendingIntent.FLAG_NO_CREATE) == null);

                if (alarmeInativo) {
                    // Flags 0 create the PendingIntent that the check above looks for on later
                    // launches.
                    PendingIntent p = PendingIntent.getBroadcast(this, 0, new Intent(this, BroadcastAux.class), 0);
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(System.currentTimeMillis());
                    // The first trigger is three seconds from now, then every TP_ALARME_COK
                    // milliseconds. RTC_WAKEUP uses wall-clock time and wakes the device.
                    cal.add(Calendar.SECOND, 3);
                    AlarmManager alarme = (AlarmManager) getSystemService(ALARM_SERVICE);
                    alarme.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), Integer.parseInt(TP_ALARME_COK), p);
                    BroadCast = "Y";
                }
            } catch (Exception ex) {
                Toast.makeText(this, "Erro no acionamento do Alarme.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item at index 2 is made visible only when the logged-in e-mail matches one of two
        // fixed administrative accounts. Otherwise it keeps the visibility set in the menu
        // resource.
        getMenuInflater().inflate(R.menu.menu_home, menu);

        if (TelaInicial.sEmail_cliente.equals("admin@sbp-service.example") || TelaInicial.sEmail_cliente.equals("suporte@sbp-service.example") ) //Opções para o Admin
            menu.getItem(2).setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Logout: blanks the static session and writes the blanks to preferences. commit saves
        // synchronously, so the next onCreate finds empty preferences and cannot restore the old
        // client.
        if (id == R.id.action_settings) {
            TelaInicial.sId_cliente = "";
            TelaInicial.sNome_cliente = "";
            TelaInicial.sEmail_cliente = "";
            SharedPreferences.Editor editor = getSharedPreferences(TelaInicial.cookie_login, MODE_PRIVATE).edit();

            editor.putString("sId_cliente", TelaInicial.sId_cliente);
            editor.putString("sNome_cliente", TelaInicial.sNome_cliente);
            editor.putString("sEmail_cliente", TelaInicial.sEmail_cliente);
            editor.commit();

            // After logout the login screen starts and finish removes Home from the back stack.
            startActivity(new Intent(this, Identificacao.class));
            finish();
            return true;
        }

        else if (id == R.id.btnInfoDiario) {
            // Each summary request checks connectivity first. Offline, only TelaInicial.msgRede is
            // shown as a toast.
            if (new VerificaInternet(this).isConnected())
                new asyncInfoDiario().execute(
                        new String[]{"http://www.sbp-service.example/SBP/WebService/wsSBP.asmx/getInfoDiario?userId=" + TelaInicial.sId_cliente}
                );
            else
                Toast.makeText(this, TelaInicial.msgRede, Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.btnPesquisar) {
            // Search and error-log screens open on top of Home, which stays in the back stack.
            startActivity(new Intent(this, Pesquisa.class));
        }

        else if (id == R.id.btnFaleConosco) {
            // The contact form is built in code: a label and an EditText in a vertical
            // LinearLayout, set as the dialog's view.
            if (new VerificaInternet(this).isConnected()) {
                // Mostrar popup para incluir uma mensagem
                nomeUsu = "";
                // Clears the previous message's fields. They are filled again only when Enviar is
                // pressed.
                emailUsu = "";
                textoUsu = "";
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("SBP");
                builder.setMessage("Envie sua mensagem para nós:");
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);

                TextView lblTexto = new TextView(this);
                lblTexto.setText("   Mensagem:");
                layout.addView(lblTexto);

                final EditText etTexto = new EditText(this);
                layout.addView(etTexto);

                builder.setView(layout);

                // One listener serves both buttons and branches on which. Both paths hide the
                // keyboard that was forced open after show().
                final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Enviar e-mail
                                nomeUsu = TelaInicial.sNome_cliente;
                                // Name and e-mail come from the stored session. Only the message
                                // text comes from the dialog.
                                emailUsu = TelaInicial.sEmail_cliente;
                                textoUsu = etTexto.getText().toString();
                                // An empty message only shows a toast and sends nothing. The
                                // dialog still closes, because AlertDialog buttons dismiss by
                                // default.
                                if (textoUsu.equals("") || textoUsu.isEmpty())
                                    Toast.makeText(getApplicationContext(), "O campo Mensagem é obrigatório.", Toast.LENGTH_LONG).show();
                                else
                                    new enviaEmail().execute(
                                            new String[]{"http://sbp-service.example/SBP/WebService/wsSBP.asmx/setEnviarEmailVOID"}
                                    );

                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(etTexto.getWindowToken(), 0);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //Cancelar
                                imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(etTexto.getWindowToken(), 0);
                                break;
                        }
                    }
                };

                // Both buttons share the listener above; there is no neutral button.
                builder.setPositiveButton("Enviar", dialogClickListener);
                builder.setNegativeButton("Cancelar", dialogClickListener);
                builder.show();
                // Forces the keyboard open so typing can start at once. Both button handlers hide
                // it again.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else
                Toast.makeText(this, TelaInicial.msgRede, Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.btnInfoDownload) {
            if (new VerificaInternet(this).isConnected())
                new asyncInfoDownload().execute(
                        new String[]{"http://www.sbp-service.example/WebService/wsPortal.asmx/getInfoDownloadView"}
                );
            else
                Toast.makeText(this, TelaInicial.msgRede, Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.btnLogErro) {
            startActivity(new Intent(this, LogDeErro.class));
        }

        else if (id == R.id.btnApresentacao) {
            // Apresentacao replaces Home, which finishes.
            startActivity(new Intent(this, Apresentacao.class));
            finish();
        }

        // Unhandled items go to the superclass. Handled items other than logout also reach this
        // line, because they do not return early.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Online, every row array is blanked and RetreiveFeedTask starts; its onPostExecute
     * reallocates and refills the arrays. Offline, the old data is left as it was and only the
     * network toast appears.
     */
    protected void chamadaInicial() {
        if (new VerificaInternet(this).isConnected()) {
            Arrays.fill(lstBkpAgendaId, null);
            Arrays.fill(lstBkpAgendaDe, null);
            Arrays.fill(lstBkpAgendaPara, null);
            Arrays.fill(lstBkpAgendaDiaSemana, null);
            Arrays.fill(lstBkpAgendaHora, null);
            Arrays.fill(lstBkpAgendaMaquina, null);

            Arrays.fill(lstBkpFalhaId, null);
            Arrays.fill(lstBkpFalhaDe, null);
            Arrays.fill(lstBkpFalhaPara, null);
            Arrays.fill(lstBkpFalhaArqNovo, null);
            Arrays.fill(lstBkpFalhaArqAtualizado, null);
            Arrays.fill(lstBkpFalhaDataHoraInic, null);
            Arrays.fill(lstBkpFalhaStatus, null);
            Arrays.fill(lstBkpFalhaErro, null);
            Arrays.fill(lstBkpFalhaMaquina, null);

            Arrays.fill(lstBkpLogsId, null);
            Arrays.fill(lstBkpLogsDe, null);
            Arrays.fill(lstBkpLogsPara, null);
            Arrays.fill(lstBkpLogsArqNovo, null);
            Arrays.fill(lstBkpLogsArqAtualizado, null);
            Arrays.fill(lstBkpLogsDataHoraInic, null);
            Arrays.fill(lstBkpLogsDataHoraFim, null);
            Arrays.fill(lstBkpLogsStatus, null);
            Arrays.fill(lstBkpLogsMaquina, null);

            // The client ID is appended unencoded as userId.
            new RetreiveFeedTask().execute(
                    new String[]{"http://www.sbp-service.example/SBP/WebService/wsSBP.asmx/getDadosStatus?userId=" + TelaInicial.sId_cliente}
            );
        } else {
            Toast.makeText(this, TelaInicial.msgRede, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches getDadosStatus for the client. The body is read into data in the background, then
     * parsed on the main thread into the three row groups, the tab titles and the currently
     * selected list.
     */
    class RetreiveFeedTask extends AsyncTask<String, String, String> {
        String data = "";
        @Override
        protected void onPreExecute() {
            // Not cancelable, so the back key cannot dismiss it while the lists are rebuilt. It is
            // dismissed in onPostExecute on both the success and the error paths.
            pdialog = new ProgressDialog(Home.this);
            pdialog.setTitle("Atualizando:");
            pdialog.setMessage("- Agendamentos\n - Logs\n - Falhas");
            pdialog.setIndeterminate(false);
            pdialog.setCancelable(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // URL and I/O errors are only printed and leave data empty or partial; the outer
                // catch records any other exception in msG. In both cases onPostExecute learns of
                // the failure when data fails to parse.
                try {
                    msG = "";
                    URL url = new URL(params[0]);
                    HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                    httpUrlConnection.setRequestMethod("GET");
                    InputStream inputStream = httpUrlConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String linha = "";
                    // readLine strips line breaks, so a multi-line body becomes one string. The
                    // loop ends when readLine returns null at the end of the stream.
                    while (linha != null) {
                        linha = bufferedReader.readLine();
                        if (linha != null)
                            data = data + linha;
                    }
                    bufferedReader.close();
                    httpUrlConnection.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                msG = ex.getMessage();
            }
            // The result travels through the data field, not through the return value.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // Counters and totals are reset first, so a response with no qtd rows shows "0" in
                // every title.
                cntF = 0;
                cntA = 0;
                cntL = 0;
                strQtdeF = "0";
                strQtdeA = "0";
                strQtdeL = "0";
                // An empty or non-JSON body throws JSONException here. That skips the rebuild and
                // shows the error dialog.
                JSONArray arr = new JSONArray(data);
                // Each array gets the length of the whole response. That is always enough for one
                // kind, because each element is stored in at most one group. For example, 10
                // elements holding 3 totals and 7 logs fill lstBkpLogs*[0..6].
                lstBkpAgendaId = new String[arr.length()];
                lstBkpAgendaDe = new String[arr.length()];
                lstBkpAgendaPara = new String[arr.length()];
                lstBkpAgendaDiaSemana = new String[arr.length()];
                lstBkpAgendaHora = new String[arr.length()];
                lstBkpAgendaMaquina = new String[arr.length()];
                lstBkpFalhaId = new String[arr.length()];
                lstBkpFalhaDe = new String[arr.length()];
                lstBkpFalhaPara = new String[arr.length()];
                lstBkpFalhaArqNovo = new String[arr.length()];
                lstBkpFalhaArqAtualizado = new String[arr.length()];
                lstBkpFalhaDataHoraInic = new String[arr.length()];
                lstBkpFalhaStatus = new String[arr.length()];
                lstBkpFalhaErro = new String[arr.length()];
                lstBkpFalhaMaquina = new String[arr.length()];
                lstBkpLogsId = new String[arr.length()];
                lstBkpLogsDe = new String[arr.length()];
                lstBkpLogsPara = new String[arr.length()];
                lstBkpLogsArqNovo = new String[arr.length()];
                lstBkpLogsArqAtualizado = new String[arr.length()];
                lstBkpLogsDataHoraInic = new String[arr.length()];
                lstBkpLogsDataHoraFim = new String[arr.length()];
                lstBkpLogsStatus = new String[arr.length()];
                lstBkpLogsMaquina = new String[arr.length()];

                for (int i = 0; i < arr.length(); i++) {
                    // Every element must be a JSON object; anything else fails the cast and is
                    // caught by the catch-all branch.
                    JSONObject jsonObj = (JSONObject) arr.get(i);
                    // The tp field selects the kind. qtdF, qtdA and qtdL carry totals in their id
                    // field; cntF, cntA and cntL are individual rows; any other tp value is
                    // ignored. A row missing a key read below throws JSONException and aborts the
                    // whole parse.
                    if (jsonObj.get("tp").toString().equals("qtdF"))
                        strQtdeF = jsonObj.get("id").toString();
                    else if (jsonObj.get("tp").toString().equals("qtdA"))
                        strQtdeA = jsonObj.get("id").toString();
                    else if (jsonObj.get("tp").toString().equals("qtdL"))
                        strQtdeL = jsonObj.get("id").toString();
                    else if (jsonObj.get("tp").toString().equals("cntF")) {
                        // Failure rows from a remote run differ from local ones only by the " -
                        // REMOTO" suffix on the ID.
                        if (jsonObj.get("dia").toString().equals("EXEC_REMOTO")) {
                            lstBkpFalhaId[cntF] = jsonObj.get("id").toString() + " - REMOTO";
                            lstBkpFalhaDe[cntF] = jsonObj.get("de").toString();
                            lstBkpFalhaPara[cntF] = jsonObj.get("para").toString();
                            lstBkpFalhaArqNovo[cntF] = jsonObj.get("arq_novo").toString();
                            lstBkpFalhaArqAtualizado[cntF] = jsonObj.get("arq_atualizado").toString();
                            // Start date and start time are joined with " - " into one display
                            // string.
                            lstBkpFalhaDataHoraInic[cntF] = jsonObj.get("data_inicio").toString() + " - " + jsonObj.get("hora_inicio").toString();
                            lstBkpFalhaErro[cntF] = jsonObj.get("hora_fim").toString();
                            lstBkpFalhaMaquina[cntF] = jsonObj.get("nome_da_maquina").toString();
                        } else {
                            lstBkpFalhaId[cntF] = jsonObj.get("id").toString();
                            lstBkpFalhaDe[cntF] = jsonObj.get("de").toString();
                            lstBkpFalhaPara[cntF] = jsonObj.get("para").toString();
                            lstBkpFalhaArqNovo[cntF] = jsonObj.get("arq_novo").toString();
                            lstBkpFalhaArqAtualizado[cntF] = jsonObj.get("arq_atualizado").toString();
                            lstBkpFalhaDataHoraInic[cntF] = jsonObj.get("data_inicio").toString() + " - " + jsonObj.get("hora_inicio").toString();
                            lstBkpFalhaErro[cntF] = jsonObj.get("hora_fim").toString();
                            lstBkpFalhaMaquina[cntF] = jsonObj.get("nome_da_maquina").toString();
                        }
                        // cntF advances only when a row is stored, so the arrays stay densely
                        // packed from index 0.
                        cntF = cntF + 1;
                    }
                    else if (jsonObj.get("tp").toString().equals("cntA")) {
                        // Schedule rows store the weekday and time fields instead of file counts
                        // and timestamps.
                        lstBkpAgendaId[cntA] = jsonObj.get("id").toString();
                        lstBkpAgendaDe[cntA] = jsonObj.get("de").toString();
                        lstBkpAgendaPara[cntA] = jsonObj.get("para").toString();
                        lstBkpAgendaDiaSemana[cntA] = jsonObj.get("dia").toString();
                        lstBkpAgendaHora[cntA] = jsonObj.get("horario").toString();
                        lstBkpAgendaMaquina[cntA] = jsonObj.get("nome_da_maquina").toString();
                        cntA = cntA + 1;
                    }
                    else if (jsonObj.get("tp").toString().equals("cntL")) {
                        // Log rows fall into four cases: remote or not (dia equals EXEC_REMOTO)
                        // and unfinished or not (both data_fim and hora_fim empty). Unfinished
                        // rows get status PROCESSANDO and leave their end-time and file-count
                        // slots null. A row with only one of the two end fields empty goes to the
                        // last, finished branch.
                        if (jsonObj.get("dia").toString().equals("EXEC_REMOTO") && jsonObj.get("data_fim").toString().equals("") && jsonObj.get("hora_fim").toString().equals("")) {
                            lstBkpLogsId[cntL] = jsonObj.get("id").toString() + " - REMOTO";
                            lstBkpLogsDe[cntL] = jsonObj.get("de").toString();
                            lstBkpLogsPara[cntL] = jsonObj.get("para").toString();
                            lstBkpLogsDataHoraInic[cntL] = jsonObj.get("data_inicio").toString() + " - " + jsonObj.get("hora_inicio").toString();
                            lstBkpLogsStatus[cntL] = "PROCESSANDO";
                            lstBkpLogsMaquina[cntL] = jsonObj.get("nome_da_maquina").toString();
                        } else if (jsonObj.get("dia").toString().equals("EXEC_REMOTO") && !jsonObj.get("data_fim").toString().equals("") && !jsonObj.get("hora_fim").toString().equals("")) {
                            lstBkpLogsId[cntL] = jsonObj.get("id").toString() + " - REMOTO";
                            lstBkpLogsDe[cntL] = jsonObj.get("de").toString();
                            lstBkpLogsPara[cntL] = jsonObj.get("para").toString();
                            lstBkpLogsArqNovo[cntL] = jsonObj.get("arq_novo").toString();
                            lstBkpLogsArqAtualizado[cntL] = jsonObj.get("arq_atualizado").toString();
                            lstBkpLogsDataHoraInic[cntL] = jsonObj.get("data_inicio").toString() + " - " + jsonObj.get("hora_inicio").toString();
                            lstBkpLogsDataHoraFim[cntL] = jsonObj.get("data_fim").toString() + " - " + jsonObj.get("hora_fim").toString();
                            lstBkpLogsMaquina[cntL] = jsonObj.get("nome_da_maquina").toString();
                        } else if (jsonObj.get("data_fim").toString().equals("") && jsonObj.get("hora_fim").toString().equals("")) {
                            lstBkpLogsId[cntL] = jsonObj.get("id").toString();
                            lstBkpLogsDe[cntL] = jsonObj.get("de").toString();
                            lstBkpLogsPara[cntL] = jsonObj.get("para").toString();
                            lstBkpLogsDataHoraInic[cntL] = jsonObj.get("data_inicio").toString() + " - " + jsonObj.get("hora_inicio").toString();
                            lstBkpLogsStatus[cntL] = "PROCESSANDO";
                            lstBkpLogsMaquina[cntL] = jsonObj.get("nome_da_maquina").toString();
                        } else {
                            lstBkpLogsId[cntL] = jsonObj.get("id").toString();
                            lstBkpLogsDe[cntL] = jsonObj.get("de").toString();
                            lstBkpLogsPara[cntL] = jsonObj.get("para").toString();
                            lstBkpLogsArqNovo[cntL] = jsonObj.get("arq_novo").toString();
                            lstBkpLogsArqAtualizado[cntL] = jsonObj.get("arq_atualizado").toString();
                            lstBkpLogsDataHoraInic[cntL] = jsonObj.get("data_inicio").toString() + " - " + jsonObj.get("hora_inicio").toString();
                            lstBkpLogsDataHoraFim[cntL] = jsonObj.get("data_fim").toString() + " - " + jsonObj.get("hora_fim").toString();
                            lstBkpLogsMaquina[cntL] = jsonObj.get("nome_da_maquina").toString();
                        }
                        // Shared by all four cases, so every cntL row occupies exactly one slot.
                        cntL = cntL + 1;
                    }
                }

                // Plural wording depends on the number of rows parsed, while the number shown is
                // the server total. For example, cntF 3 with qtdF "3" gives "3 Backups com Falha",
                // and cntF 0 or 1 gives the singular form.
                if (cntF > 1)
                    tvTituloFalha.setText("   " + strQtdeF + " Backups com Falha   ");
                else if (cntF < 2)
                    tvTituloFalha.setText("   " + strQtdeF + " Backup com Falha   ");

                // Same rule for schedules: two or more parsed rows give the plural title.
                if (cntA > 1)
                    tvTituloAgenda.setText("   " + strQtdeA + " Agendas de Backup   ");
                else if (cntA < 2)
                    tvTituloAgenda.setText("   " + strQtdeA + " Agenda de Backup   ");

                // Same rule for logs.
                if (cntL > 1)
                    tvTituloLogs.setText("   " + strQtdeL + " Logs de Backup   ");
                else if (cntL < 2)
                    tvTituloLogs.setText("   " + strQtdeL + " Log de Backup   ");

                // Re-renders whichever tab was open before the refresh. After a bulk delete,
                // asyncExcluir has already turned the value back into the plain tab name.
                if (btnClicked.equals("Falha"))
                    chamaVerFalha();
                else if (btnClicked.equals("Agenda"))
                    chamaVerAgenda();
                else if (btnClicked.equals("Logs") || btnClicked.equals("DelTLogs"))
                    chamaVerLogs();
                else if (btnClicked.equals("Falha") || btnClicked.equals("DelTFalha"))
                    chamaVerFalha();

                // Dismissed only after the list is rebuilt, so the progress dialog covers the
                // whole update.
                pdialog.dismiss();
            } catch (JSONException e) {
                // JSON errors and any other failure show the same message. Each branch dismisses
                // the progress dialog first so it does not stay on screen behind the alert.
                pdialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                builder.setTitle("SBP");
                builder.setMessage("Não foi possível atualizar seus dados. Verifique sua conexão com a internet e tente novamente.");
                builder.setCancelable(true);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alerta.dismiss();
                    }
                });
                alerta = builder.create();
                alerta.show();
            } catch (Exception ex) {
                pdialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                builder.setTitle("SBP");
                builder.setMessage("Não foi possível atualizar seus dados. Verifique sua conexão com a internet e tente novamente.");
                builder.setCancelable(true);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alerta.dismiss();
                    }
                });
                alerta = builder.create();
                alerta.show();
            }
        }
    }

    /**
     * Has the public void (View) signature that a layout's android:onClick attribute requires. It
     * records the tab before drawing, so getCount and getView read the Falha arrays.
     */
    public void VerFalha(View v) {
        btnClicked = "Falha";
        chamaVerFalha();
    }

    /**
     * Highlights the selected title by swapping its text and background colors and resets the
     * other two. A new adapter is then attached, so the list is redrawn from the current arrays.
     */
    public void chamaVerFalha() {
        // view = tvTituloFalha
        tvTituloFalha.setTextColor(getResources().getColor(R.color.colorBackground));
        tvTituloFalha.setBackgroundColor(getResources().getColor(R.color.colorTexto));
        // view = tvTituloAgenda
        tvTituloAgenda.setTextColor(getResources().getColor(R.color.colorTexto));
        tvTituloAgenda.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        // view = tvTituloLogs
        tvTituloLogs.setTextColor(getResources().getColor(R.color.colorTexto));
        tvTituloLogs.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        CustomAdapter customAdapter = new CustomAdapter();
        lstBackups.setAdapter(customAdapter);
    }

    /**
     * Same pattern as VerFalha for the schedule tab.
     */
    public void VerAgenda(View v) {
        btnClicked = "Agenda";
        chamaVerAgenda();
    }

    /**
     * Agenda variant of chamaVerFalha: only tvTituloAgenda gets the inverted colors.
     */
    public void chamaVerAgenda() {
        // view = tvTituloFalha
        tvTituloFalha.setTextColor(getResources().getColor(R.color.colorTexto));
        tvTituloFalha.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        // view = tvTituloAgenda
        tvTituloAgenda.setTextColor(getResources().getColor(R.color.colorBackground));
        tvTituloAgenda.setBackgroundColor(getResources().getColor(R.color.colorTexto));
        // view = tvTituloLogs
        tvTituloLogs.setTextColor(getResources().getColor(R.color.colorTexto));
        tvTituloLogs.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        CustomAdapter customAdapter = new CustomAdapter();
        lstBackups.setAdapter(customAdapter);
    }

    /**
     * Same pattern as VerFalha for the log tab.
     */
    public void VerLogs(View v) {
        btnClicked = "Logs";
        chamaVerLogs();
    }

    /**
     * Logs variant of chamaVerFalha: only tvTituloLogs gets the inverted colors.
     */
    public void chamaVerLogs() {
        // view = tvTituloFalha
        tvTituloFalha.setTextColor(getResources().getColor(R.color.colorTexto));
        tvTituloFalha.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        // view = tvTituloAgenda
        tvTituloAgenda.setTextColor(getResources().getColor(R.color.colorTexto));
        tvTituloAgenda.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        // view = tvTituloLogs
        tvTituloLogs.setTextColor(getResources().getColor(R.color.colorBackground));
        tvTituloLogs.setBackgroundColor(getResources().getColor(R.color.colorTexto));
        CustomAdapter customAdapter = new CustomAdapter();
        lstBackups.setAdapter(customAdapter);
    }

    /**
     * Bulk delete of all backup logs after confirmation. It sends an empty IDx with tp "DelTLogs",
     * and asyncExcluir strips "DelT" afterwards so the reload reopens the Logs tab.
     */
    public void DelLogs(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("SBP");
        builder.setMessage("Deseja excluir TODOS os Logs de backups efetuados ?");
        builder.setCancelable(true);

        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alerta.dismiss();
                // Set before the connectivity check, so btnClicked stays "DelTLogs" even when no
                // request is sent.
                btnClicked = "DelTLogs";
                if (new VerificaInternet(Home.this).isConnected())
                    new asyncExcluir().execute(
                            new String[]{"http://www.sbp-service.example/SBP/WebService/wsSBP.asmx/setExcluir?IDx=&tp=" + btnClicked + "&userId=" + TelaInicial.sId_cliente}
                    );
                else
                    Toast.makeText(Home.this, TelaInicial.msgRede, Toast.LENGTH_LONG).show();
            }
        });

        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alerta.dismiss();
            }
        });

        alerta = builder.create();
        alerta.show();
    }

    /**
     * Same flow as DelLogs for failures, but both IDx and tp carry "DelTFalha".
     */
    public void DelFalha(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("SBP");
        builder.setMessage("Deseja excluir TODOS os Logs de Falha ?");
        builder.setCancelable(true);

        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alerta.dismiss();
                btnClicked = "DelTFalha";
                if (new VerificaInternet(Home.this).isConnected())
                    new asyncExcluir().execute(
                            new String[]{"http://www.sbp-service.example/SBP/WebService/wsSBP.asmx/setExcluir?IDx=DelTFalha&tp=" + btnClicked + "&userId=" + TelaInicial.sId_cliente}
                    );
                else
                    Toast.makeText(Home.this, TelaInicial.msgRede, Toast.LENGTH_LONG).show();
            }
        });

        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alerta.dismiss();
            }
        });

        alerta = builder.create();
        alerta.show();
    }

    /**
     * Adapter whose size and row contents depend on btnClicked. It keeps no data of its own and
     * reads the enclosing activity's parallel arrays, so a new instance reflects the latest parse.
     */
    class CustomAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Returns the parsed server total for the selected tab, so "5" yields five rows. It is
            // 0 when btnClicked is empty or still holds a DelT value.
            int cnt = 0;

            // Agendamentos
            if (btnClicked.equals("Agenda"))
                cnt = Integer.parseInt(strQtdeA);

            // Falha
            if (btnClicked.equals("Falha"))
                cnt = Integer.parseInt(strQtdeF);

            // Logs de Backup
            if (btnClicked.equals("Logs"))
                cnt = Integer.parseInt(strQtdeL);

            return cnt;
        }

        @Override
        public Object getItem(int i) {
            // There are no item objects; row-tap handling reads the row views instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A fresh row is inflated on every call and the recycled view argument is not used.
            // Every visibility change below therefore starts from the layout's defaults, and
            // nothing needs to be made visible again.
            view = getLayoutInflater().inflate(R.layout.home_listview_custom, null);

            // Linear Layout
            LinearLayout ll0 = view.findViewById(R.id.ll0); //LinearLayout 0
            LinearLayout ll5 = view.findViewById(R.id.ll5); //LinearLayout 5
            LinearLayout ll6 = view.findViewById(R.id.ll6); //LinearLayout 6
            LinearLayout ll7 = view.findViewById(R.id.ll7); //LinearLayout 7
            LinearLayout ll8 = view.findViewById(R.id.ll8); //LinearLayout 8
            LinearLayout ll9 = view.findViewById(R.id.ll9); //LinearLayout 9
            LinearLayout ll10 = view.findViewById(R.id.ll10); //LinearLayout 10
            LinearLayout ll11 = view.findViewById(R.id.ll11); //LinearLayout 11
            LinearLayout ll12 = view.findViewById(R.id.ll12); //LinearLayout 12

            // TextView
            TextView lblArqNovo = view.findViewById(R.id.lblArqNovo);
            TextView lblArqAtualizado = view.findViewById(R.id.lblArqAtuqlizado);
            TextView lblStatus = view.findViewById(R.id.lblStatus);
            TextView lblDataHoraInic = view.findViewById(R.id.lblDataHoraInic);
            TextView lblDataHoraFim = view.findViewById(R.id.lblDataHoraFim);
            TextView lblErro = view.findViewById(R.id.lblErro);
            TextView lblDiaSemana = view.findViewById(R.id.lblDiaSemana);
            TextView lblHora = view.findViewById(R.id.lblHora);

            TextView txtId = view.findViewById(R.id.txtId);
            TextView txtDe = view.findViewById(R.id.txtDe);
            TextView txtPara = view.findViewById(R.id.txtPara);
            TextView txtDiaSemana = view.findViewById(R.id.txtDiaSemana);
            TextView txtHora = view.findViewById(R.id.txtHora);
            TextView txtArqNovo = view.findViewById(R.id.txtArqNovo);
            TextView txtArqAtualizado = view.findViewById(R.id.txtArqAtualizado);
            TextView txtStatus = view.findViewById(R.id.txtStatus);
            TextView txtDataHoraInic = view.findViewById(R.id.txtDataHoraInic);
            TextView txtDataHoraFim = view.findViewById(R.id.txtDataHoraFim);
            TextView txtErro = view.findViewById(R.id.txtErro);
            TextView txtMaquina = view.findViewById(R.id.txtMaquina);

            // Agendamentos
            if (btnClicked.equals("Agenda")) {
                // Alternating shades: even positions use colorBackgroundLL and odd ones
                // colorBackgroundLLClaro. For example, rows 0, 2 and 4 share one color.
                if ((i % 2) == 0)
                    ll0.setBackgroundResource(R.color.colorBackgroundLL);
                else
                    ll0.setBackgroundResource(R.color.colorBackgroundLLClaro);

                txtId.setText(lstBkpAgendaId[i]);
                txtDe.setText(lstBkpAgendaDe[i]);
                txtPara.setText(lstBkpAgendaPara[i]);
                txtDiaSemana.setText(lstBkpAgendaDiaSemana[i]);
                txtHora.setText(lstBkpAgendaHora[i]);
                txtMaquina.setText(lstBkpAgendaMaquina[i]);

                // Schedule rows show only ID, paths, weekday, time and machine. The file-count,
                // status, time and error lines are hidden.
                ll7.setVisibility(View.GONE);
                ll8.setVisibility(View.GONE);
                ll9.setVisibility(View.GONE);
                ll10.setVisibility(View.GONE);
                ll11.setVisibility(View.GONE);
                ll12.setVisibility(View.GONE);

                lblArqNovo.setVisibility(View.GONE);
                lblArqAtualizado.setVisibility(View.GONE);
                lblStatus.setVisibility(View.GONE);
                lblDataHoraInic.setVisibility(View.GONE);
                lblDataHoraFim.setVisibility(View.GONE);
                lblErro.setVisibility(View.GONE);

                txtArqNovo.setVisibility(View.GONE);
                txtArqAtualizado.setVisibility(View.GONE);
                txtStatus.setVisibility(View.GONE);
                txtDataHoraInic.setVisibility(View.GONE);
                txtDataHoraFim.setVisibility(View.GONE);
                txtErro.setVisibility(View.GONE);
            }

            // Falha
            if (btnClicked.equals("Falha")) {
                if ((i % 2) == 0)
                    ll0.setBackgroundResource(R.color.colorBackgroundLL);
                else
                    ll0.setBackgroundResource(R.color.colorBackgroundLLClaro);

                txtId.setText(lstBkpFalhaId[i]);
                txtDe.setText(lstBkpFalhaDe[i]);
                txtPara.setText(lstBkpFalhaPara[i]);
                txtArqNovo.setText(lstBkpFalhaArqNovo[i]);
                txtArqAtualizado.setText(lstBkpFalhaArqAtualizado[i]);
                txtDataHoraInic.setText(lstBkpFalhaDataHoraInic[i]);
                txtStatus.setText(lstBkpFalhaStatus[i]);
                txtErro.setText(lstBkpFalhaErro[i]);
                txtMaquina.setText(lstBkpFalhaMaquina[i]);

                // Failure rows hide the weekday, time and end-time lines and keep the error line.
                ll5.setVisibility(View.GONE);
                ll6.setVisibility(View.GONE);
                ll11.setVisibility(View.GONE);

                lblDiaSemana.setVisibility(View.GONE);
                lblHora.setVisibility(View.GONE);
                lblDataHoraFim.setVisibility(View.GONE);

                txtDiaSemana.setVisibility(View.GONE);
                txtHora.setVisibility(View.GONE);
                txtDataHoraFim.setVisibility(View.GONE);

                // A file count of "0" hides that line. When both counts are "0", the status line
                // is reused for a no-changes message; otherwise it is hidden.
                if (txtArqNovo.getText().toString().equals("0")) {
                    ll7.setVisibility(View.GONE);
                    lblArqNovo.setVisibility(View.GONE);
                    txtArqNovo.setVisibility(View.GONE);
                }
                if (txtArqAtualizado.getText().toString().equals("0")) {
                    ll8.setVisibility(View.GONE);
                    lblArqAtualizado.setVisibility(View.GONE);
                    txtArqAtualizado.setVisibility(View.GONE);
                }

                if (txtArqNovo.getText().toString().equals("0") && txtArqAtualizado.getText().toString().equals("0"))
                    txtStatus.setText("Não houve alteração de arquivos.");
                else {
                    ll9.setVisibility(View.GONE);
                    lblStatus.setVisibility(View.GONE);
                    txtStatus.setVisibility(View.GONE);
                }
            }

            // Logs de Backup
            if (btnClicked.equals("Logs")) {
                if ((i % 2) == 0)
                    ll0.setBackgroundResource(R.color.colorBackgroundLL);
                else
                    ll0.setBackgroundResource(R.color.colorBackgroundLLClaro);

                txtId.setText(lstBkpLogsId[i]);
                txtDe.setText(lstBkpLogsDe[i]);
                txtPara.setText(lstBkpLogsPara[i]);
                txtArqNovo.setText(lstBkpLogsArqNovo[i]);
                txtArqAtualizado.setText(lstBkpLogsArqAtualizado[i]);
                txtDataHoraInic.setText(lstBkpLogsDataHoraInic[i]);
                txtDataHoraFim.setText(lstBkpLogsDataHoraFim[i]);
                txtStatus.setText(lstBkpLogsStatus[i]);
                txtMaquina.setText(lstBkpLogsMaquina[i]);

                // Log rows hide the weekday, time and error lines and keep start and end times.
                ll5.setVisibility(View.GONE);
                ll6.setVisibility(View.GONE);
                ll12.setVisibility(View.GONE);

                lblDiaSemana.setVisibility(View.GONE);
                lblHora.setVisibility(View.GONE);
                lblErro.setVisibility(View.GONE);

                txtDiaSemana.setVisibility(View.GONE);
                txtHora.setVisibility(View.GONE);
                txtErro.setVisibility(View.GONE);

                // Log counts are also hidden when empty. Unfinished rows store null, which a
                // TextView displays as empty text.
                if (txtArqNovo.getText().toString().equals("0") || txtArqNovo.getText().toString().equals("")) {
                    ll7.setVisibility(View.GONE);
                    lblArqNovo.setVisibility(View.GONE);
                    txtArqNovo.setVisibility(View.GONE);
                }
                if (txtArqAtualizado.getText().toString().equals("0") || txtArqAtualizado.getText().toString().equals("")) {
                    ll8.setVisibility(View.GONE);
                    lblArqAtualizado.setVisibility(View.GONE);
                    txtArqAtualizado.setVisibility(View.GONE);
                }

                // The status stays visible when the end time is empty; that is how unfinished rows
                // keep their PROCESSANDO label. Finished rows with changed files hide it.
                if (txtArqNovo.getText().toString().equals("0") && txtArqAtualizado.getText().toString().equals("0"))
                    txtStatus.setText("Não houve alteração de arquivos.");
                else {
                    if (!txtDataHoraFim.getText().toString().equals("")) {
                        ll9.setVisibility(View.GONE);
                        lblStatus.setVisibility(View.GONE);
                        txtStatus.setVisibility(View.GONE);
                    }
                }
            }
            return view;
        }
    }

    /**
     * Asks before leaving. Sim ends the whole process with System.exit(0) instead of only
     * finishing the activity.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("SBP");
        builder.setMessage("Deseja realmente sair?");

        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });

        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alerta.dismiss();
            }
        });
        alerta = builder.create();
        alerta.show();
    }

    /**
     * Sends a delete request and reads the body without using it. Success is judged only by msG
     * staying empty.
     */
    class asyncExcluir extends AsyncTask<String, String, String> {
        String data = "";
        @Override
        protected void onPreExecute() {
            pdialog = new ProgressDialog(Home.this);
            pdialog.setMessage("Excluindo...");
            pdialog.setIndeterminate(false);
            pdialog.setCancelable(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                msG = "";
                URL url = new URL(params[0]);
                HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setRequestMethod("GET");
                // getInputStream throws for HTTP error statuses, so those count as failures
                // through msG as well.
                InputStream inputStream = httpUrlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String linha = "";
                while (linha != null) {
                    linha = bufferedReader.readLine();
                    if (linha != null)
                        data = data + linha;
                }
                bufferedReader.close();
                httpUrlConnection.disconnect();
            } catch (Exception ex) {
                msG = ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pdialog.dismiss();

            // Any exception during the request leaves msG non-empty and shows a failure toast. A
            // null exception message also counts, because "".equals(null) is false. The screen is
            // reloaded in both cases.
            if (!"".equals(msG))
                Toast.makeText(Home.this, "Não foi possível excluir. Verifique sua conexão com a internet e tente novamente.", Toast.LENGTH_LONG).show();

            // Turns "DelTLogs" or "DelTFalha" back into the tab name, so the reload through
            // chamadaInicial shows that tab.
            btnClicked = btnClicked.replace("DelT", "");
            // Recarregar os dados da tela
            chamadaInicial();
        }
    }

    /**
     * Queues a remote run of a schedule. Like asyncExcluir, it only checks whether the request
     * threw.
     */
    class asyncExecRemoto extends AsyncTask<String, String, String> {
        String data = "";
        @Override
        protected void onPreExecute() {
            pdialog = new ProgressDialog(Home.this);
            pdialog.setMessage("Acionando Backup Remotamente...");
            pdialog.setIndeterminate(false);
            pdialog.setCancelable(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                msG = "";
                URL url = new URL(params[0]);
                HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setRequestMethod("GET");
                InputStream inputStream = httpUrlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String linha = "";
                while (linha != null) {
                    linha = bufferedReader.readLine();
                    if (linha != null)
                        data = data + linha;
                }
                bufferedReader.close();
                httpUrlConnection.disconnect();
            } catch (Exception ex) {
                msG = ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pdialog.dismiss();

            // Success means no exception was recorded; the response body itself is not inspected.
            if ("".equals(msG))
                Toast.makeText(Home.this, "Acionamento remoto efetuado com sucesso!", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(Home.this, "Não foi possível acionar o backup remotamente. Verifique sua conexão com a internet e tente novamente.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the per-machine daily summary and shows all machines in one dialog.
     */
    class asyncInfoDiario extends AsyncTask<String, String, String> {
        String data = "";
        @Override
        protected void onPreExecute() {
            pdialog = new ProgressDialog(Home.this);
            pdialog.setMessage("Carregando...");
            pdialog.setIndeterminate(false);
            pdialog.setCancelable(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                msG = "";
                URL url = new URL(params[0]);
                HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setRequestMethod("GET");
                InputStream inputStream = httpUrlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String linha = "";
                while (linha != null) {
                    linha = bufferedReader.readLine();
                    if (linha != null)
                        data = data + linha;
                }
                bufferedReader.close();
                httpUrlConnection.disconnect();
            } catch (Exception ex) {
                msG = ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The progress dialog is dismissed before parsing, so a parse failure leaves only
                // the toast.
                pdialog.dismiss();
                String msgInfoDiario = "";
                JSONArray arr = new JSONArray(data);

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jsonObj = (JSONObject) arr.get(i);
                    // Each numeric field goes through toString and Integer.parseInt. A non-numeric
                    // value is handled by the catch-all and shows the toast.
                    int qtde_feito = Integer.parseInt(jsonObj.get("qtde_feito").toString());
                    int qtde_agenda = Integer.parseInt(jsonObj.get("qtde_agenda").toString());
                    int total_agenda = Integer.parseInt(jsonObj.get("total_agenda").toString());
                    String maquina_agenda = jsonObj.get("maquina_agenda").toString();
                    String statusInfoDiario = "";
                    // A negative difference means fewer backups done than scheduled so far. For
                    // example, qtde_feito 2 and qtde_agenda 5 give -3, shown as "STATUS: 3 BACKUPS
                    // PENDENTE"; -1 gives the singular form, and 0 or more gives OK.
                    int difInfoDiario = qtde_feito - qtde_agenda;

                    if (difInfoDiario < 0) {
                        if (Math.abs(difInfoDiario) < 2)
                            statusInfoDiario = "STATUS: " + Math.abs(difInfoDiario) + " BACKUP PENDENTE";
                        else
                            statusInfoDiario = "STATUS: " + Math.abs(difInfoDiario) + " BACKUPS PENDENTE";
                    } else
                        statusInfoDiario = "Status: OK";

                    // The first machine starts the message; later ones are appended after a blank
                    // line.
                    if (i == 0) {
                        msgInfoDiario = "Máquina: " + maquina_agenda + "\nBkp feito hoje: " + qtde_feito + "\nAgendados até esta hora: " + qtde_agenda + "\nTotal agendados para hoje: " + total_agenda + "\n" + statusInfoDiario;
                    } else {
                        msgInfoDiario = msgInfoDiario + "\n\nMáquina: " + maquina_agenda + "\nBkp feito hoje: " + qtde_feito + "\nAgendados até esta hora: " + qtde_agenda + "\nTotal agendados para hoje: " + total_agenda + "\n" + statusInfoDiario;
                    }
                }

                // An empty array leaves the message blank, and it is replaced with the no-schedule
                // text.
                if (msgInfoDiario.equals(""))
                    msgInfoDiario = "Não há agendamento criado.";

                AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                builder.setTitle("Informativo Diário");
                builder.setMessage(msgInfoDiario);
                builder.setCancelable(true);
                builder.setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                alerta.dismiss();
                            }
                        });

                alerta = builder.create();
                alerta.show();
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), "Houve um problema ao carregar os dados do Informativo Diário. Verifique sua conexão com a internet e tente novamente.", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), "Houve um problema ao carregar os dados do Informativo Diário. Verifique sua conexão com a internet e tente novamente.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads download statistics from a separate service path and formats each entry into one
     * dialog, in the same way as asyncInfoDiario.
     */
    class asyncInfoDownload extends AsyncTask<String, String, String> {
        String data = "";
        @Override
        protected void onPreExecute() {
            pdialog = new ProgressDialog(Home.this);
            pdialog.setMessage("Carregando...");
            pdialog.setIndeterminate(false);
            pdialog.setCancelable(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                msG = "";
                URL url = new URL(params[0]);
                HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setRequestMethod("GET");
                InputStream inputStream = httpUrlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String linha = "";
                while (linha != null) {
                    linha = bufferedReader.readLine();
                    if (linha != null)
                        data = data + linha;
                }
                bufferedReader.close();
                httpUrlConnection.disconnect();
            } catch (Exception ex) {
                msG = ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                pdialog.dismiss();
                String msgInfoDownload = "";
                JSONArray arr = new JSONArray(data);

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jsonObj = (JSONObject) arr.get(i);
                    String sistema = jsonObj.get("sistema").toString();
                    String marca = jsonObj.get("marca").toString();
                    String datax = jsonObj.get("datax").toString();
                    // qtde is parsed to int only to be printed. A non-numeric value fails the
                    // whole dialog through the catch-all branch.
                    int qtde = Integer.parseInt(jsonObj.get("qtde").toString());
                    String cidade = jsonObj.get("cidade").toString();
                    String pais = jsonObj.get("pais").toString();

                    if (i == 0) {
                        msgInfoDownload = "Sistema: " + sistema + "\nQtde: " + qtde + "\nMarca: " + marca + "\nData: " + datax + "\nCidade: " + cidade + "\nPais: " + pais;
                    } else {
                        msgInfoDownload = msgInfoDownload + "\n\nSistema: " + sistema + "\nQtde: " + qtde + "\nMarca: " + marca + "\nData: " + datax + "\nCidade: " + cidade + "\nPais: " + pais;
                    }
                }

                // An empty array gives the no-downloads text instead of a blank dialog.
                if (msgInfoDownload.equals(""))
                    msgInfoDownload = "Nenhum download efetuado.";

                AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
                builder.setTitle("Informativo Downloads");
                builder.setMessage(msgInfoDownload);
                builder.setCancelable(true);
                builder.setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                alerta.dismiss();
                            }
                        });

                alerta = builder.create();
                alerta.show();
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), "Houve um problema ao carregar os dados do Informativo de Downloads. Verifique sua conexão com a internet e tente novamente.", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), "Houve um problema ao carregar os dados do Informativo de Downloads. Verifique sua conexão com a internet e tente novamente.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts the contact form as URL-encoded key=value pairs and returns either the first line of a
     * 200 response or a marker string describing the failure. onPostExecute maps that string to a
     * message.
     */
    public class enviaEmail extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            pdialog = new ProgressDialog(Home.this);
            pdialog.setMessage("Enviando...");
            pdialog.setIndeterminate(false);
            pdialog.setCancelable(false);
            pdialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);

                // Keys are sent exactly as written here; getPostDataString encodes them together
                // with their values.
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("nomE", nomeUsu);
                postDataParams.put("emaiL", emailUsu);
                postDataParams.put("msG", textoUsu);

                // Logs the parameters, including the message text, at error level under the tag
                // "params".
                Log.e("params", postDataParams.toString());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are 15 seconds. Exceeding either one raises an exception that
                // becomes the "Exception: ..." result.
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                // setDoOutput(true) is needed to write a request body and must come before
                // getOutputStream.
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The body comes from getPostDataString; for example, the message "oi tudo" is
                // sent as msG=oi+tudo.
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                // getResponseCode completes the request. Any status other than 200 returns a
                // string such as "false : 500", which onPostExecute treats as a generic failure.
                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    // Apenas a primeira linha da resposta é considerada
                    String line = in.readLine();

                    // A 200 response with an empty body returns "", which also falls into the
                    // generic failure message.
                    if (line != null)
                        sb.append(line);

                    in.close();
                    conn.disconnect();
                    return sb.toString();
                } else
                    return "false : " + responseCode;

            } catch (Exception e) {
                // Every exception, including JSON, URL or timeout errors, becomes a string result,
                // so onPostExecute never receives null.
                return "Exception: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            pdialog.dismiss();
            // Alert Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
            builder.setTitle("SBP");
            // The result is compared with two exact server replies. Any other text, including the
            // failure markers, shows the try-later message.
            if (result.equals("E-mail enviado com sucesso!"))
                builder.setMessage("E-mail enviado com sucesso!");
            else if (result.equals("Nao existe email"))
                builder.setMessage("O E-mail: " + emailUsu + " não existe na base de dados do SBP.\nPor favor, verifique os dados digitados.");
            else
                builder.setMessage("Não foi possível enviar sua mensagem para a equipe do SBP.\nPor favor, tente mais tarde.");
            // Empty listener: the dialog closes on its own when the button is pressed.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.show();
        }
    }

    /**
     * Joins the object's keys and values as key=value pairs separated by &, URL-encoding both in
     * UTF-8. The pairs follow the order in which keys() yields them, and an empty object gives an
     * empty string.
     */
    public String getPostDataString(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {
            String key = itr.next();
            Object value = params.get(key);

            // first suppresses the separator before the first pair, so the result never starts
            // with &.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            // value.toString covers non-string values. For example, a b&c is encoded as a+b%26c,
            // since URLEncoder turns spaces into + and & into %26.
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }
}
