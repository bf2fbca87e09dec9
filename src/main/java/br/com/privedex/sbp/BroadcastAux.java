/*
 * On each broadcast, polls a web service for the client's latest backup failure and raises a
 * notification when that failure differs from the last one shown. onReceive starts
 * asyncNotificacao, whose onPostExecute writes the failure text into Home.strMsgFalha and sets
 * Home.terminouAsync to "Y". A later onReceive consumes that pair: it compares the text with the
 * copy kept in shared preferences, notifies through sendNotificacao and resets the flag to "N".
 * The hour read at the start of onReceive decides whether the notification also vibrates and plays
 * a sound.
 */
package br.com.privedex.sbp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadcastAux  extends BroadcastReceiver {

    /**
     * Receives the message of an exception thrown during the fetch; cleared at the start of each
     * fetch.
     */
    String msG = "";

    /**
     * Hour of day, 0 to 23, set at the start of each onReceive and read by sendNotificacao.
     */
    int hora = 3;

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            DateFormat dateFormat = new SimpleDateFormat("HH");
            Date date = new Date();

            // The "HH" pattern gives the 24-hour hour, so 14:05 yields 14.
            hora = Integer.parseInt(dateFormat.format(date));

            // Nothing is fetched or notified until a client id is known.
            if(!TelaInicial.sId_cliente.equals(""))
            {
                VerificaInternet vi = new VerificaInternet(context);

                if (vi.isConnected()) {

                    // The fetch runs asynchronously, so the check below does not see its result in
                    // this call. A later broadcast picks it up.
                    new asyncNotificacao().execute("http://ws.example/SBP/WebService/wsSBP.asmx/getNotificacao?userId=" + TelaInicial.sId_cliente);
                }

                if (Home.terminouAsync.equals("Y")) {


                    SharedPreferences settings = context.getSharedPreferences("cookie_notificacao_Sbp", Context.MODE_PRIVATE);
                    String sMsg = settings.getString("msg", "");

                    // Notifies only on new text. Text equal to the stored copy was already shown,
                    // and "Id:  - Máquina: " is what an empty reply array produces.
                    if ((!Home.strMsgFalha.equals(sMsg)) && (!Home.strMsgFalha.equals("Id:  - Máquina: "))) {

                        // Each notification gets a new id, so it does not replace an earlier one
                        // still on screen.
                        Home.id_notific = Home.id_notific + 1;

                        Intent i = new Intent(context, Home.class);
                        sendNotificacao(context, i);

                        // The shown text is saved so the same failure is not announced again on
                        // later broadcasts.
                        SharedPreferences.Editor editor = context.getSharedPreferences("cookie_notificacao_Sbp", Context.MODE_PRIVATE).edit();
                        editor.putString("msg", Home.strMsgFalha);
                        editor.commit();

                    }

                    // Reset so the same result is handled once; the next successful fetch sets it
                    // to "Y" again.
                    Home.terminouAsync = "N";
                }

            }

        } catch (Exception e) {
        }
    }

    public void sendNotificacao(Context context, Intent i) {

        try {

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The pending intent opens Home when the notification is tapped.
            PendingIntent p = PendingIntent.getActivity(context, 0, i, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            Resources res = context.getResources();

            builder.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.backup1));
            builder.setSmallIcon(R.drawable.backup1);

            builder.setTicker("SBP");

            builder.setContentTitle("Alerta de Falha no Backup!");
            builder.setContentText(Home.strMsgFalha);
            builder.setContentIntent(p);

            Notification n = builder.build();

            // The vibration pattern and sound are added only for hora 7 through 20, so at hora 22
            // or 3 the notification arrives without them.
            if(hora >= 7 && hora <= 20)
            {
                n.vibrate = new long[]{150, 300, 150, 600};

                Home.mySound.play(Home.somId, 1, 1, 1, 0, 1f);
            }

            // Auto-cancel removes the notification once the user taps it.
            n.flags = Notification.FLAG_AUTO_CANCEL;

            nm.notify(Home.id_notific, n);

        } catch (Exception e) {
            // The wrapped exception reaches onReceive's catch, which ignores it.
            throw new RuntimeException(e);
        }
    }


    class asyncNotificacao extends AsyncTask<String, String, String> {

        /**
         * Accumulates the whole response body; lines are joined without line breaks.
         */
        String data = "";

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
                // Failures not caught by the inner handlers leave their message in msG.
                msG = ex.getMessage();

            }

            // The result travels through the data field, not through the return value.
            return null;
        }

        protected void onPostExecute(String result) {

            try {

                String id = "";
                String nomeDaMaquina = "";

                JSONArray rootArray = new JSONArray(data);

                JSONObject jObject = null;


                // Each pass overwrites id and nomeDaMaquina, so only the last element of the reply
                // is kept; for a two-element reply the text is built from the second.
                for (int i = 0; i < rootArray.length(); i++) {

                    jObject = (JSONObject) rootArray.get(i);

                    id = jObject.get("id").toString();
                    nomeDaMaquina = jObject.get("nome_da_maquina").toString();

                }

                // When parsing fails, neither shared field is changed, so a malformed or empty
                // reply is never notified.
                Home.strMsgFalha = "Id: " + id + " - Máquina: " + nomeDaMaquina;
                Home.terminouAsync = "Y";

            } catch (Exception e) {
            }

        }
    }
}
