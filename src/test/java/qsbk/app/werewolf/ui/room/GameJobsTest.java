package qsbk.app.werewolf.ui.room;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog2.RoleConfirmDialog;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.utils.LogicalSocketClient;
import qsbk.app.werewolf.utils.WerewolfSocketClient;
import stubs.server.GameServer;
import stubs.server.Room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-game jobs (F41-F46) against the stand-in's room socket: the waiting room, the role card,
 * night actions, the sheriff election, the day and the in-room extras. Games run fast
 * (GameServer.millisPerSecond); Room's hooks pick the human's role and steer the bots.
 */
public class GameJobsTest extends AppTestBase {
    private static int launches;
    private WUser me;
    private RoomActivity activity;

    @Before
    public void setUp() {
        me = signIn("13900150001");
        grantCameraAndMicrophone();
        GameServer.millisPerSecond = 50;
        GameServer.phaseSeconds = 100;
    }

    @After
    public void tearDown() {
        if (activity != null) activity.close();
        WerewolfSocketClient.getInstance().disconnect();
        LogicalSocketClient.getInstance().disconnect();
        Room.humanRole = null;
        Room.bots = null;
        Room.readyCheck = false;
        GameServer.millisPerSecond = 1000;
        GameServer.phaseSeconds = 5;
    }

    @Test
    public void waitingRoomFillsTheSeatsReadiesAndStartsTheGame() {
        Room.readyCheck = true;
        Room server = open("N", null);
        RoomActivity room = launch("N", server.id, 0);
        assertTrue(room.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MatchFragment);
        TextView ready = room.findViewById(R.id.match_btn), progress = room.findViewById(R.id.match_progress);
        waitFor("the seats and the ready check", () -> ready.isShown() && "已准备 8/9".equals(progress.getText().toString()));
        assertEquals("准备开始", ready.getText().toString());
        ready.performClick();
        waitFor("my ready", () -> "游戏即将开始".equals(ready.getText().toString()));
        assertEquals(36, last(36).path("t").asInt());
        RoomFragment game = waitForGame(room);
        assertEquals(server.seatOf(me.id).no, game.mPlayerMe.number);
        for (int i = 1; i <= 9; i++) assertEquals(server.seat(i).user.name, game.getPlayersMap().get(i).getUserName());
    }

    @Test
    public void roleCardShowsTheSkillAndWolvesSeeEachOther() {
        System.out.println("T start " + System.currentTimeMillis());
        Room server = open("N", "W");
        RoomFragment game = waitForGame(launch("N", server.id, server.size));
        System.out.println("T game " + System.currentTimeMillis());
        waitFor("the role card", () -> { System.out.println("LATEST " + System.currentTimeMillis() + " " + ShadowDialog.getLatestDialog()); return ShadowDialog.getLatestDialog() instanceof RoleConfirmDialog;});
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals("狼人", text(card, R.id.role_title));
        assertEquals("狼人阵营", text(card, R.id.role_group));
        waitFor("the skill from the server", () -> "每晚与同伴一起袭击一名玩家".equals(text(card, R.id.role_skill)));
        waitFor("the other wolves", () -> {
            for (int i = 1; i <= 9; i++) {
                boolean wolf = "W".equals(server.seat(i).role);
                if (wolf != "W".equals(game.getPlayersMap().get(i).role)) return false;
            }
            return true;
        });
    }

    // ---------------------------------------------------------------- helpers

    /** Opens a room for me alone (bots fill the rest) with my role dealt. */
    private Room open(String area, String role) {
        Room.humanRole = role;
        return Room.open(area, Collections.singletonList(GameServer.userById(me.id)));
    }

    /** Starts the room screen as the lobby does, from another screen. */
    private RoomActivity launch(String area, int roomId, int playerCount) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowSystemClock.simulateDeepSleep(Duration.ofDays(++launches)); // past the double-click guard
        assertTrue(RoomActivity.launch(host, area, "", roomId, playerCount));
        activity = nextActivity(RoomActivity.class);
        System.out.println("T launched " + System.currentTimeMillis());
        return activity;
    }

    private static RoomFragment waitForGame(RoomActivity room) {
        waitFor("the game screen", () -> room.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RoomFragment
                && ((RoomFragment) room.getSupportFragmentManager().findFragmentById(R.id.container)).mPlayerMe != null);
        return (RoomFragment) room.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The last message of that type the server got from a client. */
    private static JsonNode last(int type) {
        JsonNode found = null;
        for (JsonNode m : GameServer.roomMessages()) if (m.path("t").asInt() == type) found = m;
        return found;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
