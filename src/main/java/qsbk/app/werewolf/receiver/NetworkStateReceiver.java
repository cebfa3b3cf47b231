/*
 * Reacts to a system broadcast by checking login and network state. When the user is logged in and
 * the network is available, it relays a local "network_change" broadcast to in-app listeners;
 * otherwise it clears the ping state held by PingUtils.
 */
package qsbk.app.werewolf.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.PingUtils;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(AccountManager.getInstance().isLogin() && NetworkUtils.getInstance().isNetworkAvailable()) {
            Intent intent1 = new Intent("network_change");
            // The application context keeps the LocalBroadcastManager singleton from holding the
            // receiver's short-lived context.
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent1);
        }else{
            PingUtils.getInstance().clearPing();
        }
    }
}
