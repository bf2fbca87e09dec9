/*
 * Opens TelaInicial whenever a broadcast arrives. The new-task flag is needed because a receiver's
 * context is not an activity.
 */
package br.com.privedex.sbp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, TelaInicial.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
