/*
 * Remembers the last game room in preferences and offers to rejoin it later. backup writes the
 * room id, time, config value and game type; recoveryIfNeed reads them and, for a logged-in user,
 * reports a stored room at once or otherwise asks the server whether the user is still in a room.
 * clear removes the stored room so no recovery is offered.
 */
package qsbk.app.werewolf.utils;

import org.json.JSONObject;

import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;

public class RecoveryHelper {

    public static void recoveryIfNeed(final RecoveryListener listener) {
        // A stored value of 0 (the default) means no room was backed up.
        int lastPlayRoomId = PreferenceUtils.instance().getInt("lastPlayRoomId", 0);
        int lastPlayerCount = PreferenceUtils.instance().getInt("lastPlayerCount", 0);
        final String lastPlayArea = PreferenceUtils.instance().getString("lastPlayArea", "");

        if (AccountManager.getInstance().isLogin()) {
            // A locally stored room is reported without asking the server; onFinish is called
            // before onRecovery.
            if (lastPlayRoomId > 0) {
                if (listener != null) {
                    listener.onFinish();
                    listener.onRecovery(lastPlayArea, lastPlayRoomId, lastPlayerCount);
                }
            } else {
                ApiManager.getInstance().getAccountLoader().getUserInroom().subscribe(new ApiObserver() {

                    @Override
                    protected void onSuccess(JSONObject jo) {
                        if (listener != null) {
                            listener.onFinish();
                        }
                        // The server reply has no config value, so onRecovery is given 0 for it.
                        String gameTypeKey = jo.optString("game_type");
                        int inroom = jo.optInt("inroom");
                        if (inroom <= 0) {
                            // An inroom value of 0 or less means the server has the user in no
                            // room, so any local record is removed.
                            clear();
                        } else {
                            PreferenceUtils.instance().putLong("lastPlayTime", System.currentTimeMillis());
                            if (listener != null) {
                                listener.onRecovery(gameTypeKey, inroom, 0);
                            }
                        }
                    }

                    @Override
                    protected void onFailed(int code, String msg) {
                        if (listener != null)
                            listener.onFailed();
                    }
                });
            }
        } else {
            // A logged-out user never recovers; the record is cleared and onFinish is called.
            clear();
            if (listener != null)
                listener.onFinish();
        }
    }

    public static void backup(final String gameTypeKey, final int roomConfigId) {
        backup(WerewolfSocketClient.getInstance().getRoomId(), gameTypeKey, roomConfigId);
    }

    /**
     * The roomConfigId value is stored under the lastPlayerCount key and comes back as
     * onRecovery's third argument.
     */
    public static void backup(final int roomId, final String gameTypeKey, final int roomConfigId) {
        PreferenceUtils.instance().putInt("lastPlayRoomId", roomId);
        PreferenceUtils.instance().putLong("lastPlayTime", System.currentTimeMillis());
        PreferenceUtils.instance().putInt("lastPlayerCount", roomConfigId);
        PreferenceUtils.instance().putString("lastPlayArea", gameTypeKey);
    }

    /**
     * lastPlayArea is not removed; it stays until the next backup overwrites it.
     */
    public static void clear() {
        PreferenceUtils.instance().removeKey("lastPlayRoomId");
        PreferenceUtils.instance().removeKey("lastPlayerCount");
        PreferenceUtils.instance().removeKey("lastPlayTime");
    }

    /**
     * Only onRecovery must be implemented; onFinish and onFailed do nothing unless overridden.
     */
    public static abstract class RecoveryListener {

        public abstract void onRecovery(String gameTypeKey, int roomId, int roomConfigId);

        public void onFinish() {
        }

        public void onFailed() {
        }
    }
}
