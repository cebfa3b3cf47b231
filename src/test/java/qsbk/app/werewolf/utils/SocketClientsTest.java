/*
 * Checks both socket clients: which model class parseMessage builds for each message type, that
 * the room client's ping follows the gap between a heartbeat and its answer, and that heartbeats
 * reach the server. The two tables list "type Class" pairs, where "-" means the client returns
 * null. The heartbeat test connects the match socket, creates and starts a private room through
 * it, then opens the room socket to that room. closeSockets runs before and after each test so no
 * client carries a listener or connection between tests.
 */
package qsbk.app.werewolf.utils;

import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import qsbk.app.core.utils.websocket.WebSocketHandler;
import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.model.BaseMessage;
import qsbk.app.werewolf.model.CreateGroupMatchMessage;
import qsbk.app.werewolf.model.Message;
import qsbk.app.werewolf.model.PrivateRoomAreaChangeMessage;
import qsbk.app.werewolf.model.PrivateRoomCreateSuccess;
import qsbk.app.werewolf.model.PrivateRoomInfoMessage;
import stubs.server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What each socket client makes of every message type it handles, and the heartbeats. */
public class SocketClientsTest extends AppTestBase {
    /**
     * Comma-separated "type ClassName" entries; several types share a class, and "-" entries (3
     * and 1004 here) must parse to null.
     */
    private static final String ROOM_TYPES = "1 EnterMessage,2 ExitMessage,4 BaseMessage,5 AssignRoleMessage,6 NightMessage,"
            + "7 DayMessage,14 SpeakingMessage,24 SpeakingMessage,16 SeerCheckResultMessage,17 DoctorSaveMessage,"
            + "93 DoctorSaveMessage,18 CountDownMessage,19 VoteMessage,20 CountDownMessage,21 CountDownMessage,"
            + "22 CountDownMessage,29 CountDownMessage,69 CountDownMessage,80 CountDownMessage,81 CountDownMessage,"
            + "83 CountDownMessage,23 VoteMessage,25 DayVoteMessage,27 VoteResultMessage,28 GameOverMessage,"
            + "30 GameStartMessage,32 CountDownMessage,34 Message,35 CountDownMessage,37 VoteMessage,38 StreamAddressMessage,"
            + "42 MyDeathMessage,45 Message,46 Message,47 Message,50 CommentMessage,51 WatcherCountMessage,"
            + "52 ImageRecoveryMessage,53 CountDownMessage,92 CountDownMessage,55 CountDownMessage,57 RunForSheriffVoteMessage,"
            + "59 RunForSheriffVoteResultMessage,60 OntimeToRunForSheriffMessage,61 CountDownMessage,62 CountDownMessage,"
            + "63 VoteMessage,65 DayMessage,66 DayDeadMessage,67 RunForSheriffResultMessage,70 SheriffDecideSpeakingOrderMessage,"
            + "72 Message,74 ReviewSingleMessage,75 ReviewMultiMessage,76 ShowRoleMessage,77 DeadMessage,78 GunKillMessage,"
            + "79 CupsMessage,82 DoctorSaveMultiMessage,84 BlackMarketeerVoteMessage,86 BlackMarketeerGiftMessage,"
            + "87 BlackMarketeerGiftMessage,88 BlackMarketeerSkillMessage,89 BlackMarketeerSkillMessage,"
            + "90 BlackMarketeerSkillMessage,91 ReviewNewMessage,94 OfflinePunishMessage,95 PrivateRoomInfoMessage,"
            + "96 PrivateRoomEnterMessage,97 PrivateRoomLeaveMessage,99 PrivateRoomPrepareMessage,101 PrivateRoomPrepareMessage,"
            + "104 PrivateRoomVersionMessage,106 CommentMsg,107 ErrorMessage,108 RunForSheriffResultMessage,109 CountDownMessage,"
            + "111 MoreTimeMessage,113 PropsMessage,115 GiftMessage,116 BalanceMessage,119 RobRoleMessage,120 BaseMessage,"
            + "121 RobRoleOntimeMessage,122 CountDownMessage,123 BaseMessage,125 CommentMsg,128 RobberChooseRoleMessage,"
            + "129 CountDownMessage,131 RobRoleOntimeMessage,132 CountDownMessage,134 CupidChooseLoverResultMessage,"
            + "135 WolfPlayerMessage,136 NoticeContentAndBackground,137 ShowLoverAndRobber,999 ErrorMessage,3 -,1004 -";
    /**
     * Same format for the match client; 4 and 1001 must parse to null.
     */
    private static final String MATCH_TYPES = "1004 MatchResultMessage,1005 MatchResultMessage,1006 StreamMessage,1007 BaseMessage,"
            + "1009 MatchProgressMessage,1010 ServerRebootMessage,1011 ForbiddenMessage,1015 PrivateRoomInfoMessage,"
            + "1016 PrivateRoomLeaveMessage,1017 ErrorMessage,1020 PrivateRoomPrepareMessage,1027 PrivateRoomPrepareMessage,"
            + "1022 MatchNotifyMessage,1024 PrivateRoomInfoMessage,1025 PrivateRoomInfoMessage,1028 CountDownMessage,"
            + "1030 PrivateRoomCreateSuccess,1033 PrivateRoomAreaChangeMessage,1036 PrivateRoomLeaveMessage,"
            + "1037 CountDownMessage,1039 CountDownMessage,1040 CountDownMessage,4 -,1001 -";

    /**
     * Matches parseMessage(byte[]), so both clients' method references fit check.
     */
    private interface Parser {
        Object parse(byte[] data) throws Exception;
    }

    @Before
    @After
    public void closeSockets() {
        // Set to 1000 rather than saved and restored, since the heartbeat test shortens it.
        GameServer.millisPerSecond = 1000;
        // Listeners are detached before the sockets close.
        WerewolfSocketClient.getInstance().detach();
        LogicalSocketClient.getInstance().detach();
        WerewolfSocketClient.getInstance().disconnect();
        LogicalSocketClient.getInstance().disconnect();
    }

    @Test
    public void eachHandledTypeBecomesItsClassAndOthersAreDropped() throws Exception {
        check(WerewolfSocketClient.getInstance()::parseMessage, ROOM_TYPES);
        check(LogicalSocketClient.getInstance()::parseMessage, MATCH_TYPES);
    }

    private static void check(Parser parser, String table) throws Exception {
        for (String entry : table.split(",")) {
            // Entries split on a single space; class names hold none.
            String[] e = entry.split(" ");
            // A frame holding only "t": {"t":16} must give SeerCheckResultMessage with type 16.
            Object message = parser.parse(("{\"t\":" + e[0] + "}").getBytes(StandardCharsets.UTF_8));
            if ("-".equals(e[1])) {
                assertNull(entry, message);
            } else {
                // The class must be in qsbk.app.werewolf.model, and its type field must equal the
                // number sent.
                assertEquals(entry, "qsbk.app.werewolf.model." + e[1], message.getClass().getName());
                assertEquals(entry, Integer.parseInt(e[0]), ((BaseMessage) message).type);
            }
        }
    }

    @Test
    public void gameOverTextNamesEachOutcome() throws Exception {
        // Each entry pairs a "w" value with the game-over text getContent must return.
        String[] outcomes = {"1 人类胜利", "0 狼人胜利", "-1 平局", "3 情侣胜利"};
        for (String outcome : outcomes) {
            String[] e = outcome.split(" ");
            byte[] frame = ("{\"t\":28,\"w\":" + e[0] + "}").getBytes(StandardCharsets.UTF_8);
            assertEquals(e[1], ((Message) WerewolfSocketClient.getInstance().parseMessage(frame)).getContent());
        }
    }

    @Test
    public void heartbeatsGoOutAndTheRoomsAnswerSetsThePing() throws Exception {
        signIn("13977000021");
        List<Object> got = new CopyOnWriteArrayList<>();
        LogicalSocketClient match = LogicalSocketClient.getInstance();
        match.setOnMessageListener(collect(got));
        match.connect();
        waitFor("the match socket", match::isConnected);
        List<JsonNode> before = GameServer.matchMessages();
        // Ten seconds of looper time fire the heartbeat timer; waitFor then polls in real time for
        // the server to record a type 1001.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("a match heartbeat", () -> arrived(before, GameServer.matchMessages(), 1001));

        // Shortens GameServer's seconds to 100 ms so the private room's game starts quickly.
        GameServer.millisPerSecond = 100;
        // Creates a private room in area "C-a" with an empty array, then starts it; the room id
        // comes from PrivateRoomCreateSuccess.
        match.sendMessage(CreateGroupMatchMessage.create("C-a", new int[0]));
        waitFor("a private room", () -> got.stream().anyMatch(m -> m instanceof PrivateRoomInfoMessage));
        match.sendMessage(PrivateRoomAreaChangeMessage.createStartMsg("C-a"));
        waitFor("its game", () -> roomOf(got) > 0);
        WerewolfSocketClient room = WerewolfSocketClient.getInstance();
        // Shares got with the match listener; roomOf reads the id from the same list.
        room.setOnMessageListener(collect(got));
        room.connect(roomOf(got));
        waitFor("the room socket", room::isConnected);
        List<JsonNode> earlier = GameServer.roomMessages();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The room client's heartbeat is type 3; the server's answer arrives as a BaseMessage of
        // type 4.
        waitFor("a room heartbeat", () -> arrived(earlier, GameServer.roomMessages(), 3));
        waitFor("its answer", () -> got.stream().anyMatch(m -> m instanceof BaseMessage && ((BaseMessage) m).type == 4));
        // From here the ping is driven by direct calls with the socket closed.
        room.disconnect();

        // the ping is the time from the last heartbeat to its answer
        room.createHeartBeatMessage();
        // 1500 ms between heartbeat and answer marks the network as poor, while 100 ms does not,
        // so the limit lies between them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        room.parseMessage("{\"t\":4}".getBytes(StandardCharsets.UTF_8));
        assertTrue(room.isNetworkNotWellByPing());
        room.createHeartBeatMessage();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        room.parseMessage("{\"t\":4}".getBytes(StandardCharsets.UTF_8));
        assertFalse(room.isNetworkNotWellByPing());
    }

    /** Whether the server got a message of the type after the last one it had before. */
    private static boolean arrived(List<JsonNode> before, List<JsonNode> now, int type) {
        // The newest message from the snapshot is the mark, compared by identity; an empty
        // snapshot scans the whole list.
        JsonNode mark = before.isEmpty() ? null : before.get(before.size() - 1);
        // Walks back from the newest message and stops at the mark, so only messages after the
        // snapshot count.
        for (int i = now.size() - 1; i >= 0 && now.get(i) != mark; i--) {
            if (now.get(i).path("t").asInt() == type) return true;
        }
        return false;
    }

    private static int roomOf(List<Object> got) {
        // First PrivateRoomCreateSuccess in arrival order; 0 while none has arrived.
        for (Object m : got) if (m instanceof PrivateRoomCreateSuccess) return ((PrivateRoomCreateSuccess) m).roomId;
        return 0;
    }

    /**
     * Messages, disconnect codes as Integers and errors all go into the one list, so callers
     * filter it by type.
     */
    private static WebSocketHandler.WebSocketListener collect(final List<Object> got) {
        return new WebSocketHandler.WebSocketListener() {
            @Override
            public void onConnect() {
            }

            @Override
            public void onReceiveMessage(Object message) {
                got.add(message);
            }

            @Override
            public void onDisconnect(int code, String reason) {
                got.add(code);
            }

            @Override
            public void onError(Exception e) {
                got.add(e);
            }
        };
    }
}
