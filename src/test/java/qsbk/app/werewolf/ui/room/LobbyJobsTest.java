/*
 * Drives the lobby, RoomIndexActivity, under Robolectric against GameServer. Each test signs in a
 * player, opens the lobby through RoomIndexActivity.launch and works its views, while Peer objects
 * act as the other players over raw OkHttp web sockets. Assertions read the screen, toasts and
 * dialogs, the messages GameServer recorded per user (sent), and the RoomActivity intent the lobby
 * starts. setUp caches the game config before each test. tearDown closes the lobby, the match
 * socket and every peer, and restores GameServer's timing, which several tests shorten. until
 * advances the main looper's clock while polling, so lobby timers and delayed posts can fire.
 */
package qsbk.app.werewolf.ui.room;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.ConfigResponse;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.GameConfigCache;
import qsbk.app.werewolf.utils.LogicalSocketClient;
import qsbk.app.werewolf.utils.ServerUrls;
import stubs.server.GameServer;
import stubs.server.Match;
import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lobby: RoomIndexActivity and its helpers on the stand-in's match socket.
 * Other players of a team are plain sockets the test speaks for.
 */
public class LobbyJobsTest extends AppTestBase {
    /**
     * One client shared by every peer's socket.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * Static counter for phone(), so each call in a run yields a different number.
     */
    private static int nextPhone = 1;
    private final List<Peer> peers = new ArrayList<>();
    private RoomIndexActivity lobby;
    /**
     * Read from GameServer when the instance is built; JUnit builds one per test, so these hold
     * the timing from before the test, which tearDown writes back.
     */
    private final int phase = GameServer.phaseSeconds;
    private final long millis = GameServer.millisPerSecond;

    /** Another player on the match socket. */
    private static final class Peer extends WebSocketListener {
        final WUser user;
        /**
         * Copy-on-write because OkHttp adds from its own thread while the test thread iterates in
         * got(int).
         */
        final List<JSONObject> got = new CopyOnWriteArrayList<>();
        final WebSocket ws;

        /**
         * signIn also makes AccountManager's token this peer's, which the URL then carries; tests
         * therefore create peers before signing in their own player, whose sign-in is the one the
         * app keeps.
         */
        Peer() {
            user = signIn(phone());
            ws = HTTP.newWebSocket(new Request.Builder().url(ServerUrls.BASE_ACCESS_URL + "?user_id=" + user.id
                    + "&token=" + AccountManager.getInstance().getToken()).build(), this);
            // Blocks until a type 1006 frame arrives, so callers can send as soon as the
            // constructor returns.
            waitFor("the peer's socket", () -> got(1006));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                // Every text frame is parsed as JSON and kept in arrival order.
                got.add(new JSONObject(text));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /**
         * True if any frame so far had "t" equal to type; a frame without "t" reads as 0 and
         * matches only type 0.
         */
        boolean got(int type) {
            for (JSONObject m : got) if (m.optInt("t") == type) return true;
            return false;
        }

        void send(String json) {
            ws.send(json);
        }
    }

    @Before
    public void setUp() {
        grantCameraAndMicrophone();
        PreferenceUtils.instance().putBoolean("guide_game", true);
        // the double-click guard of RoomActivity.launch keeps a time from earlier test classes
        JsonUtils.isFastDoubleClick();
        // A one-element array lets the anonymous observer set the flag that the waitFor lambda
        // reads.
        final boolean[] done = {false};
        ApiManager.getInstance().getConfigLoader().getGameConfig().subscribe(new ApiObserver() {
            @Override
            protected void onSuccess(JSONObject data) {
                GameConfigCache.getInstance().updateConfig(JsonUtils.fromJson(data.toString(), ConfigResponse.class));
                done[0] = true;
            }
        });
        // Blocks so that GameConfigCache is filled before any test opens the lobby.
        waitFor("the game config", () -> done[0]);
    }

    @After
    public void tearDown() {
        // Skipped when a test already finished the lobby, as the leave and kick tests do.
        if (lobby != null && !lobby.isFinishing()) lobby.finish();
        LogicalSocketClient.getInstance().disconnect();
        // Code 1000 is the normal close of the web socket protocol.
        for (Peer p : peers) p.ws.close(1000, null);
        GameServer.phaseSeconds = phase;
        GameServer.millisPerSecond = millis;
    }

    private static String phone() {
        // %04d pads the counter to four digits: nextPhone 7 gives 13914000007; past 9999 the
        // number grows to twelve digits.
        return String.format("1391400%04d", nextPhone++);
    }

    private Peer peer() {
        Peer p = new Peer();
        // Registered so tearDown closes its socket.
        peers.add(p);
        return p;
    }

    /** Opens the lobby as the app's callers do and waits for its match socket. */
    private RoomIndexActivity lobby(String state, int groupId) {
        // A plain, fully set-up Activity serves as the context launch starts from, as an app
        // screen would.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // In these tests state "" opens the plain lobby, and "group" with id 0 creates a team
        // while a positive id joins that team.
        RoomIndexActivity.launch(host, "", state, groupId, 0, false);
        lobby = nextActivity(RoomIndexActivity.class);
        // Also stops on finishing, so tests where the server refuses the lobby do not wait for a
        // connection that never comes.
        waitFor("the match socket", () -> LogicalSocketClient.getInstance().isConnected() || lobby.isFinishing());
        return lobby;
    }

    /** Like waitFor, with the main looper's clock running (timers, delayed posts). */
    private static void until(String what, Callable<Boolean> condition) {
        waitFor(what, () -> {
            // Each poll advances the main looper by 100 ms of virtual time before checking, so a
            // one-second countdown takes about ten polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    private static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        // False both when the view is absent and when it or an ancestor is hidden.
        return v != null && v.isShown();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The row of a list (area list of page 0 or 1, friend list, team grid). */
    private static View row(RecyclerView list, int position) {
        // Waits for layout; position counts attached children, so it matches the adapter position
        // only while the list is unscrolled.
        until("row " + position, () -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private RecyclerView areas(int page) {
        // The fragment is found by a tag built from the pager id and page index; the page must
        // already be attached, or findFragmentByTag returns null.
        return lobby.getSupportFragmentManager().findFragmentByTag("android:switcher_area:" + R.id.area_view_pager + ":" + page)
                .getView().findViewById(R.id.recyclerview);
    }

    /** Signs in a new player who joins the team a peer made; the peer is the captain. */
    private Peer joinAPeersTeam() throws Exception {
        Peer master = peer();
        // The master asks for a team in area "N"; the newest frame's "r" is then taken as the team
        // id once a type 1015 reply has arrived.
        master.send("{\"t\":1012,\"g\":\"N\"}");
        waitFor("the peer's team", () -> master.got(1015));
        int team = master.got.get(master.got.size() - 1).getInt("r");
        // This sign-in switches the app to a second player, who then joins the master's team
        // through the lobby.
        signIn(phone());
        lobby("group", team);
        until("joining", () -> members() == 2);
        return master;
    }

    private int members() {
        RecyclerView grid = lobby.findViewById(R.id.group_players);
        int n = 0;
        // Counts attached cells whose number view is shown; cells with it hidden are not counted
        // as members.
        for (int i = 0; i < grid.getChildCount(); i++) if (grid.getChildAt(i).findViewById(R.id.number).isShown()) n++;
        return n;
    }

    /** The messages of one type the server got from user uid (or from anyone, for types without "i"). */
    private static List<JsonNode> sent(long uid, int type) {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode m : GameServer.matchMessages()) {
            // Messages without "i" match any uid, so for such types the list can hold other users'
            // messages too.
            if (m.path("t").asInt() == type && (m.path("i").asLong() == uid || !m.has("i"))) found.add(m);
        }
        return found;
    }

    /** The RoomActivity the lobby started (not run here). */
    private static Intent roomStarted() {
        final Intent[] room = new Intent[1];
        until("RoomActivity to be started", () -> {
            // Drains started intents, discarding those for other screens, until one targets
            // RoomActivity; the intent is only inspected, never launched.
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && RoomActivity.class.getName().equals(i.getComponent().getClassName())) room[0] = i;
            return room[0] != null;
        });
        return room[0];
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void quickMatchAloneEntersTheRoom() {
        WUser me = signIn(phone());
        lobby("", 0);
        // Row 0 of page 0 starts a quick match in area "N", as the type 1002 check below confirms.
        row(areas(0), 0).performClick();
        until("the search view", () -> shown(lobby, R.id.match_layout) && screenText(lobby).contains("预计等待"));
        assertTrue(screenText(lobby).contains("9人标准局"));
        JsonNode start = sent(me.id, 1002).get(0);
        assertEquals("N", start.path("g").asText());
        // The start message carries a "p" array of three entries.
        assertEquals(3, start.path("p").size());
        until("the match and its progress", () -> shown(lobby, R.id.match_success) && screenText(lobby).contains("找到1位玩家，其余座位由机器人补齐"));
        assertTrue(screenText(lobby), screenText(lobby).contains("秒后开始游戏"));
        // Accepting the match must start RoomActivity for a nine-player GameServer room in area
        // "N" with this player seated.
        click(lobby, R.id.match_success_btn);
        Intent room = roomStarted();
        assertEquals(9, room.getIntExtra("playerCount", 0));
        assertEquals("N", GameServer.room(room.getIntExtra("roomId", 0)).area);
        assertTrue(GameServer.room(room.getIntExtra("roomId", 0)).seatOf(me.id) != null);
    }

    @Test
    public void cancelledMatchFindsNoRoom() throws Exception {
        GameServer.millisPerSecond = 3000; // the queue matches a "second" after the start: time to cancel first
        WUser me = signIn(phone());
        lobby("", 0);
        row(areas(0), 1).performClick();
        until("the search view", () -> shown(lobby, R.id.match_layout));
        click(lobby, R.id.search_cancel_btn);
        assertTrue(shown(lobby, R.id.area_layout));
        waitFor("the cancel", () -> sent(me.id, 1003).size() == 1);
        // A real sleep, since the server's queue keeps real time: 3000 + 200 ms passes the moment
        // a match would have been made.
        Thread.sleep(GameServer.millisPerSecond + 200);
        // A condition that is always true just idles the looper once, delivering any late match
        // frame before the check.
        until("the lobby to settle", () -> true);
        assertNull(lobby.findViewById(R.id.match_success));
    }

    @Test
    public void missedReadyBarsMatchingUntilItsCountEnds() {
        // Shortened timing lets the server's phases and the ban countdown run out quickly;
        // tearDown restores both values.
        GameServer.phaseSeconds = 1;
        GameServer.millisPerSecond = 100;
        WUser me = signIn(phone());
        lobby("", 0);
        row(areas(0), 0).performClick();
        until("the ban", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog ban = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ban.findViewById(R.id.content)).getText().toString().contains("没有准备"));
        assertTrue(shown(lobby, R.id.area_layout));
        until("the ban's count", () -> "00:00".contentEquals(((TextView) ban.findViewById(R.id.ticker)).getText()));
        // One more virtual second after the count reaches 00:00 shows the dialog does not close by
        // itself; only its button dismisses it and retries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ban.isShowing());
        ban.findViewById(R.id.btn).performClick();
        // Two start messages: the first attempt and the retry after the ban.
        waitFor("matching again", () -> sent(me.id, 1002).size() == 2);
    }

    @Test
    public void serverRebootReconnectsAfterTheDelayItNames() throws Exception {
        WUser me = signIn(phone());
        lobby("", 0);
        // Server-side record of the player; online turns 0 when the socket drops and 1 after
        // reconnect.
        State.User user = GameServer.userById(me.id);
        // the server may close the socket as going away or as a normal close
        for (int code : new int[]{1001, 1000}) {
            Match.reboot(2, code);
            waitFor("the drop", () -> user.online == 0);
            // After 1.5 s of looper time and 300 ms of real time the player must still be offline,
            // so the reconnect is not immediate.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            Thread.sleep(300);
            assertEquals(0, user.online);
            // Then the lobby must reconnect by itself, for both close codes, without finishing.
            until("the reconnect after " + code, () -> user.online == 1);
            assertFalse(lobby.isFinishing());
        }
    }

    @Test
    public void teamCreateInviteHornAreaKickLeave() throws Exception {
        Peer b = peer();
        WUser me = signIn(phone());
        // Makes the two players follow each other in server state, so the friend list below shows
        // exactly one friend.
        State.User a = GameServer.userById(me.id), u = GameServer.userById(b.user.id);
        a.follows.add(u.id);
        a.followers.add(u.id);
        u.follows.add(a.id);
        u.followers.add(a.id);
        lobby("group", 0);
        // lobby("group", 0) creates a team; the server assigns its id, which the screen must show.
        until("the team", () -> lobby.getGroupId() > 0 && members() == 1);
        int team = lobby.getGroupId();
        assertTrue(screenText(lobby).contains("队伍号：" + team));
        // The peer joins by sending type 1014 with the team id in "h".
        b.send("{\"t\":1014,\"h\":" + team + "}");
        until("the peer in the team", () -> members() == 2);

        // The grid cell at position 2 opens the friend list; confirming sends the invite the
        // server must store.
        row(lobby.findViewById(R.id.group_players), 2).performClick();
        until("the friend list", () -> "1".contentEquals(((TextView) lobby.findViewById(R.id.friend_select_number)).getText()));
        click(lobby, R.id.friend_confirm_btn);
        until("the invite", () -> "已发送邀请，请耐心等待玩家进房".equals(toast()));
        assertTrue(invited(me.id, b.user.id, team));
        // The first horn reaches the peer as type 1039 and starts a countdown; a second press
        // during it is refused with a toast.
        click(lobby, R.id.friend_group_horn_btn);
        until("the horn count", () -> shown(lobby, R.id.friend_tv_horn_countdown));
        waitFor("the horn at the peer", () -> b.got(1039));
        click(lobby, R.id.friend_group_horn_btn);
        assertEquals("您或队友已经发过邀请消息，需要间隔1分钟", toast());
        click(lobby, R.id.friend_close);

        // As captain, row 1 of page 0 switches the team to area "S" and notifies the peer with
        // type 1033.
        row(areas(0), 1).performClick();
        waitFor("the area change", () -> b.got(1033) && "S".equals(lobby.getArea()));

        // Row 1 is the peer; its info dialog's history button kicks it, which the peer sees as
        // type 1036.
        row(lobby.findViewById(R.id.group_players), 1).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        info.findViewById(R.id.history).performClick();
        until("the kick", () -> b.got(1036) && members() == 1);

        // Counted first, since earlier tests may have sent leave messages from other users without
        // "i".
        int left = sent(me.id, 1013).size();
        click(lobby, R.id.area_up);
        // The lobby finishes at once; the leave message reaches the server afterwards.
        assertTrue(lobby.isFinishing());
        waitFor("the leave", () -> sent(me.id, 1013).size() > left);
        // A rejoin attempt after the captain left is answered with type 1017.
        b.send("{\"t\":1014,\"h\":" + team + "}");
        waitFor("the team to be gone", () -> b.got(1017));
    }

    @Test
    public void memberReadiesUnreadiesAndIsKicked() throws Exception {
        Peer master = joinAPeersTeam();
        TextView start = lobby.findViewById(R.id.group_start);
        assertEquals("准备", start.getText().toString());
        start.performClick();
        until("ready", () -> "取消准备".contentEquals(start.getText()));
        start.performClick();
        until("not ready", () -> "准备".contentEquals(start.getText()));
        // The captain kicks by sending type 1035 with the member's id in "i".
        master.send("{\"t\":1035,\"i\":" + AccountManager.getInstance().getUserId() + "}");
        until("the kick", () -> lobby.isFinishing());
        assertEquals("你被队长踢出队伍", toast());
    }

    @Test
    public void aMemberCannotSwitchTheAreaOnEitherPage() throws Exception {
        Peer master = joinAPeersTeam();
        for (int page = 0; page < 2; page++) {
            // Reset per page so the second page's toast is not confused with the first's.
            ShadowToast.reset();
            row(areas(page), 0).performClick();
            assertEquals("只有队长可以切换游戏板子", toast());
        }
        // Neither refused click may reach the captain as an area change.
        assertFalse(master.got(1033));
    }

    @Test
    public void joiningAMissingTeamClosesTheLobby() {
        signIn(phone());
        // No team with this id exists, so the lobby must close with a toast.
        lobby("group", 99999);
        until("the refusal", () -> lobby.isFinishing());
        assertEquals("队伍不存在", toast());
    }

    @Test
    public void privateRoomStartsAfterItsCountDown() {
        List<Peer> others = new ArrayList<>();
        // Eleven peers come first because each peer() signs in; the sign-in after makes the app
        // the twelfth player.
        for (int i = 0; i < 11; i++) others.add(peer());
        signIn(phone());
        lobby("", 0);
        click(lobby, R.id.area_tab_private);
        until("the private room", () -> lobby.getGroupId() > 0 && members() == 1);
        assertEquals("C-a", lobby.getArea());
        click(lobby, R.id.group_start);
        // Starting with one member is refused; the toast names the required size.
        assertEquals("队伍人数需要12人", toast());
        for (Peer p : others) {
            p.send("{\"t\":1014,\"h\":" + lobby.getGroupId() + "}");
            // Each peer joins with type 1014 and then sends type 1018.
            p.send("{\"t\":1018}");
        }
        // Twelve members and an unselected start button mean the room can start.
        until("a full room", () -> members() == 12 && !lobby.findViewById(R.id.group_start).isSelected());
        click(lobby, R.id.group_start);
        TextView count = lobby.findViewById(R.id.tv_count_down);
        until("the start count down", () -> count.getText().length() > 0);
        // Leaving during the start countdown is refused with a toast.
        click(lobby, R.id.area_up);
        assertEquals("私房游戏即将开始，不能退出", toast());
        Intent room = roomStarted();
        assertEquals("C", room.getStringExtra("area"));
        assertEquals(12, room.getIntExtra("playerCount", 0));
        assertEquals(12, GameServer.room(room.getIntExtra("roomId", 0)).size);
    }

    /** Whether the server stored an invite from one user to another for the team. */
    private static boolean invited(long from, long to, int team) throws Exception {
        // Reads GameServer's static State.INVITES by reflection and copies the list before
        // scanning, since the server's thread may add to it meanwhile.
        java.lang.reflect.Field f = State.class.getDeclaredField("INVITES");
        f.setAccessible(true);
        for (Object o : new ArrayList<>((List<?>) f.get(null))) {
            JsonNode n = (JsonNode) o;
            // "to" is matched as a quoted id inside its JSON text, and group_id as text, so
            // numeric and string ids both match.
            if (n.path("from").asLong() == from && n.path("to").toString().contains("\"" + to + "\"")
                    && String.valueOf(team).equals(n.path("group_id").asText())) return true;
        }
        return false;
    }
}
