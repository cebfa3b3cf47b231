/*
 * Stand-in game server (test source root): the socket protocol in one place. Type numbers of the
 * messages the client sends whose number no first-commit code fixes, matched with the model classes
 * (HeartBeatMsg, SpeakDoneMsg, CommentMsg, ...), plus the JSON helpers every part of the stand-in uses.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import okhttp3.WebSocket;

final class Proto {
    // room socket, client -> server (HeartBeatMsg.create, SpeakDoneMsg, GameLeaveMessage, CommentMsg,
    // SheriffDecideSpeakingOrderSetMessage, BlackMarketeerVoteMessage2)
    static final int HEARTBEAT = 3, SPEAK_DONE = 15, GAME_LEAVE = 49, COMMENT = 106, SPEAK_ORDER = 71, BM_VOTE = 85;
    // match socket, client -> server (HeartBeatMsg.createLogical, MatchMessage start/cancel,
    // CreateGroupMatchMessage, PrivateRoomJoinMessage, GroupMatchMessage, MatchPrepareMessage)
    static final int HEARTBEAT_LOGICAL = 1001, MATCH_START = 1002, MATCH_CANCEL = 1003, GROUP_CREATE = 1012,
            GROUP_JOIN = 1014, GROUP_MATCH = 1021, MATCH_PREPARE = 1026;
    /** The heartbeat answer on the room socket. */
    static final int HEARTBEAT_ACK = 4;

    static final ObjectMapper JSON = new ObjectMapper();

    private Proto() {
    }

    /** An object from key/value pairs; values may be numbers, strings, lists, maps or nodes. */
    static ObjectNode obj(Object... kv) {
        ObjectNode o = JSON.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], JSON.valueToTree(kv[i + 1]));
        }
        return o;
    }

    /** A socket message: type under "t" (BaseMessage.type), then the pairs. */
    static ObjectNode msg(int type, Object... kv) {
        ObjectNode o = JSON.createObjectNode().put("t", type);
        o.setAll(obj(kv));
        return o;
    }

    static JsonNode parse(String text) {
        try {
            JsonNode node = JSON.readTree(text);
            return node != null && node.isObject() ? node : null;
        } catch (Exception e) {
            return null;
        }
    }

    static String text(JsonNode node) {
        try {
            return JSON.writeValueAsString(node);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(WebSocket ws, JsonNode node) {
        if (ws != null) ws.send(text(node));
    }
}
