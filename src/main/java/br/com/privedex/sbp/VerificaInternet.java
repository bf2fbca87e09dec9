/*
 * Reports whether the device has a usable connection through Wi-Fi or mobile data, using the
 * ConnectivityManager obtained from the Context passed to the constructor.
 */
package br.com.privedex.sbp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class VerificaInternet {

    Context context;

    public VerificaInternet(Context context) {
        this.context = context;
    }

    public boolean isConnected(){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm!=null){
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // A connected Wi-Fi or mobile network is required first; then the active network must
            // also be connected, available and in state CONNECTED, so a network that is still
            // connecting yields false.
            if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected()))  {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnectedOrConnecting() && activeNetwork.isAvailable() && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                } else {
                    return false;
                }
            } else //Caso nao esteja conectado
                return false;
        }
        else
            return false;
    }

}
