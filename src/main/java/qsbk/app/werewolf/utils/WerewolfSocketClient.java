/*
 * Keeps a single websocket connection to a game room and turns its binary frames into typed
 * message objects. connect clears leftover send queues, then builds a join URL from a pattern, the
 * room id and the logged-in user's id and token, and passes it to the base client. parseMessage
 * decodes each frame twice: once as BaseMessage to read its numeric type, and again into the model
 * class mapped to that type. It returns null for types it does not handle. Heartbeats restart a
 * timer, and the type-4 reply stores the elapsed value, which isNetworkNotWellByPing compares
 * against 1000.
 */
package qsbk.app.werewolf.utils;

import java.util.HashMap;

import qsbk.app.core.net.HttpRequestClient;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.RefreshTimer;
import qsbk.app.core.utils.websocket.BaseWebSocketClient;
import qsbk.app.werewolf.model.AssignRoleMessage;
import qsbk.app.werewolf.model.BalanceMessage;
import qsbk.app.werewolf.model.BaseMessage;
import qsbk.app.werewolf.model.BlackMarketeerGiftMessage;
import qsbk.app.werewolf.model.BlackMarketeerSkillMessage;
import qsbk.app.werewolf.model.BlackMarketeerVoteMessage;
import qsbk.app.werewolf.model.CommentMessage;
import qsbk.app.werewolf.model.CommentMsg;
import qsbk.app.werewolf.model.CountDownMessage;
import qsbk.app.werewolf.model.CupidChooseLoverResultMessage;
import qsbk.app.werewolf.model.CupsMessage;
import qsbk.app.werewolf.model.DayDeadMessage;
import qsbk.app.werewolf.model.DayMessage;
import qsbk.app.werewolf.model.DayVoteMessage;
import qsbk.app.werewolf.model.DeadMessage;
import qsbk.app.werewolf.model.DoctorSaveMessage;
import qsbk.app.werewolf.model.DoctorSaveMultiMessage;
import qsbk.app.werewolf.model.EnterMessage;
import qsbk.app.werewolf.model.ErrorMessage;
import qsbk.app.werewolf.model.ExitMessage;
import qsbk.app.werewolf.model.GameOverMessage;
import qsbk.app.werewolf.model.GameStartMessage;
import qsbk.app.werewolf.model.GiftMessage;
import qsbk.app.werewolf.model.GunKillMessage;
import qsbk.app.werewolf.model.HeartBeatMsg;
import qsbk.app.werewolf.model.ImageRecoveryMessage;
import qsbk.app.werewolf.model.Message;
import qsbk.app.werewolf.model.MoreTimeMessage;
import qsbk.app.werewolf.model.MyDeathMessage;
import qsbk.app.werewolf.model.NightMessage;
import qsbk.app.werewolf.model.NoticeContentAndBackground;
import qsbk.app.werewolf.model.OfflinePunishMessage;
import qsbk.app.werewolf.model.OntimeToRunForSheriffMessage;
import qsbk.app.werewolf.model.PrivateRoomEnterMessage;
import qsbk.app.werewolf.model.PrivateRoomInfoMessage;
import qsbk.app.werewolf.model.PrivateRoomLeaveMessage;
import qsbk.app.werewolf.model.PrivateRoomPrepareMessage;
import qsbk.app.werewolf.model.PrivateRoomVersionMessage;
import qsbk.app.werewolf.model.PropsMessage;
import qsbk.app.werewolf.model.ReviewMultiMessage;
import qsbk.app.werewolf.model.ReviewNewMessage;
import qsbk.app.werewolf.model.ReviewSingleMessage;
import qsbk.app.werewolf.model.RobRoleMessage;
import qsbk.app.werewolf.model.RobRoleOntimeMessage;
import qsbk.app.werewolf.model.RobberChooseRoleMessage;
import qsbk.app.werewolf.model.RunForSheriffResultMessage;
import qsbk.app.werewolf.model.RunForSheriffVoteMessage;
import qsbk.app.werewolf.model.RunForSheriffVoteResultMessage;
import qsbk.app.werewolf.model.SeerCheckResultMessage;
import qsbk.app.werewolf.model.SheriffDecideSpeakingOrderMessage;
import qsbk.app.werewolf.model.ShowLoverAndRobber;
import qsbk.app.werewolf.model.ShowRoleMessage;
import qsbk.app.werewolf.model.SpeakingMessage;
import qsbk.app.werewolf.model.StreamAddressMessage;
import qsbk.app.werewolf.model.VoteMessage;
import qsbk.app.werewolf.model.VoteResultMessage;
import qsbk.app.werewolf.model.WatcherCountMessage;
import qsbk.app.werewolf.model.WolfPlayerMessage;

public class WerewolfSocketClient extends BaseWebSocketClient {
    private static WerewolfSocketClient mInstance;
    /**
     * Elapsed value from the most recent heartbeat reply. It stays 0 until the first reply
     * arrives.
     */
    private long mPingValue;
    /**
     * Restarted each time a heartbeat is built. The delta read on a type-4 reply is therefore
     * measured from the latest heartbeat, not the earliest unanswered one.
     */
    private final RefreshTimer mPingDelta;
    /**
     * The last room id accepted by connect. It stays 0 until a logged-in user connects with a
     * positive id.
     */
    private int mRoomId;

    /**
     * Synchronized, so concurrent first calls still create only one client.
     */
    public static synchronized WerewolfSocketClient getInstance() {
        if (mInstance == null) {
            mInstance = new WerewolfSocketClient();
        }
        return mInstance;
    }

    private WerewolfSocketClient() {
        // Sets the base class's heartbeat interval field to 5 * 1000 for this client.
        HEART_BEAT_INTERVAL = 5 * 1000;
        mPingDelta = new RefreshTimer();
    }

    /**
     * Both entry points share connect(pattern, roomId) and differ only in the URL pattern they
     * use.
     */
    public void connect(int roomId) {
        this.connect(ServerUrls.BASE_JOIN_URL, roomId);
    }

    public void connectPersonal(int roomId) {
        this.connect(ServerUrls.BASE_PERSONAL_JOIN_URL, roomId);
    }

    public void connect(String pattern, int roomId) {
        // When not connected, drops frames queued for an earlier connection so they are not sent
        // to the new room. This runs even if the login or room checks below reject the call.
        if (!isConnected()) {
            mSendQueue.clear();
            mSendedQueue.clear();
        }
        // If the user is not logged in or roomId is 0 or negative, nothing connects and mRoomId
        // keeps its old value.
        if (AccountManager.getInstance().isLogin() && roomId > 0) {
            this.mRoomId = roomId;

            // roomId is substituted into the pattern's format specifier, and the same id is also
            // sent as the room_id parameter.
            String request = String.format(pattern, roomId);
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", String.valueOf(AccountManager.getInstance().getUserId()));
            params.put("token", AccountManager.getInstance().getToken());
            params.put("room_id", String.valueOf(roomId));

            // convertParams merges the formatted URL with the user_id, token and room_id
            // parameters before the base client opens the socket.
            super.connect(HttpRequestClient.convertParams(request, params, 0, "wolverine"));
        }
    }

    @Override
    protected String getTag() {
        return "werewolf";
    }

    @Override
    protected Object parseMessage(byte[] data) throws Exception {
        // The first pass only needs msg.type. The same bytes are read again below into the full
        // subclass, so each handled frame is parsed twice.
        BaseMessage msg = mObjectMapper.readValue(data, BaseMessage.class);
        switch (msg.type) {
            case 1:
                msg = mObjectMapper.readValue(data, EnterMessage.class);
                break;
            case 2:
                msg = mObjectMapper.readValue(data, ExitMessage.class);
                break;
            case 4:
                // heartbeat reply: measure the round trip, keep the base message
                this.mPingValue = this.mPingDelta.getDelta();
                Logger.d("websocket", "ping response time " + this.mPingValue);
                break;
            case 5:
                msg = mObjectMapper.readValue(data, AssignRoleMessage.class);
                break;
            case 6:
                msg = mObjectMapper.readValue(data, NightMessage.class);
                break;
            case 7:
                msg = mObjectMapper.readValue(data, DayMessage.class);
                break;
            // Several type codes share one model class. For example, 14 and 24 both become
            // SpeakingMessage, 17 and 93 DoctorSaveMessage, 107 and 999 ErrorMessage, and 67 and
            // 108 RunForSheriffResultMessage.
            case 14:
            case 24:
                msg = mObjectMapper.readValue(data, SpeakingMessage.class);
                break;
            case 16:
                msg = mObjectMapper.readValue(data, SeerCheckResultMessage.class);
                break;
            case 17:
            case 93:
                msg = mObjectMapper.readValue(data, DoctorSaveMessage.class);
                break;
            case 18:
                msg = mObjectMapper.readValue(data, CountDownMessage.class);
                break;
            case 19:
                msg = mObjectMapper.readValue(data, VoteMessage.class);
                break;
            case 20:
            case 21:
            case 22:
            case 29:
            case 69:
            case 80:
            case 81:
            case 83:
                // Timer-style frames are all read as CountDownMessage, along with codes 18, 32,
                // 35, 53, 55, 61, 62, 92, 109, 122, 129 and 132 elsewhere in this switch.
                msg = mObjectMapper.readValue(data, CountDownMessage.class);
                break;
            case 23:
                msg = mObjectMapper.readValue(data, VoteMessage.class);
                break;
            case 25:
                msg = mObjectMapper.readValue(data, DayVoteMessage.class);
                break;
            case 27:
                msg = mObjectMapper.readValue(data, VoteResultMessage.class);
                break;
            case 28:
                msg = mObjectMapper.readValue(data, GameOverMessage.class);
                break;
            case 30:
                msg = mObjectMapper.readValue(data, GameStartMessage.class);
                break;
            case 32:
                msg = mObjectMapper.readValue(data, CountDownMessage.class);
                break;
            case 34:
                // Codes 34, 45, 46, 47 and 72 are read into the generic Message class rather than
                // a specific subclass.
                msg = mObjectMapper.readValue(data, Message.class);
                break;
            case 35:
                msg = mObjectMapper.readValue(data, CountDownMessage.class);
                break;
            case 37:
                msg = mObjectMapper.readValue(data, VoteMessage.class);
                break;
            case 38:
                msg = mObjectMapper.readValue(data, StreamAddressMessage.class);
                break;
            case 42:
                msg = mObjectMapper.readValue(data, MyDeathMessage.class);
                break;
            case 45:
                msg = mObjectMapper.readValue(data, Message.class);
                break;
            case 46:
                msg = mObjectMapper.readValue(data, Message.class);
                break;
            case 47:
                msg = mObjectMapper.readValue(data, Message.class);
                break;
            case 50:
                msg = mObjectMapper.readValue(data, CommentMessage.class);
                break;
            case 51:
                msg = mObjectMapper.readValue(data, WatcherCountMessage.class);
                break;
            case 52:
                msg = mObjectMapper.readValue(data, ImageRecoveryMessage.class);
                break;
            case 53:
            case 92:
                msg = mObjectMapper.readValue(data, CountDownMessage.class);
                break;
            case 55:
                msg = mObjectMapper.readValue(data, CountDownMessage.class);
                break;
            case 57:
                msg = mObjectMapper.readValue(data, RunForSheriffVoteMessage.class);
                break;
            case 59:
                msg = mObjectMapper.readValue(data, RunForSheriffVoteResultMessage.class);
                break;
            case 60:
                msg = mObjectMapper.readValue(data, OntimeToRunForSheriffMessage.class);
                break;
            case 61:
                msg = mObjectMapper.readValue(data, CountDownMessage.class);
                break;
            case 62:
                msg = mObjectMapper.readValue(data, CountDownMessage.class);
                break;
            case 63:
                msg = mObjectMapper.readValue(data, VoteMessage.class);
                break;
            case 65:
                msg = mObjectMapper.readValue(data, DayMessage.class);
                break;
            case 66:
                msg = mObjectMapper.readValue(data, DayDeadMessage.class);
                break;
            case 67:
                msg = mObjectMapper.readValue(data, RunForSheriffResultMessage.class);
                break;
            case 70:
                msg = mObjectMapper.readValue(data, SheriffDecideSpeakingOrderMessage.class);
                break;
            case 72:
                msg = mObjectMapper.readValue(data, Message.class);
                break;
            case 74:
                msg = mObjectMapper.readValue(data, ReviewSingleMessage.class);
                break;
            case 75:
                msg = mObjectMapper.readValue(data, ReviewMultiMessage.class);
                break;
            case 76:
                msg = mObjectMapper.readValue(data, ShowRoleMessage.class);
                break;
            case 77:
                msg = mObjectMapper.readValue(data, DeadMessage.class);
                break;
            case 78:
                msg = mObjectMapper.readValue(data, GunKillMessage.class);
                break;
            case 79:
                msg = mObjectMapper.readValue(data, CupsMessage.class);
                break;
            case 82:
                msg = mObjectMapper.readValue(data, DoctorSaveMultiMessage.class);
                break;
            case 84:
                msg = mObjectMapper.readValue(data, BlackMarketeerVoteMessage.class);
                break;
            case 86:
            case 87:
                msg = mObjectMapper.readValue(data, BlackMarketeerGiftMessage.class);
                break;
            case 88:
            case 89:
            case 90:
                msg = mObjectMapper.readValue(data, BlackMarketeerSkillMessage.class);
                break;
            case 91:
                msg = mObjectMapper.readValue(data, ReviewNewMessage.class);
                break;
            case 94:
                msg = mObjectMapper.readValue(data, OfflinePunishMessage.class);
                break;
            case 95:
                msg = mObjectMapper.readValue(data, PrivateRoomInfoMessage.class);
                break;
            case 96:
                msg = mObjectMapper.readValue(data, PrivateRoomEnterMessage.class);
                break;
            case 97:
                msg = mObjectMapper.readValue(data, PrivateRoomLeaveMessage.class);
                break;
            case 99:
            case 101:
                msg = mObjectMapper.readValue(data, PrivateRoomPrepareMessage.class);
                break;
            case 104:
                msg = mObjectMapper.readValue(data, PrivateRoomVersionMessage.class);
                break;
            case 106:
                msg = mObjectMapper.readValue(data, CommentMsg.class);
                break;
            case 107:
                msg = mObjectMapper.readValue(data, ErrorMessage.class);
                break;
            case 108:
                msg = mObjectMapper.readValue(data, RunForSheriffResultMessage.class);
                break;
            case 109:
                msg = mObjectMapper.readValue(data, CountDownMessage.class);
                break;
            case 111:
                msg = mObjectMapper.readValue(data, MoreTimeMessage.class);
                break;
            case 113:
                msg = mObjectMapper.readValue(data, PropsMessage.class);
                break;
            case 115:
                msg = mObjectMapper.readValue(data, GiftMessage.class);
                break;
            case 116:
                msg = mObjectMapper.readValue(data, BalanceMessage.class);
                break;
            case 119:
                msg = mObjectMapper.readValue(data, RobRoleMessage.class);
                break;
            // Type 120 returns the first-pass BaseMessage unchanged, with no second read.
            case 120:
                break;
            case 121:
                msg = mObjectMapper.readValue(data, RobRoleOntimeMessage.class);
                break;
            case 122:
                msg = mObjectMapper.readValue(data, CountDownMessage.class);
                break;
            // Re-reads type 123 into BaseMessage, giving the same class as the first pass.
            case 123:
                msg = mObjectMapper.readValue(data, BaseMessage.class);
                break;
            case 125:
                msg = mObjectMapper.readValue(data, CommentMsg.class);
                break;
            case 128:
                msg = mObjectMapper.readValue(data, RobberChooseRoleMessage.class);
                break;
            case 129:
                msg = mObjectMapper.readValue(data, CountDownMessage.class);
                break;
            case 131:
                msg = mObjectMapper.readValue(data, RobRoleOntimeMessage.class);
                break;
            case 132:
                msg = mObjectMapper.readValue(data, CountDownMessage.class);
                break;
            case 134:
                msg = mObjectMapper.readValue(data, CupidChooseLoverResultMessage.class);
                break;
            case 135:
                msg = mObjectMapper.readValue(data, WolfPlayerMessage.class);
                break;
            case 136:
                msg = mObjectMapper.readValue(data, NoticeContentAndBackground.class);
                break;
            case 137:
                msg = mObjectMapper.readValue(data, ShowLoverAndRobber.class);
                break;
            case 999:
                msg = mObjectMapper.readValue(data, ErrorMessage.class);
                break;
            // Unhandled types are logged and returned as null. For example, a frame with type 3
            // yields null.
            default:
                Logger.d("websocket", "unprased message type " + msg.type);
                msg = null;
                break;
        }
        return msg;
    }

    @Override
    protected Object createHeartBeatMessage() {
        this.mPingDelta.renew();
        return HeartBeatMsg.create();
    }

    public int getRoomId() {
        return mRoomId;
    }

    /**
     * True once the last heartbeat round trip exceeds 1000 in RefreshTimer's units. Before any
     * reply the stored value is 0, so this returns false.
     */
    public boolean isNetworkNotWellByPing() {
        return this.mPingValue > 1000;
    }
}
