/*
 * Holds the network-status view and a countdown timer for a subclass or caller to set. The show
 * and hide calls do nothing while the view is null.
 */
package qsbk.app.werewolf.ui.room.helper;

import android.os.CountDownTimer;

import qsbk.app.werewolf.ui.room.RoomIndexActivity;
import qsbk.app.werewolf.widget.NetworkStatusView;

public class NetworkHelper extends BaseHelper {
    protected NetworkStatusView mNetworkStatusView;
    protected CountDownTimer mCountDownTimer;

    public NetworkHelper(RoomIndexActivity activity) {
        super(activity);
    }

    public void hideNetworkNotWell() {
        if (mNetworkStatusView != null) {
            mNetworkStatusView.hide();
        }
    }

    public void showNetworkNotWell() {
        if (mNetworkStatusView != null) {
            mNetworkStatusView.show();
        }
    }

    /**
     * Setting the field to null after cancel makes a second call do nothing.
     */
    protected void doCancelCountDownTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }
}
