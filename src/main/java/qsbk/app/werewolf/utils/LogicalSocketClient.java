/*
 * Keeps one process-wide websocket client for matching and private-room traffic, filling in the
 * tag, parsing and heartbeat hooks of a base client. connect builds an access URL from the
 * logged-in user's id and token. Each incoming frame is first read as a generic message to learn
 * its numeric type, then read again from the same bytes as the concrete message class for that
 * type. Unknown types give null. startMatch and cancelMatch send requests stamped with the current
 * user id.
 */
package qsbk.app.werewolf.utils;

import java.io.IOException;
import java.util.HashMap;

import qsbk.app.core.net.UrlHelper;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.websocket.BaseWebSocketClient;
import qsbk.app.werewolf.model.BaseMessage;
import qsbk.app.werewolf.model.CountDownMessage;
import qsbk.app.werewolf.model.ErrorMessage;
import qsbk.app.werewolf.model.ForbiddenMessage;
import qsbk.app.werewolf.model.HeartBeatMsg;
import qsbk.app.werewolf.model.MatchMessage;
import qsbk.app.werewolf.model.MatchNotifyMessage;
import qsbk.app.werewolf.model.MatchProgressMessage;
import qsbk.app.werewolf.model.MatchResultMessage;
import qsbk.app.werewolf.model.PrivateRoomAreaChangeMessage;
import qsbk.app.werewolf.model.PrivateRoomCreateSuccess;
import qsbk.app.werewolf.model.PrivateRoomInfoMessage;
import qsbk.app.werewolf.model.PrivateRoomLeaveMessage;
import qsbk.app.werewolf.model.PrivateRoomPrepareMessage;
import qsbk.app.werewolf.model.ServerRebootMessage;
import qsbk.app.werewolf.model.StreamMessage;

public class LogicalSocketClient extends BaseWebSocketClient {
    /**
     * Created lazily by the synchronized getInstance; the private constructor prevents any other
     * instance.
     */
    private static LogicalSocketClient mInstance;

    private LogicalSocketClient() {
    }

    @Override
    protected String getTag() {
        return "logical";
    }

    public static synchronized LogicalSocketClient getInstance() {
        if (mInstance == null) mInstance = new LogicalSocketClient();
        return mInstance;
    }

    public void connect() {
        // When no one is logged in, no connection is attempted and nothing is reported.
        if (AccountManager.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", String.valueOf(AccountManager.getInstance().getUserId()));
            params.put("token", AccountManager.getInstance().getToken());
            // The user id and token are added as parameters to the base access URL, and the result
            // is passed to the inherited connect.
            String url = UrlHelper.convertParams(ServerUrls.BASE_ACCESS_URL, params, 0, "match,wolf!");
            connect(url);
        }
    }

    @Override
    protected Object parseMessage(byte[] data) throws IOException {
        // The first pass only provides the type field; the same bytes are parsed again below so
        // that the subclass's extra fields get filled.
        BaseMessage message = mObjectMapper.readValue(data, BaseMessage.class);
        switch (message.type) {
            case 1004:
                message = mObjectMapper.readValue(data, MatchResultMessage.class);
                break;
            case 1005:
                message = mObjectMapper.readValue(data, MatchResultMessage.class);
                break;
            case 1006:
                message = mObjectMapper.readValue(data, StreamMessage.class);
                // Parsing also hands the stream URL to PingUtils before the message is returned.
                PingUtils.getInstance().setPrePingUrl(((StreamMessage) message).url);
                break;
            case 1007:
                // Type 1007 keeps the generic BaseMessage from the first pass.
                break;
            case 1009:
                message = mObjectMapper.readValue(data, MatchProgressMessage.class);
                break;
            case 1010:
                message = mObjectMapper.readValue(data, ServerRebootMessage.class);
                break;
            case 1011:
                message = mObjectMapper.readValue(data, ForbiddenMessage.class);
                break;
            case 1015:
                message = mObjectMapper.readValue(data, PrivateRoomInfoMessage.class);
                break;
            case 1016:
                message = mObjectMapper.readValue(data, PrivateRoomLeaveMessage.class);
                break;
            case 1017:
                message = mObjectMapper.readValue(data, ErrorMessage.class);
                break;
            // Some classes serve several types, so 1020 and 1027 both become
            // PrivateRoomPrepareMessage, and 1024 and 1025 become PrivateRoomInfoMessage.
            case 1020:
            case 1027:
                message = mObjectMapper.readValue(data, PrivateRoomPrepareMessage.class);
                break;
            case 1022:
                message = mObjectMapper.readValue(data, MatchNotifyMessage.class);
                break;
            case 1024:
            case 1025:
                message = mObjectMapper.readValue(data, PrivateRoomInfoMessage.class);
                break;
            case 1028:
                message = mObjectMapper.readValue(data, CountDownMessage.class);
                break;
            case 1030:
                message = mObjectMapper.readValue(data, PrivateRoomCreateSuccess.class);
                break;
            case 1033:
                message = mObjectMapper.readValue(data, PrivateRoomAreaChangeMessage.class);
                break;
            case 1036:
                message = mObjectMapper.readValue(data, PrivateRoomLeaveMessage.class);
                break;
            case 1037:
                message = mObjectMapper.readValue(data, CountDownMessage.class);
                break;
            case 1039:
                message = mObjectMapper.readValue(data, CountDownMessage.class);
                break;
            case 1040:
                message = mObjectMapper.readValue(data, CountDownMessage.class);
                break;
            default:
                // Unrecognised types are logged and null is returned instead of a message object.
                Logger.d("websocket", "unprased message type " + message.type);
                message = null;
                break;
        }
        return message;
    }

    @Override
    protected Object createHeartBeatMessage() {
        // The heartbeat payload comes from HeartBeatMsg's logical variant, which matches this
        // client's "logical" tag.
        return HeartBeatMsg.createLogical();
    }

    public void startMatch(String match_type, int[] channels) {
        // The match type and channel list are passed unchanged into the start request.
        sendMessage(MatchMessage.createStartMatch(AccountManager.getInstance().getUserId(), match_type, channels));
    }

    public void cancelMatch() {
        sendMessage(MatchMessage.createCancelMatch(AccountManager.getInstance().getUserId()));
    }
}
