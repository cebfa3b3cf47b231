/*
 * Routes an incoming deep-link Uri to a screen and then closes itself. A "personal" authority with
 * a positive room_id opens that room for a logged-in user, and a "reward" authority opens the
 * invite page. Every other case, including a missing intent or Uri, falls through to the main page
 * when logged in or to the splash page otherwise.
 */
package qsbk.app.werewolf.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import qsbk.app.core.utils.Logger;
import qsbk.app.werewolf.ui.InviteNewUserActivity;
import qsbk.app.werewolf.ui.MainActivity;
import qsbk.app.werewolf.ui.SplashActivity;
import qsbk.app.werewolf.ui.room.RoomIndexActivity;
import qsbk.app.werewolf.utils.AccountManager;

public class SchemeRedirectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri uri = intent != null ? intent.getData() : null;
        if( uri != null ) {
            Logger.d("werewolf jump " + uri);
            String host = uri.getAuthority();
            if("personal".equals(host)) {
                String id = uri.getQueryParameter("room_id");
                int roomId = 0;
                try {
                    roomId = Integer.parseInt(id);
                } catch (NumberFormatException e) {
                    // missing or malformed room id: fall through to the default page
                }
                // A room id of zero or below, which includes a missing or unparsable parameter, or
                // a logged-out user skips the room and lands on the default page below.
                if(roomId >0 ) {
                    if(AccountManager.getInstance().isLogin()) {
                        RoomIndexActivity.launch(this, "C", "group", roomId, 0, true);
                        finish();
                        return;
                    }
                }
            } else if("reward".equals(host)){
                InviteNewUserActivity.launch(this, true);
                finish();
                return;
            }
        }
        if(AccountManager.getInstance().isLogin()) {
            MainActivity.launch(this);
        } else {
            SplashActivity.launch(this);
        }
        finish();
    }
}
