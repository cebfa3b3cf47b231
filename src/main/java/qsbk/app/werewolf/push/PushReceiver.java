/*
 * Receives the push service's broadcasts and routes them by action. Message arrivals go to
 * PushHelper.processPush, command results go to token storage and binding, and notification taps
 * go to PushHelper.processPushClicked.
 */
package qsbk.app.werewolf.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.PreferenceUtils;

public class PushReceiver extends BroadcastReceiver {
    private final String TAG = "push";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.e(TAG, "push msg received "+ action);

        if (action.equals("com.ixintui.action.MESSAGE")) { // receive push message
            String message = intent.getStringExtra("com.ixintui.MESSAGE");
            String extra = intent.getStringExtra("com.ixintui.ADDITION");
            Logger.d(TAG, "message received, msg is: " +message+ "extra: "+ extra);
            PushHelper.processPush(context, message, extra);
        } else if (action.equals("com.ixintui.action.RESULT")) { // return from xintui service
            String command = intent.getStringExtra("com.ixintui.COMMAND");
            int code = intent.getIntExtra("com.ixintui.CODE", 0);
            // A nonzero code marks a failed command. Only the log differs; the token handling
            // below runs either way.
            if (code != 0) {
                String error = intent.getStringExtra("com.ixintui.ERROR");
                Logger.d(TAG, "command is: " + command + " result error: " + error);
            } else {
                Logger.d(TAG, "command is: " + command + " result OK");
            }

            // deliver push token.
            String extra = intent.getStringExtra("com.ixintui.ADDITION");
            // A result carrying an addition string is treated as a token delivery. The token and
            // service name are stored, and the user bind is cleared so toBindPushIfNot redoes it
            // for a logged-in user. An anonymous bind then starts at once.
            if(extra != null) {
                Logger.d(TAG, "result extra: " + extra);
                PreferenceUtils.instance().putString("pushName", "ixintui");
                PreferenceUtils.instance().putString("pushToken", extra);
				
				//清空，已绑定数据
                PreferenceUtils.instance().putString("pushUserBind", "");
                PushHelper.toBindPush(extra);
            }
       } else if (action.equals("com.ixintui.action.notification.CLICK")) { // push notification clicked.
        	// The tap carries the original message payload, which processPushClicked parses again.
        	String message = intent.getStringExtra("com.ixintui.MESSAGE");
            PushHelper.processPushClicked(context, message);
       }
    }
}
