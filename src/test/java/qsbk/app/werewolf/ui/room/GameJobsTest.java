/*
 * Drives RoomActivity against GameServer and Room. Each test deals itself a role with open(), may
 * set Room.bots to choose what the other seats answer for each message type, launches the room
 * screen from a plain host activity and plays by tapping views. Time moves only through until()
 * and advance(), which idle the main looper while the paused choreographer draws a frame every 16
 * ms of its clock. Checks read both the app's views and the messages Room received, matched on
 * their "t" and "n" fields. GameServer timing and Room's hooks are static, so setUp and tearDown
 * set and restore them; open() must come before launchGame().
 */
package qsbk.app.werewolf.ui.room;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Callable;

import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.PlayerSelectAdapter;
import qsbk.app.werewolf.dialog2.RoleConfirmDialog;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.service.FlowViewService;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.LogicalSocketClient;
import qsbk.app.werewolf.utils.MusicSettings;
import qsbk.app.werewolf.utils.WerewolfSocketClient;
import qsbk.app.werewolf.widget.MultiEventAnimateButton;
import stubs.server.GameServer;
import stubs.server.Room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-game jobs against the stand-in's room socket, through RoomActivity as the app
 * opens it: the waiting room, the role card, night actions, the sheriff election, the day and the
 * in-room extras. Games run fast (GameServer.millisPerSecond); Room's hooks deal my role and steer
 * the bots. Speeches end through the app's own stop button.
 */
@Config(qualifiers = "w360dp-h780dp")
public class GameJobsTest extends AppTestBase {
    /**
     * launches counts room-screen starts, so each start moves the clock to a later whole day.
     * players numbers the sign-in phones. current is the last room screen, printed by until() on a
     * timeout. All three are static and keep counting across the tests.
     */
    private static int launches, players;
    private static Activity current;
    private WUser me;
    private Room server;
    private int mine;
    /**
     * The room screen built by launch(); the controller drives its lifecycle in the away test.
     */
    private ActivityController<RoomActivity> controller;
    private RoomActivity activity;

    @Before
    public void setUp() {
        // each test its own player: a request that an earlier test's screen still sends keeps a valid token, and its
        // answer can't sign this one out (a sign-in ends the account's earlier token)
        me = signIn(String.valueOf(13900150000L + ++players));
        grantCameraAndMicrophone();
        // Short seconds with long phases. Tests needing other pacing override these before opening
        // a room, and tearDown restores 1000 and 5.
        GameServer.millisPerSecond = 50;
        GameServer.phaseSeconds = 100;
        ShadowChoreographer.setPaused(true); // frames come every 16 ms of the app's clock
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    @After
    public void tearDown() {
        // Only a screen still running is closed; one that already finished on its own is left
        // alone.
        if (activity != null && !activity.isFinishing()) activity.close();
        // Both socket singletons outlive the activity, so they are cut before the next test signs
        // in another player.
        WerewolfSocketClient.getInstance().disconnect();
        LogicalSocketClient.getInstance().disconnect();
        // Room's hooks are static; left set, they would deal the next test's role and steer its
        // bots.
        Room.humanRole = null;
        Room.bots = null;
        GameServer.millisPerSecond = 1000;
        GameServer.phaseSeconds = 5;
    }

    // ---------------------------------------------------------------- the waiting room

    @Test
    public void waitingRoomFillsTheSeatsReadiesAndStartsTheGame() {
        // With a player count of 0, the room screen opens on the waiting room (MatchFragment)
        // instead of the game.
        open("N", null);
        launch(0);
        assertTrue(fragment() instanceof MatchFragment);
        TextView ready = activity.findViewById(R.id.match_btn), progress = activity.findViewById(R.id.match_progress);
        // Eight of the nine seats count as ready before my tap, and my tap brings the count to
        // nine.
        until("the seats and the ready check", () -> ready.isShown() && "已准备 8/9".equals(progress.getText().toString()));
        assertEquals("准备开始", ready.getText().toString());
        tap(ready);
        until("my ready", () -> "游戏即将开始".equals(ready.getText().toString()));
        assertEquals("已准备 9/9", progress.getText().toString());
        // The ready tap must reach Room as a type 36 message before the game screen is awaited.
        sent(36, 0);
        RoomFragment game = waitForGame();
        assertEquals(mine, game.mPlayerMe.number);
        // Every seat's name on screen must match Room's seat of the same number, so both sides
        // number seats alike.
        for (int i = 1; i <= 9; i++) assertEquals(server.seat(i).user.name, game.getPlayersMap().get(i).getUserName());
    }

    @Test
    public void waitingRoomSendsAwayWhoIsNotReady() {
        // A longer phase lets the ready check run out with no tap from me; the screen then closes
        // and Room never starts.
        GameServer.phaseSeconds = 10;
        open("N", null);
        launch(0);
        until("the ready check to run out", () -> activity.isFinishing());
        assertFalse(server.started);
    }

    @Test
    public void waitingRoomWithoutARoomMatchesFirst() {
        // With room id 0 the screen matches first. The matched room is whatever
        // GameServer.lastRoom() returns once it differs from the room recorded here.
        Room before = GameServer.lastRoom();
        launch("N", 0, 0);
        TextView ready = activity.findViewById(R.id.match_btn);
        until("the match and its ready check", () -> ready.isShown() && "准备开始".equals(ready.getText().toString()));
        tap(ready);
        until("the matched room", () -> (server = GameServer.lastRoom()) != before);
        mine = server.seatOf(me.id).no;
        assertEquals(mine, waitForGame().mPlayerMe.number);
    }

    // ---------------------------------------------------------------- roles

    @Test
    public void roleCardShowsTheSkillAndWolvesSeeEachOther() {
        open("N", "W");
        RoomFragment game = launchGame();
        // A one-element array lets the lambda hand out the dialog it finds; the last
        // RoleConfirmDialog among the shown dialogs wins.
        Dialog[] card = new Dialog[1];
        until("the role card", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof RoleConfirmDialog) card[0] = d;
            return card[0] != null;
        });
        assertEquals("狼人", text(card[0], R.id.role_title));
        assertEquals("狼人阵营", text(card[0], R.id.role_group));
        // The skill text comes from the server after the card is up, so it is awaited rather than
        // read at once.
        until("the skill from the server", () -> "每晚与同伴一起袭击一名玩家".equals(text(card[0], R.id.role_skill)));
        View front = card[0].findViewById(R.id.front), back = card[0].findViewById(R.id.back);
        // The flip is over once the front is fully opaque and unrotated and the back fully
        // transparent.
        until("the card's front after the flip", () -> front.isShown() && front.getAlpha() == 1 && front.getRotationY() == 0 && back.getAlpha() == 0);
        until("the other wolves", () -> {
            for (int i = 1; i <= 9; i++) {
                // != between the two booleans is true when exactly one side has role W. The loop
                // therefore demands that the app shows W on exactly the seats Room dealt W.
                if ("W".equals(server.seat(i).role) != "W".equals(game.getPlayersMap().get(i).role)) return false;
            }
            return true;
        });
    }

    // ---------------------------------------------------------------- the night

    @Test
    public void wolvesKillTogetherTakeBackAndSelfDestruct() {
        open("N", "W");
        // The targets come from Room's dealing: the first and second other V seats and the first
        // other W seat.
        int victim = seatOf("V", 0), other = seatOf("V", 1), mate = seatOf("W", 0);
        // The bots answer type 8 with victim and types 10 and 12 with 0, and every other type with
        // null. The casts keep each branch an Integer: with a plain int next to the inner Integer
        // conditional, the whole expression would become int, and unboxing its null would throw.
        Room.bots = (t, s) -> t == 8 ? (Integer) victim : t == 10 || t == 12 ? (Integer) 0 : null;
        RoomFragment game = launchGame();
        until("the wolves' turn", () -> "猎杀".equals(action(game, victim)));
        // The mate's seat shows the pick the bots sent, so my own taps start only after theirs.
        until("my mates' picks", () -> ("杀" + victim).equals(label(game, mate, R.id.text)));
        // Tapping another seat, tapping it again and then tapping the victim sends three type-8
        // messages: the pick, 0 to take it back, and the final pick. Only the victim may die.
        tap(seat(game, other));
        sent(8, other);
        tap(seat(game, other));
        sent(8, 0);
        tap(seat(game, victim));
        sent(8, victim);
        until("the night's death", () -> game.getPlayersMap().get(victim).isDead() && server.seat(victim).dead);
        assertFalse(server.seat(other).dead);
        until("my turn", () -> speaking(game, mine));
        // The self-destruct sits in the more menu behind control_show_sign and needs the dialog's
        // confirmation.
        tap(activity.findViewById(R.id.control_show_sign));
        tapText(activity.findViewById(R.id.more_setting_recyclerview), "自曝");
        tapInDialog("确认");
        sent(68, 0);
        until("my self-destruct", () -> game.mPlayerMe.isDead() && server.seat(mine).dead);
    }

    @Test
    public void witchSavesTheVictimThenPoisonsAWolf() {
        open("N", "D");
        // other is the second other W seat, poisoned at the end. The bots kill victim at night and
        // vote out wolf by day.
        int victim = seatOf("V", 0), wolf = seatOf("W", 0), other = seatOf("W", 1);
        Room.bots = (t, s) -> t == 8 ? (Integer) victim : t == 26 ? (Integer) wolf : null;
        RoomFragment game = launchGame();
        // The save question names the victim's seat in its text, so the tap waits for exactly that
        // dialog.
        until("the save question", () -> inDialog("[" + victim + "号]昨晚被狼人杀害，是否使用解药？") != null);
        tapInDialog("救人");
        sent(10, victim);
        // My speech has to end before play reaches the day vote.
        endMySpeech(game);
        until("the day vote", () -> "投票".equals(action(game, wolf)));
        tap(seat(game, wolf));
        sent(26, wolf);
        until("the poison", () -> "毒杀".equals(action(game, other)));
        // The saved victim must still be alive on the server once the poison is offered.
        assertFalse(server.seat(victim).dead);
        tap(seat(game, other));
        sent(12, other);
        until("the poisoned wolf", () -> game.getPlayersMap().get(other).isDead() && server.seat(other).dead);
    }

    @Test
    public void witchsChoiceAmongNoCandidatesIsNobody() {
        // a 82 whose "d" is empty still opens DoctorSaveMultiDialog, whose confirm reads the choice
        PlayerSelectAdapter choice = new PlayerSelectAdapter(RuntimeEnvironment.getApplication(), new ArrayList<Integer>(), new HashMap<Integer, Player>());
        // An adapter over an empty seat list and an empty player map reports 0 as the chosen seat.
        assertEquals(0, choice.getSelectedPlayer());
    }

    @Test
    public void seerChecksASeatButNotHerself() {
        // Slower seconds and a 25-second phase keep the seer's turn open for both the refused tap
        // and the real one.
        GameServer.millisPerSecond = 200;
        GameServer.phaseSeconds = 25;
        open("N", "S");
        int wolf = seatOf("W", 0);
        RoomFragment game = launchGame();
        until("the seer's turn", () -> "查验".equals(action(game, wolf)));
        // Tapping my own seat only shows a toast; the final count proves no type-9 message named
        // my seat.
        tap(seat(game, mine));
        assertEquals("不能查验自己哦~", ShadowToast.getTextOfLatestToast());
        tap(seat(game, wolf));
        sent(9, wolf);
        until("the result", () -> inDialog("查验结果：狼人") != null);
        // The checked seat's role on screen becomes wolf_checked.
        assertEquals("wolf_checked", game.getPlayersMap().get(wolf).role);
        assertEquals(0, count(9, mine));
    }

    @Test
    public void guardProtectsTheWolvesVictim() {
        open("S", "G");
        int victim = seatOf("V", 0);
        // The bots answer 8 with the victim and 10, 12 and 56 with 0.
        Room.bots = (t, s) -> t == 8 ? (Integer) victim : t == 10 || t == 12 || t == 56 ? (Integer) 0 : null;
        RoomFragment game = launchGame();
        until("the guard's turn", () -> "守护".equals(action(game, victim)));
        tap(seat(game, victim));
        sent(54, victim);
        MultiEventAnimateButton done = activity.findViewById(R.id.btn_done);
        // While tagged cancel_run_for_sheriff, the done button refuses to run; tapping it sends 56
        // with 0, as the bots do.
        until("the call for candidates", () -> done.isShown() && done.isTag("cancel_run_for_sheriff"));
        tap(done);
        sent(56, 0);
        TextView tips = activity.findViewById(R.id.tv_tips);
        // The first day's tip marks the end of the night. After it, the guarded victim must be
        // alive in Room and on screen.
        until("the morning", () -> "第1天".equals(tips.getText().toString()));
        assertFalse(server.seat(victim).dead);
        assertFalse(game.getPlayersMap().get(victim).isDead());
    }

    @Test
    public void hunterKilledAtNightShootsAWolf() {
        open("N", "H");
        int wolf = seatOf("W", 0);
        // The bots kill my own seat on the first night.
        Room.bots = (t, s) -> t == 8 ? (Integer) mine : t == 10 || t == 12 ? (Integer) 0 : null;
        RoomFragment game = launchGame();
        // My last words must end before the shot is offered.
        endMySpeech(game);
        until("the shot", () -> "枪杀".equals(action(game, wolf)));
        tap(seat(game, wolf));
        sent(13, wolf);
        until("the shot wolf", () -> game.getPlayersMap().get(wolf).isDead() && server.seat(wolf).dead);
    }

    @Test
    public void robberTakesOneOfTheSpareCards() {
        open("C-e", "R");
        RoomFragment game = launchGame();
        // The container view only exists once the spare cards show, so it is checked for null
        // first.
        until("the spare cards", () -> activity.findViewById(R.id.robber_choose_role_container) != null
                && activity.findViewById(R.id.robber_choose_role_container).isShown());
        // The first child of the second card slot is tapped, and tap() climbs to its clickable
        // ancestor.
        tap(((ViewGroup) ((ViewGroup) activity.findViewById(R.id.robber_choose_role_container)).getChildAt(1)).getChildAt(0));
        until("my pick", () -> received(130) != null);
        String card = received(130).path("r").asText();
        until("my new role", () -> card.equals(game.mPlayerMe.roleChoosed));
        assertEquals(card, server.seat(mine).role);
    }

    @Test
    public void cupidsLoversSeeEachOtherAndDieTogether() {
        open("C-e", "C");
        int villager = seatOf("V", 0), wolf = seatOf("W", 0);
        // The bots kill the villager at night and answer 10, 12, 54 and 56 with 0.
        Room.bots = (t, s) -> t == 8 ? (Integer) villager : t == 10 || t == 12 || t == 54 || t == 56 ? (Integer) 0 : null;
        RoomFragment game = launchGame();
        until("cupid's turn", () -> "选择".equals(action(game, villager)));
        tap(seat(game, villager));
        tap(seat(game, wolf));
        // Both picked seats must be shown as lovers.
        until("the lovers", () -> game.getPlayersMap().get(villager).isLover() && game.getPlayersMap().get(wolf).isLover());
        // marked once the chosen avatars have flown back
        assertEquals(0f, activity.findViewById(R.id.first_mirror_avatar).getTranslationY(), 0f);
        // Only the villager was the bots' night target, yet the wolf paired with him must die as
        // well.
        until("the lover's death", () -> game.getPlayersMap().get(wolf).isDead() && server.seat(wolf).dead);
    }

    @Test
    public void blackMarketeerGivesACrystalBall() {
        open("C-d", "M");
        int villager = seatOf("V", 0);
        RoomFragment game = launchGame();
        until("the black market", () -> "送礼".equals(action(game, villager)));
        // The crystal ball is chosen first in the status list, and the tapped seat then receives
        // it.
        tapText(activity.findViewById(R.id.status_recycler), "水晶球");
        tap(seat(game, villager));
        sent(85, villager);
        // My type-85 message carries r as "S".
        assertEquals("S", received(85).path("r").asText());
        until("the gift given", () -> inDialog("你把水晶球送给了[" + villager + "号]") != null);
    }

    @Test
    public void youngerBrotherKillsAloneTheNightAfterTheBigBrother() {
        open("R", "Y");
        // first is the first living V seat before any death. The bots' lambda calls villager()
        // again for each message, so its picks follow the deaths.
        int big = seatOf("B", 0), mate = seatOf("W", 0), first = villager(false);
        Room.bots = (t, s) -> t == 8 ? (Integer) villager(false) : t == 12 ? (Integer) big : t == 26 ? (Integer) villager(true)
                : t == 10 || t == 54 || t == 56 || t == 85 ? (Integer) 0 : null;
        RoomFragment game = launchGame();
        // I answer with the bots wherever the server awaits me, so the game reaches the second night in time
        until("the wolves' turn", () -> "猎杀".equals(action(game, first)));
        tap(seat(game, first));
        MultiEventAnimateButton done = activity.findViewById(R.id.btn_done);
        until("the call for candidates", () -> done.isShown() && done.isTag("cancel_run_for_sheriff"));
        tap(done);
        // The bots' type-12 answer targets big, whose death must show on screen before my speech.
        until("the big brother's death", () -> game.getPlayersMap().get(big).isDead());
        endMySpeech(game);
        int voted = villager(true);
        until("the day vote", () -> "投票".equals(action(game, voted)));
        tap(seat(game, voted));
        // The second night has come once Room's day is 2 and my mate shows a kill of the current
        // first villager.
        until("the second night", () -> server.day == 2 && ("杀" + villager(false)).equals(label(game, mate, R.id.text)));
        // prey and target are fixed before that night's kills: the first and the last living
        // villager.
        int prey = villager(false), target = villager(true);
        tap(seat(game, prey));
        sent(8, prey);
        // After my first kill the mate's label clears and a second kill is offered on target; Room
        // must then record both deaths.
        until("my own kill", () -> label(game, mate, R.id.text).isEmpty() && "猎杀".equals(action(game, target)));
        tap(seat(game, target));
        sent(8, target);
        until("both deaths", () -> server.seat(target).dead && server.seat(prey).dead);
    }

    // ---------------------------------------------------------------- the sheriff

    @Test
    public void sheriffIsElectedPicksTheOrderAndHandsTheBadgeOn() {
        open("S", "V");
        // left is my left neighbour, wrapping from seat 1 to 12: seat 5 gives 4 and seat 1 gives
        // 12. The victim is the second other V seat, or the third when the second is my neighbour.
        // This keeps both the neighbour and rival, the first V seat, alive.
        int rival = seatOf("V", 0), left = mine == 1 ? 12 : mine - 1, victim = seatOf("V", left == seatOf("V", 1) ? 2 : 1);
        // Only rival runs, every type-58 and type-26 vote names me, the seat at left answers type
        // 15 with 60, and the night kills victim.
        Room.bots = (t, s) -> t == 56 ? (Integer) (s.no == rival ? 1 : 0) : t == 58 || t == 26 ? (Integer) mine
                : t == 8 ? (Integer) victim : t == 10 || t == 12 ? (Integer) 0 : t == 15 && s.no == left ? (Integer) 60 : null;
        RoomFragment game = launchGame();
        MultiEventAnimateButton sheriff = activity.findViewById(R.id.btn_sheriff);
        until("the call for candidates", () -> sheriff.isShown() && sheriff.isTag("run_for_sheriff"));
        tap(sheriff);
        sent(56, 1);
        endMySpeech(game);
        until("my election", () -> game.mPlayerMe.isSheriff() && server.sheriff == mine);
        until("the order buttons", () -> activity.findViewById(R.id.btn_order_left) != null && activity.findViewById(R.id.btn_order_left).isShown());
        tap(activity.findViewById(R.id.btn_order_left));
        // The left-order button sends 71 with -1, after which my left neighbour must speak first.
        sent(71, -1);
        until("my left neighbour first", () -> speaking(game, left));
        endMySpeech(game);
        until("the day vote", () -> "投票".equals(action(game, rival)));
        tap(seat(game, rival));
        sent(26, rival);
        endMySpeech(game);
        until("the badge hand-over", () -> "移交".equals(action(game, rival)));
        tap(seat(game, rival));
        sent(64, rival);
        until("the new sheriff", () -> game.getPlayersMap().get(rival).isSheriff() && !game.mPlayerMe.isSheriff());
    }

    @Test
    public void candidateWhoWithdrawsCannotVote() {
        open("S", "V");
        int first = seatOf("V", 0), second = seatOf("G", 0), voter = seatOf("W", 0);
        // Both first and second run, every type-58 vote names first, and type 15 is answered with
        // 80.
        Room.bots = (t, s) -> t == 56 ? (Integer) (s.no == first || s.no == second ? 1 : 0) : t == 58 ? (Integer) first
                : t == 15 ? (Integer) 80 : null;
        RoomFragment game = launchGame();
        MultiEventAnimateButton sheriff = activity.findViewById(R.id.btn_sheriff);
        until("the call for candidates", () -> sheriff.isShown() && sheriff.isTag("run_for_sheriff"));
        tap(sheriff);
        until("the candidates", () -> sheriff.isShown() && sheriff.isTag("cancel_run_for_sheriff"));
        tap(sheriff);
        tapInDialog("确认");
        sent(56, 0);
        // The waits go on until the voter seat's vote flag turns false, before my tap on first.
        until("the vote", () -> !game.getPlayersMap().get(voter).vote);
        tap(seat(game, first));
        // A withdrawn candidate's tap only shows a toast, and Room gets no type-58 message naming
        // first from me.
        assertEquals("你已退水，不能投票", ShadowToast.getTextOfLatestToast());
        until("the result", () -> server.sheriff == first);
        assertEquals(0, count(58, first));
    }

    // ---------------------------------------------------------------- the day

    @Test
    public void dayEndsInAVoteAndTheWolvesWinCups() {
        // One card on the account allows a single use of more time, after which the app's count
        // must read 0.
        GameServer.userById(me.id).cards = 1;
        open("R", "W");
        // each night the wolves kill the first villager left, the witch poisons the last and the day votes out the first;
        // nobody runs for sheriff
        Room.bots = (t, s) -> t == 8 || t == 26 ? (Integer) villager(false) : t == 12 ? (Integer) villager(true)
                : t == 10 || t == 54 || t == 56 || t == 85 ? (Integer) 0 : null;
        RoomFragment game = launchGame();
        // Fixed before the first night: the villager the wolves kill and the one the witch
        // poisons.
        int victim = villager(false), poisoned = villager(true);
        until("the wolves' turn", () -> "猎杀".equals(action(game, victim)));
        tap(seat(game, victim));
        MultiEventAnimateButton done = activity.findViewById(R.id.btn_done);
        until("the call for candidates", () -> done.isShown() && done.isTag("cancel_run_for_sheriff"));
        tap(done);
        until("the night's deaths", () -> game.getPlayersMap().get(victim).isDead() && game.getPlayersMap().get(poisoned).isDead());
        until("my turn", () -> speaking(game, mine));
        tap(activity.findViewById(R.id.btn_more_time));
        sent(110, mine);
        // The toast names my seat and the added time.
        until("more time", () -> (mine + "号玩家使用了加时卡，发言时间增加100秒").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, AccountManager.getInstance().getMoreTimeCardCount());
        endMySpeech(game);
        int voted = villager(false);
        until("the day vote", () -> "投票".equals(action(game, voted)));
        tap(seat(game, voted));
        sent(26, voted);
        // The third other V seat, the kill on the second night.
        int last = seatOf("V", 2);
        until("the wolves' second turn", () -> server.day == 2 && "猎杀".equals(action(game, last)));
        tap(seat(game, last));
        ImageView result = activity.findViewById(R.id.anim_status_text);
        // The game-over image counts only when it was created from game_over_win_text; Room must
        // also record 0 as the winner.
        until("the game over", () -> result.getDrawable() != null
                && shadowOf(result.getDrawable()).getCreatedFromResId() == R.drawable.game_over_win_text);
        assertEquals(0, server.win);
        // The result screen's tv_exp must read +10 before the review opens.
        until("the cups", () -> "+10".equals(((TextView) activity.findViewById(R.id.tv_exp)).getText().toString()));
        tap(activity.findViewById(R.id.btn_review));
        // The review list must include the message naming the executed seat.
        until("the review", () -> find(activity.findViewById(R.id.list_messages), voted + "号被投票处决") != null);
    }

    // ---------------------------------------------------------------- the extras

    @Test
    public void watcherSeesTheAudienceCommentsSendsAGiftAndLeaves() {
        // Watching runs with real seconds and short phases.
        GameServer.millisPerSecond = 1000;
        GameServer.phaseSeconds = 5;
        server = Room.open("N", Collections.emptyList());
        Room.bots = (t, s) -> t == 8 ? (Integer) 2 : t == 12 || t == 26 ? (Integer) 0 : null;
        launch(9);
        TextView watchers = activity.findViewById(R.id.tv_watcher_count);
        until("the watcher count", () -> watchers.isShown() && "1".equals(watchers.getText().toString()));
        tap(activity.findViewById(R.id.ll_audiences_container));
        until("me in the audience", () -> find(activity.findViewById(R.id.view_audiences), me.name) != null);
        View done = activity.findViewById(R.id.btn_done);
        until("the comment button", () -> done.isShown() && ((MultiEventAnimateButton) done).isTag("comment"));
        tap(done);
        ((EditText) activity.findViewById(R.id.comment)).setText("大家好");
        tap(activity.findViewById(R.id.send));
        until("my comment", () -> find(activity.findViewById(R.id.barrage), me.name + ": 大家好") != null);
        tap(activity.findViewById(R.id.btn_gift));
        until("the gifts", () -> find(activity.findViewById(R.id.gift_box), "鲜花") != null);
        tapText(activity.findViewById(R.id.gift_box), "鲜花");
        tap(activity.findViewById(R.id.tv_send_gift));
        // After the gift the balance must be 99, and the type-114 message must carry g as 1.
        until("the gift's answer", () -> AccountManager.getInstance().getBalance() == 99);
        assertEquals(1, received(114).path("g").asInt());
        // Leaving sends 49 with 0 and finishes the screen.
        tap(activity.findViewById(R.id.control_show_sign));
        sent(49, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aGiftThatTakesTheWholeBalanceLeavesZeroInTheGiftBox() {
        GameServer.millisPerSecond = 1000;
        GameServer.phaseSeconds = 5;
        // A balance of 1 coin makes the single gift use all of it.
        GameServer.userById(me.id).coin = 1;
        server = Room.open("N", Collections.emptyList());
        Room.bots = (t, s) -> t == 8 ? (Integer) 2 : t == 12 || t == 26 ? (Integer) 0 : null;
        launch(9);
        TextView watchers = activity.findViewById(R.id.tv_watcher_count);
        until("the watcher count", () -> watchers.isShown() && "1".equals(watchers.getText().toString()));
        tap(activity.findViewById(R.id.btn_gift));
        View box = activity.findViewById(R.id.gift_box);
        TextView balance = box.findViewById(R.id.tv_balance);
        // The box shows the balance after fixed padding; it must read 1 before the gift and 0
        // after it.
        until("the gifts and my balance", () -> find(box, "鲜花") != null && "充值    1".equals(balance.getText().toString()));
        tapText(box, "鲜花");
        tap(activity.findViewById(R.id.tv_send_gift));
        until("the gift's answer", () -> AccountManager.getInstance().getBalance() == 0);
        assertEquals("充值    0", balance.getText().toString());
    }

    @Test
    public void moreControlsHideRolesChangeSettingsAndMarkSeats() {
        // A 300-second phase keeps the seer's turn open through the trip to the settings screen.
        GameServer.phaseSeconds = 300;
        open("N", "S");
        int wolf = seatOf("W", 0), villager = seatOf("V", 0);
        Room.bots = (t, s) -> t == 8 ? (Integer) villager : t == 12 ? (Integer) 0 : null;
        RoomFragment game = launchGame();
        until("the seer's turn", () -> "查验".equals(action(game, wolf)));
        ViewGroup snow = activity.findViewById(R.id.snow_layout);
        // The snow layout holds one child while the effect is on. Switching the effect off in
        // settings must empty it at once.
        assertEquals(1, snow.getChildCount());
        tap(activity.findViewById(R.id.control_show_sign));
        View more = activity.findViewById(R.id.more_setting_recyclerview);
        tapText(more, "设置");
        GameSettingActivity settings = nextActivity(GameSettingActivity.class);
        tap(settings.findViewById(R.id.snow_effect_switch));
        assertEquals("动画特效：关", ((TextView) settings.findViewById(R.id.snow_effect_switch_tip)).getText().toString());
        assertEquals(0, snow.getChildCount());
        settings.finish();
        // The stored switch is put back on after the settings screen closes.
        MusicSettings.setSwitchSnow(true);
        tapText(more, "隐藏身份");
        // Hiding swaps the menu entry's text and hides my seat's role icon.
        until("my hidden role", () -> find(more, "显示身份") != null && !game.getPlayerView(mine).findViewById(R.id.iv_role).isShown());
        tap(seat(game, wolf));
        sent(9, wolf);
        TextView tips = activity.findViewById(R.id.tv_tips);
        until("the morning", () -> "第1天".equals(tips.getText().toString()));
        // After the night, a tap on a seat opens a marking dialog. Choosing a mark writes it into
        // that seat's tv_label.
        tap(seat(game, wolf));
        tapInDialog("狼");
        until("the mark", () -> "狼".equals(label(game, wolf, R.id.tv_label)));
    }

    @Test
    public void awayShowsTheFloatingWindowAndComingBackRecoversTheGame() {
        open("N", "V");
        RoomFragment game = launchGame();
        // Pausing the screen starts FlowViewService. Stopping it then sends 43 with 0, and Room
        // marks my seat absent.
        controller.pause();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FlowViewService.class.getName(), service.getComponent().getClassName());
        controller.stop();
        sent(43, 0);
        until("me away", () -> !server.seat(mine).present);
        // Restarting through resume marks me present again.
        controller.restart().start().resume();
        until("me back", () -> server.seat(mine).present);
        // Closing and launching again must build a new RoomFragment that recovers my role and
        // seat.
        activity.close();
        RoomFragment again = launchGame();
        assertTrue(again != game);
        assertEquals("V", again.mPlayerMe.role);
        assertEquals(mine, again.mPlayerMe.number);
    }

    // ---------------------------------------------------------------- helpers

    /** Opens a room for me alone (bots fill the rest) with my role dealt. */
    private void open(String area, String role) {
        // Set before Room.open, so the room opens with my role in place.
        Room.humanRole = role;
        server = Room.open(area, Collections.singletonList(GameServer.userById(me.id)));
        mine = server.seatOf(me.id).no;
    }

    /** The n-th other seat holding that role. */
    private int seatOf(String role, int n) {
        // n counts down across matches, skipping my seat. With n = 1 the first match only lowers n
        // to 0, and the second match is returned. An AssertionError follows when there are too
        // few.
        for (int i = 1; i <= server.size; i++) if (i != mine && role.equals(server.seat(i).role) && n-- == 0) return i;
        throw new AssertionError("no " + role);
    }

    /** The first (or last) seat of a living villager. */
    private int villager(boolean last) {
        int found = 0;
        // found is written on the first match, and for last on every match. With living V seats 2,
        // 5 and 7, false gives 2 and true gives 7; with none, the result is 0.
        for (int i = 1; i <= server.size; i++) if ("V".equals(server.seat(i).role) && !server.seat(i).dead && (found == 0 || last)) found = i;
        return found;
    }

    /** Opens the game screen as the lobby does after the match's ready round (a slow start is not taken for the waiting room). */
    private RoomFragment launchGame() {
        // My seat is marked ready in Room, and the player count is the room's full size.
        server.seatOf(me.id).ready = true;
        launch(server.size);
        return waitForGame();
    }

    private void launch(int playerCount) {
        launch(server.area, server.id, playerCount);
    }

    /** Starts the room screen as the lobby does, from another screen. */
    private void launch(String area, int roomId, int playerCount) {
        // RoomActivity.launch starts from another activity, so a blank one hosts it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Worked example: on the second launch, with 86,400,500 ms elapsed, the sleep is
        // 172,800,000 − 86,400,500 = 86,399,500 ms, which lands exactly on day 2. When the clock
        // is already past that mark, no sleep is added.
        long sleep = Duration.ofDays(++launches).toMillis() - SystemClock.elapsedRealtime(); // past the double-click guard
        if (sleep > 0) ShadowSystemClock.simulateDeepSleep(Duration.ofMillis(sleep));
        assertTrue(RoomActivity.launch(host, area, "", roomId, playerCount));
        Intent[] next = new Intent[1];
        // The intent RoomActivity.launch started is taken from the application's record of started
        // activities. setup() then brings the screen to resumed.
        until("the room screen", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        controller = Robolectric.buildActivity(RoomActivity.class, next[0]).setup();
        activity = controller.get();
        current = activity;
    }

    private android.support.v4.app.Fragment fragment() {
        // The fragment currently in the room screen's container, waiting room or game.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private RoomFragment waitForGame() {
        // The game screen counts as open only once its own player is known.
        until("the game screen", () -> fragment() instanceof RoomFragment && ((RoomFragment) fragment()).mPlayerMe != null);
        return (RoomFragment) fragment();
    }

    /** Waits for my speech (or last words) and ends it with the stop button that comes 3 s into it. */
    private void endMySpeech(RoomFragment game) {
        until("my turn", () -> speaking(game, mine));
        // The app's clock jumps 3 s at once, so the stop button can appear without waiting in real
        // time.
        advance(3000);
        MultiEventAnimateButton done = activity.findViewById(R.id.btn_done);
        until("the stop button", () -> done.isShown() && done.isTag("stop_speaking"));
        // Counting type-15 messages before the tap keeps an earlier speech's message from ending
        // the wait.
        int before = count(15, 0);
        tap(done);
        until("the end of my speech", () -> count(15, 0) > before);
    }

    /** The seat shows its speaking bubble. */
    private static boolean speaking(RoomFragment game, int n) {
        View seat = game.getPlayerView(n);
        // A seat not yet laid out counts as not speaking.
        return seat != null && seat.findViewById(R.id.iv_speaking).isShown();
    }

    private static View seat(RoomFragment game, int n) {
        // Both player lists must have no pending adapter updates and the seat's view must exist;
        // otherwise the tap could land on a view about to be rebound.
        until("seat " + n, () -> settled(game.findViewById(R.id.list_players_left)) && settled(game.findViewById(R.id.list_players_right))
                && game.getPlayerView(n) != null);
        return game.getPlayerView(n);
    }

    /** No list holding the view waits for its next layout to show changed data (a tap would miss). */
    private static boolean settled(View view) {
        // Starts at the view itself when it is a RecyclerView, else at its parent, and climbs
        // while parents are views.
        for (ViewParent p = view instanceof RecyclerView ? (ViewParent) view : view.getParent(); p instanceof View; p = p.getParent()) {
            if (p instanceof RecyclerView && ((RecyclerView) p).hasPendingAdapterUpdates()) return false;
        }
        return true;
    }

    /** The action a tap on the seat takes now (猎杀, 查验, 投票 ...), "" when none. */
    private static String action(RoomFragment game, int n) {
        return label(game, n, R.id.tv_action);
    }

    private static String label(RoomFragment game, int n, int id) {
        View seat = game.getPlayerView(n);
        TextView text = seat == null ? null : seat.findViewById(id);
        // A missing seat, a missing view or a hidden view all give "".
        return text != null && text.isShown() ? text.getText().toString() : "";
    }

    /** Waits for the room to get that message (type and seat) from me. */
    private void sent(int type, int n) {
        // Passes once any received message matches both type and seat.
        until("the server to get " + type + " " + n, () -> count(type, n) > 0);
    }

    private int count(int type, int n) {
        int count = 0;
        // Jackson's path() never yields null and asInt() gives 0 for a missing field, so n 0 also
        // matches messages without an n.
        for (JsonNode m : server.received()) if (m.path("t").asInt() == type && m.path("n").asInt() == n) count++;
        return count;
    }

    private JsonNode received(int type) {
        JsonNode found = null;
        // Keeps the last message of that type; null when there is none.
        for (JsonNode m : server.received()) if (m.path("t").asInt() == type) found = m;
        return found;
    }

    /** Taps as a finger would: the nearest clickable view at or above this one takes it. */
    private static void tap(View view) {
        assertNotNull(view);
        while (!view.isClickable()) view = (View) view.getParent();
        assertTrue(view.performClick());
        // One 16 ms frame lets the click's effects run.
        advance(16);
    }

    /** Taps the text shown under root once the lists holding it show their data. */
    private static void tapText(View root, String text) {
        // The text must be found and any list holding it settled before the tap.
        until(text, () -> find(root, text) != null && settled(find(root, text)));
        tap(find(root, text));
    }

    /** Taps the text in a dialog on screen. */
    private static void tapInDialog(String text) {
        until(text, () -> inDialog(text) != null);
        tap(inDialog(text));
    }

    /** The shown text view with that text in a dialog on screen, or null. */
    private static View inDialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that are no longer showing are skipped.
            View found = dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** The shown text view under root with exactly that text, or null. */
    private static View find(View root, String text) {
        // Hidden subtrees are skipped. The search is depth-first in child order, and the first
        // exact match wins.
        if (root == null || !root.isShown()) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        // The view must be a TextView in the dialog.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits (15 s at most) for the condition while the app runs, its clock keeping up with real time. */
    private static void until(String what, Callable<Boolean> condition) {
        // start fixes the 15 s real-time limit, and last marks the previous check.
        long start = System.currentTimeMillis(), last = start;
        try {
            while (!Boolean.TRUE.equals(condition.call())) {
                long now = System.currentTimeMillis();
                // The timeout's AssertionError is an Error, not an Exception, so the catch below
                // passes it through unwrapped.
                if (now > start + 15000) throw new AssertionError("timed out waiting for " + what + (current != null ? "; on screen:\n" + screenText(current) : ""));
                // The app's clock follows real time, clamped to 1–50 ms a step. A first pass with
                // 0 ms gone advances 1 ms, 12 ms advances 12, and a 200 ms stall advances only 50.
                advance(Math.max(1, Math.min(50, now - last)));
                last = now;
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // Exceptions thrown by the condition or by sleep surface as AssertionError.
            throw new AssertionError(e);
        }
    }

    private static void advance(long ms) {
        // Moves the main looper's clock by ms and runs each task due in that span, the
        // choreographer's frames included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
