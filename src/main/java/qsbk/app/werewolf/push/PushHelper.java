/*
 * Registers the device's push token with the account server and turns incoming push payloads into
 * local broadcasts, notifications or screen changes. Three preference keys hold the state.
 * pushToken is the current token, pushBind is the token last bound anonymously, and pushUserBind
 * is the token last bound for the logged-in user. toBindPushIfNot compares these keys to decide
 * whether a bind request is needed, and onBindSuccess records each successful bind. processPush
 * handles a message as it arrives and processPushClicked handles a tap on its notification; both
 * first parse the JSON payload into an InboxMessage and then branch on its type string against
 * PushMessageType values.
 */
package qsbk.app.werewolf.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.AppController;
import qsbk.app.werewolf.model.InviteContent;
import qsbk.app.werewolf.model.InboxMessage;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.ui.MainActivity;
import qsbk.app.werewolf.ui.SplashActivity;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.NotificationHelper;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.utils.MusicSettings;

public class PushHelper {
    /**
     * Log tag shared by every log call in this class.
     */
    public static final String PUSH = "push";

    /**
     * Binds the given token anonymously; PushReceiver calls this when the push service delivers a
     * new token.
     */
    public static void toBindPush(String pushToken) {
        toBindPush(pushToken, false);
    }

    /**
     * Rebinds the stored token; an empty stored token ends in the empty-token log of the overload
     * below.
     */
    public static void toBindPush(boolean isLogin) {
        String token = PreferenceUtils.instance().getString("pushToken", "");
        toBindPush(token, isLogin);
    }

    /**
     * The user bind is sent only when the account is logged in and the caller asks for it;
     * otherwise the anonymous bind is sent, so a logged-out caller asking for a login bind falls
     * back to the anonymous one. pushName defaults to the service name when none is stored. The
     * result arrives asynchronously through ApiObserver, so nothing is recorded until
     * onBindSuccess runs.
     */
    public static void toBindPush(final String pushToken, final boolean isLogin) {
        if(TextUtils.isEmpty(pushToken)) {
            Logger.e(PUSH, "push token is null");
            return;
        }
        String pushName = PreferenceUtils.instance().getString("pushName", "ixintui");
        if (AccountManager.getInstance().isLogin() && isLogin) {
            ApiManager.getInstance().getAccountLoader().postPushLoginBind(pushName, pushToken).subscribe(new ApiObserver(){
                @Override
                protected void onSuccess(JSONObject json) {
                    onBindSuccess(pushToken, true);
                }

                // Any other failure code leaves the stored bind untouched, so a later
                // toBindPushIfNot call sends the request again.
                @Override
                protected void onFailed(int ret, String message) {
                    if (ret == -804 || ret == -805) {// these codes also count as bound
                        onBindSuccess(pushToken, true);
                    }
                }
            });
        }else {
            ApiManager.getInstance().getAccountLoader().postPushNoLoginBind(pushName, pushToken).subscribe(new ApiObserver(){
                @Override
                protected void onSuccess(JSONObject json) {
                    onBindSuccess(pushToken, false);
                }

                @Override
                protected void onFailed(int ret, String message) {
                    if (ret == -804 || ret == -805) {// these codes also count as bound
                        onBindSuccess(pushToken, false);
                    }
                }
            });
        }
    }

    /**
     * Login state is read again at response time: if the user logged out while a user bind was in
     * flight, the token is recorded as the anonymous bind instead.
     */
    public static void onBindSuccess(String pushToken, boolean isLogin) {
        if (AccountManager.getInstance().isLogin() && isLogin)
            PreferenceUtils.instance().putString("pushUserBind", pushToken);
        else {
            PreferenceUtils.instance().putString("pushBind", pushToken);
        }
    }
    /**
     * 如果配置没有绑定就绑定到本地
     */
    public static void toBindPushIfNot(){
        String pushToken = PreferenceUtils.instance().getString("pushToken", "");
        if(TextUtils.isEmpty(pushToken)) {
            Logger.e(PUSH, "push token is null");
            return;
        }

        String pushTokenBind = PreferenceUtils.instance().getString("pushBind", "");
        String pushUserTokenBind = PreferenceUtils.instance().getString("pushUserBind", "");
        boolean isLogin = AccountManager.getInstance().isLogin();
        Logger.d(PUSH, "to bind push if not, isLogin:" + isLogin + ", pushToken:" + pushToken + ", pushBindToken: " + pushTokenBind + ", pushBindUserToken:" + pushUserTokenBind);
        // Example: pushToken A, pushBind A and pushUserBind B while logged in give isNotBind false
        // and isNotLoginBind true, so a user bind is sent. When logged out, pushUserBind is
        // ignored.
        boolean isNotBind = TextUtils.isEmpty(pushTokenBind) || !pushToken.equals(pushTokenBind);
        boolean isNotLoginBind = isLogin && (TextUtils.isEmpty(pushUserTokenBind) || !pushToken.equals(pushUserTokenBind));
        // When both binds are stale, only the user bind is sent on this call; the anonymous bind
        // stays stale until a later call finds isNotLoginBind false.
        if(isNotBind || isNotLoginBind) toBindPush(pushToken, isNotLoginBind);
    }

    /**
     * Empty payloads are dropped. Each recognised type picks a MainActivity tab through the
     * tab_target_select extra, and each branch passes its own id to the notification helper.
     */
    public static void processPush(Context context, String msg, String extra) {
        if (TextUtils.isEmpty(msg))
            return;

        InboxMessage pushInfo = parseToPushMessage(msg);
        if (TextUtils.equals(pushInfo.type, PushMessageType.USER_FOLLOW.getValue())) {//用户关注
            // A follow push counts as at least one unread. It adds to a stored positive count and
            // otherwise replaces it. Example: stored 3 and a missing unread_count (0, raised to 1)
            // save and broadcast 4.
            if (pushInfo.unread < 1)
                pushInfo.unread = 1;
            int unreadCount = PreferenceUtils.instance().getInt("followUnread", 0);
            if (unreadCount > 0) {
                unreadCount = unreadCount + pushInfo.unread;
            } else {
                unreadCount = pushInfo.unread;
            }
            PreferenceUtils.instance().putInt("followUnread", unreadCount);
            Intent intent = new Intent("user_follow");
            intent.putExtra("unread", unreadCount);
            intent.putExtra("message", pushInfo.message);
            // The local broadcast reaches receivers in this process, and the notification below is
            // shown in both foreground and background.
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);

            Intent followIntent = new Intent(context, MainActivity.class);
            followIntent.putExtra("tab_target_select", "friend");
            NotificationHelper.notification(context, followIntent, pushInfo.extraTitle, pushInfo.message, 12002);
        } else if (TextUtils.equals(pushInfo.type, PushMessageType.SYSTEM_LOGOUT.getValue())) {//账号被踢出
            // Logs out before opening the splash screen. FLAG_ACTIVITY_NEW_TASK is needed to start
            // an activity from a non-Activity context, and CLEAR_TOP closes any screens above an
            // existing splash instance.
            AccountManager.getInstance().logout();
            Intent intent = new Intent(context, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            if (!AppHelper.isBackground(context)) {
                ToastUtils.show("您的账号在其它设备登录，请重新登录");
            }
        } else if (TextUtils.equals(pushInfo.type, PushMessageType.SYSTEM_NOTICE.getValue()) ||
                TextUtils.equals(pushInfo.type, PushMessageType.MESSAGE.getValue())) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("tab_target_select", "game");
            NotificationHelper.notification(context, intent, pushInfo.extraTitle, pushInfo.message, 12003);
        } else if (TextUtils.equals(pushInfo.type, PushMessageType.GAME.getValue())) {//游戏系统消息
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("tab_target_select", "area");
            //传递id
            intent.putExtra("tab_target_value", pushInfo.extraRedirectId);
            NotificationHelper.notification(context, intent, pushInfo.extraTitle, pushInfo.message, 12004);
        } else if (TextUtils.equals(pushInfo.type, PushMessageType.INVITE_FRIEND.getValue()) || TextUtils.equals(pushInfo.type, PushMessageType.GROUP_INVITE_FRIEND.getValue())) {
            boolean isGroupInvite = TextUtils.equals(pushInfo.type, PushMessageType.GROUP_INVITE_FRIEND.getValue());
            // Invites are dropped entirely while the invite switch in MusicSettings is off.
            if(MusicSettings.getSwitchInvite()) {
                InviteContent invite = parseToInviteContent(pushInfo.message, isGroupInvite);
                // In the foreground no notification is shown. If MainActivity is not alive, the
                // invite goes out as group_invite_resend for group and friend invites alike, and a
                // JSON copy is cached under invite_data in the app's ACache.
                if (!AppHelper.isBackground(context)) {
                    Intent intent ;
                    if (!AppHelper.isMainActivityExist(MainActivity.class.getName(), context)) {
                        intent = new Intent("group_invite_resend");
                        AppController.getInstance().getACache().put("invite_data", JsonUtils.toJson(invite));
                    } else
                        intent = new Intent(isGroupInvite ? "group_invite" : "user_invite");
                    intent.putExtra("invite_data", invite);
                    LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
                } else {
                    // In the background the invite is attached to the notification intent and also
                    // cached. The notification text comes from the parsed invite rather than from
                    // the raw message.
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("tab_target_select", "game");
                    intent.putExtra("invite_data", invite);
                    AppController.getInstance().getACache().put("invite_data", JsonUtils.toJson(invite));
                    NotificationHelper.notification(context, intent, pushInfo.extraTitle, invite.getMessage(), 12006);
                }
            }
        } else if (TextUtils.equals(pushInfo.type, PushMessageType.MONTH_CARD_EXPIRE.getValue())) {//月卡到期
            // Same split as invites: a broadcast while visible, otherwise the message is cached
            // and a notification is shown.
            if (!AppHelper.isBackground(context)) {
                Intent intent = new Intent("month_card_expire");
                intent.putExtra("month_card_expire", pushInfo.message);
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
            } else {
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("tab_target_select", "game");
                AppController.getInstance().getACache().put("month_card_expire", pushInfo.message);
                NotificationHelper.notification(context, intent, pushInfo.extraTitle, pushInfo.message, 12007);
            }
        } else {
            // Any other type string, including logout-free unknown types, gets a plain
            // notification that opens the game tab.
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("tab_target_select", "game");
            NotificationHelper.notification(context, intent, pushInfo.extraTitle, pushInfo.message, 12005);
        }
    }

    /**
     * Runs when a notification is tapped. It repeats the follow-count update, then opens
     * MainActivity on a tab that can differ from processPush: system notices and messages open
     * watch here but game there. Invite taps only broadcast and leave intent null, so no activity
     * starts. Logout and month-card payloads fall to the last branch and open MainActivity with no
     * tab extra.
     */
    public static void processPushClicked(Context context, String msg) {
        if (TextUtils.isEmpty(msg))
            return;

        InboxMessage pushInfo = parseToPushMessage(msg);
        Intent intent = null;
        if (TextUtils.equals(pushInfo.type, PushMessageType.USER_FOLLOW.getValue())) {//用户关注
            if (pushInfo.unread < 1)
                pushInfo.unread = 1;
            int unreadCount = PreferenceUtils.instance().getInt("followUnread", 0);
            if (unreadCount > 0) {
                unreadCount = unreadCount + pushInfo.unread;
            } else {
                unreadCount = pushInfo.unread;
            }
            PreferenceUtils.instance().putInt("followUnread", unreadCount);
            Intent snIntent = new Intent("user_follow");
            snIntent.putExtra("unread", unreadCount);
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(snIntent);

            intent = new Intent(context, MainActivity.class);
            intent.putExtra("tab_target_select", "friend");
        } else if (TextUtils.equals(pushInfo.type, PushMessageType.SYSTEM_NOTICE.getValue()) ||
                TextUtils.equals(pushInfo.type, PushMessageType.MESSAGE.getValue())) {
            intent = new Intent(context, MainActivity.class);
            intent.putExtra("tab_target_select", "watch");
        } else if (TextUtils.equals(pushInfo.type, PushMessageType.GAME.getValue())) {//游戏系统消息
            intent = new Intent(context, MainActivity.class);
            intent.putExtra("tab_target_select", "area");
            //传递id
            intent.putExtra("tab_target_value", pushInfo.extraRedirectId);
        } else if (TextUtils.equals(pushInfo.type, PushMessageType.INVITE_FRIEND.getValue()) || TextUtils.equals(pushInfo.type, PushMessageType.GROUP_INVITE_FRIEND.getValue())) {
            boolean isGroupInvite = TextUtils.equals(pushInfo.type, PushMessageType.GROUP_INVITE_FRIEND.getValue());
            InviteContent invite = parseToInviteContent(pushInfo.message, isGroupInvite);
            Intent snIntent = new Intent(isGroupInvite ? "group_invite" : "user_invite");
            snIntent.putExtra("invite_data", invite);
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(snIntent);
        } else {
            intent = new Intent(context, MainActivity.class);
        }
        if (intent != null) {
            // NEW_TASK is required because the context comes from a broadcast receiver, not an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * A JSONException keeps the fields parsed so far and still returns the object, so callers
     * always get a non-null message.
     */
    private static InboxMessage parseToPushMessage(String json) {
        InboxMessage message = new InboxMessage();
        try {
            JSONObject jsonObj = new JSONObject(json);
            message.unread = jsonObj.optInt("unread_count");
            message.type = jsonObj.optString("type");
            message.message = jsonObj.optString("message");

            // extra is read as a string and parsed again, which accepts it either as a nested
            // object or as a JSON-encoded string.
            if(!jsonObj.isNull("extra")) {
                JSONObject extraObj = new JSONObject(jsonObj.optString("extra"));
                if (extraObj != null) {
                    message.extraRedirectType = removeNull(extraObj.optString("redirect_type"));
                    message.extraRedirectId = removeNull(extraObj.optString("redirect_id"));
                    message.extraPopup = extraObj.optBoolean("popup");
                    message.extraTitle = removeNull(extraObj.optString("title"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * The invite's message field is itself JSON. Group invites read group_id and game_type, friend
     * invites read room_id and leave game_type empty, and both store the id in content_id. On a
     * parse failure the defaults are returned with only isGroupInvite set.
     */
    private static InviteContent parseToInviteContent(String json, boolean isGroupInvite) {
        InviteContent content = new InviteContent();
        content.isGroupInvite = isGroupInvite;

        try {
            JSONObject inviteObj = new JSONObject(json);
            content.content_id = isGroupInvite ? inviteObj.optInt("group_id") : inviteObj.optInt("room_id");
            content.id = inviteObj.optLong("id");
            content.name = inviteObj.optString("name");
            content.avatar = inviteObj.optString("avatar");
            content.game_type = isGroupInvite ? inviteObj.optString("game_type") : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return content;
    }

    /**
     * Trims the text and turns the literal text null, which optString yields for a JSON null, into
     * an empty string.
     */
    private static String removeNull(String src) {
        String result = src.trim();
        if (TextUtils.equals("null", result))
            result = "";
        return result;
    }
}
