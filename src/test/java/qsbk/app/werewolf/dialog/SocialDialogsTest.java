/*
 * Exercises the social dialogs and screens end to end. Each test signs a user in against the
 * in-process GameServer, opens MainActivity or a single screen, clicks real views, and then
 * asserts both what the UI shows and what the server's State recorded. Server replies arrive
 * asynchronously, so each check that depends on one polls with waitFor; shown and tapItem wrap
 * that polling for dialogs and list rows. Activities opened along the way are kept so close can
 * finish them. Close also dismisses leftover dialogs, drops the socket and restores the server
 * timing that one test speeds up.
 */
package qsbk.app.werewolf.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import qsbk.app.werewolf.AppController;
import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.GameUser;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.RoleLabel;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.ui.DailyBonusActivity;
import qsbk.app.werewolf.ui.InviteNewUserActivity;
import qsbk.app.werewolf.ui.MainActivity;
import qsbk.app.werewolf.ui.SplashActivity;
import qsbk.app.werewolf.ui.history.HistoryDetailActivity;
import qsbk.app.werewolf.ui.login.EditAvatarAndNameActivity;
import qsbk.app.werewolf.ui.room.RoomIndexActivity;
import qsbk.app.werewolf.ui.share.ShareActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.LogicalSocketClient;
import stubs.server.GameServer;
import stubs.server.Room;
import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user card, report, feedback, game history, room search, daily sign-in
 * and invite, signed in against the game server stand-in.
 */
public class SocialDialogsTest extends AppTestBase {
    /**
     * The current test's home activity. It stays null when a test only opens single screens, which
     * close allows for.
     */
    private MainActivity main;
    /**
     * Every extra activity opened through keep, finished in close so none outlives its test.
     */
    private final List<Activity> screens = new ArrayList<>();

    @After
    public void close() {
        // Dialogs are dismissed first, while the activities that own them still exist.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        for (Activity a : screens) a.finish();
        if (main != null) main.finish();
        // The socket client is a singleton, so a connection made by MainActivity would otherwise
        // carry into the next test.
        LogicalSocketClient.getInstance().disconnect();
        // Restores the timing that historyListsAPlayedGameAndItsReview lowers. These are static
        // GameServer fields shared by every test in the JVM.
        GameServer.millisPerSecond = 1000;
        GameServer.phaseSeconds = 5;
    }

    /**
     * Signs in before MainActivity is built, so it starts with a session. Returns the server-side
     * record, whose fields the tests read and change directly.
     */
    private State.User openMain(String phone) {
        WUser me = signIn(phone);
        grantCameraAndMicrophone();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return GameServer.userById(me.id);
    }

    /**
     * Registers the activity for close and returns it, so creating and cleaning up can be written
     * in one expression.
     */
    private <T extends Activity> T keep(T activity) {
        screens.add(activity);
        return activity;
    }

    private <T extends Activity> T open(Class<T> cls) {
        return keep(Robolectric.buildActivity(cls).setup().get());
    }

    /** Lets answers that change nothing on screen arrive. */
    private static void settle() {
        // Waits a fixed half second of real time. A check that something did not happen has no
        // state change to poll for.
        long end = System.currentTimeMillis() + 500;
        waitFor("time to pass", () -> System.currentTimeMillis() > end);
    }

    /** Gives a dialog the window focus, as the system does once it shows (the history list loads 320 ms later). */
    private static void focus(Dialog dialog) {
        dialog.onWindowFocusChanged(true);
        // Running 400 ms of main-looper time covers the 320 ms delayed load, without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private Fragment home() {
        // The game-tab fragment, which the card dialogs take as their host.
        return main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_GAME);
    }

    private static <T extends Dialog> T shown(Class<T> cls) {
        // Requires both the class and isShowing, since the latest dialog may still be an earlier
        // one. Only the most recent dialog is looked at, so another dialog opening on top makes
        // this time out.
        waitFor(cls.getSimpleName(), () -> cls.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return cls.cast(ShadowDialog.getLatestDialog());
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void tapItem(RecyclerView list, int position) {
        // Waits until the row is bound, because rows exist only once the list has data and has
        // been laid out. A position past the end times out instead of throwing.
        waitFor("list item " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void userCardFollowsAndUnfollows() {
        // The other user is signed in first only to create their server record. openMain then
        // makes the second phone's user the session.
        State.User other = GameServer.userById(signIn("13912000002").id);
        State.User me = openMain("13912000001");
        WUser friend = new WUser();
        friend.id = other.id;
        friend.name = other.name;
        new qsbk.app.werewolf.ui.friend.UserInfoDialog(home(), friend, 0).show();
        Dialog card = shown(qsbk.app.werewolf.ui.friend.UserInfoDialog.class);
        // The card starts with only the id and name. The level text filling in shows that the
        // card's own user request has been answered.
        waitFor("the card's user data", () -> ("LV " + other.level()).equals(text(card, R.id.tv_other_level)));
        assertEquals("关注", text(card, R.id.btn_vote));
        assertFalse(card.findViewById(R.id.history).isShown());
        assertEquals("玩家ID:" + other.id, text(card, R.id.tv_user_id));
        card.findViewById(R.id.btn_vote).performClick();
        waitFor("followed", () -> "已关注".equals(text(card, R.id.btn_vote)));
        // Checks both sides of the relation in the server state, the follower's list and the
        // followed user's list.
        assertTrue(me.follows.contains(other.id) && other.followers.contains(me.id));
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());

        // A second click on a followed user asks for confirmation instead of unfollowing at once.
        card.findViewById(R.id.btn_vote).performClick();
        SimpleDialog confirm = shown(SimpleDialog.class);
        assertEquals("确定取消关注ta?", text(confirm, R.id.tv_text));
        confirm.findViewById(R.id.btn_vote).performClick();
        waitFor("unfollowed", () -> "关注".equals(text(card, R.id.btn_vote)));
        assertTrue(me.follows.isEmpty() && other.followers.isEmpty());
        // The WUser handed to the dialog is updated too, so the caller sees the new follow state.
        assertFalse(friend.is_follow);
    }

    @Test
    public void ownCardEditsAndHasAnEmptyHistory() {
        State.User me = openMain("13912000003");
        // Tapping one's own avatar opens the same card class in its own-profile form: there is no
        // follow button, and iv_back starts the edit activity.
        main.findViewById(R.id.avatar).performClick();
        Dialog card = shown(qsbk.app.werewolf.ui.friend.UserInfoDialog.class);
        waitFor("own stats", () -> card.findViewById(R.id.user_normal_container).isShown());
        assertFalse(card.findViewById(R.id.btn_vote).isShown());
        assertEquals(String.valueOf(me.level()), text(card, R.id.tv_level));

        card.findViewById(R.id.iv_back).performClick();
        // The intent is only recorded here; the edit activity is never created.
        Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EditAvatarAndNameActivity.class.getName(), edit.getComponent().getClassName());

        card.findViewById(R.id.history).performClick();
        HistoryDialog history = shown(HistoryDialog.class);
        focus(history);
        // A newly created user has no games, so the list's empty view shows.
        waitFor("the empty history", () -> history.findViewById(R.id.empty).isShown());
    }

    @Test
    public void inGameCardMarksARoleLabel() {
        State.User other = GameServer.userById(signIn("13912000005").id);
        openMain("13912000004");
        // The test only checks which index gets marked; the label strings themselves are not read.
        List<RoleLabel> labels = Arrays.asList(new RoleLabel("W"), new RoleLabel("S"), new RoleLabel("D"));
        Dialog card = inGameCard(other, labels);
        RecyclerView grid = card.findViewById(R.id.mark_role_container);
        assertTrue(grid.isShown());
        assertFalse(card.findViewById(R.id.user_normal_container).isShown());
        // Tapping row 1 must mark exactly labels.get(1) and close the card.
        tapItem(grid, 1);
        assertTrue(labels.get(1).isMarked);
        assertFalse(labels.get(0).isMarked || labels.get(2).isMarked);
        assertFalse(card.isShowing());
    }

    /** The card of the player in seat 3, as a game shows it (role labels instead of win data). */
    private Dialog inGameCard(State.User user, List<RoleLabel> labels) {
        Player player = new Player();
        player.number = 3;
        player.user = new GameUser();
        player.user.uid = user.id;
        player.user.name = user.name;
        new UserInfoDialog(home(), player, labels, false).show();
        Dialog card = shown(UserInfoDialog.class);
        // The coupon line is filled from the server's answer, so its prefix shows the card has
        // loaded.
        waitFor("the card's user data", () -> text(card, R.id.tv_coupon).startsWith("礼券"));
        return card;
    }

    @Test
    public void reportIsStoredAndNeedsAReason() {
        State.User other = GameServer.userById(signIn("13912000007").id);
        State.User me = openMain("13912000006");
        // Takes the count beforehand, because the server's report list is static and may hold
        // reports from other tests.
        int reports = GameServer.reports().size();
        // On this in-game card, iv_back opens the report dialog.
        inGameCard(other, new ArrayList<RoleLabel>()).findViewById(R.id.iv_back).performClick();
        ReportDialog report = shown(ReportDialog.class);
        // Submitting without a reason is refused on the client: a toast appears and the dialog
        // stays open.
        report.findViewById(R.id.btn_vote).performClick();
        assertEquals("请选择举报原因", ShadowToast.getTextOfLatestToast());
        assertTrue(report.isShowing());

        report.findViewById(R.id.report_abuse_tv).performClick();
        ((EditText) report.findViewById(R.id.et_desc)).setText("发言骂人");
        report.findViewById(R.id.btn_vote).performClick();
        waitFor("the report", () -> GameServer.reports().size() == reports + 1);
        // The abuse reason is sent as type 3. Room and seat both go as 0, even though the card's
        // player was given seat number 3.
        assertEquals("{\"from\":" + me.id + ",\"uid\":\"" + other.id + "\",\"type\":\"3\",\"desc\":\"发言骂人\",\"roomid\":\"0\",\"seatno\":\"0\"}",
                GameServer.reports().get(reports).toString());
        waitFor("the thanks", () -> "举报成功！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void feedbackIsStoredAndBlankContentRefused() {
        State.User me = openMain("13912000008");
        int sent = GameServer.feedback().size();
        main.findViewById(R.id.action_setting).performClick();
        // The settings dialog is read at once as the latest dialog, so it must open synchronously
        // with the click.
        ShadowDialog.getLatestDialog().findViewById(R.id.feedback).performClick();
        FeedbackDialog feedback = shown(FeedbackDialog.class);
        assertEquals(me.name + "，有什么意见或建议请告诉我们", text(feedback, R.id.tv_header));
        View submit = feedback.findViewById(R.id.submit);
        EditText content = feedback.findViewById(R.id.feedback_content);
        // Content made only of spaces counts as empty.
        content.setText("   ");
        submit.performClick();
        assertEquals(feedback.getContext().getString(R.string.fb_empty), ShadowToast.getTextOfLatestToast());

        content.setText("匹配太慢");
        ((EditText) feedback.findViewById(R.id.contact)).setText("qq 12345");
        submit.performClick();
        waitFor("the thanks", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(sent + 1, GameServer.feedback().size());
        assertEquals("{\"uid\":" + me.id + ",\"content\":\"匹配太慢\",\"contact\":\"qq 12345\"}", GameServer.feedback().get(sent).toString());
        // After a successful send, the content field is cleared and the submit view is left
        // selected.
        assertEquals("", content.getText().toString());
        assertTrue(submit.isSelected());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the thanks alert also closes the feedback dialog.
        waitFor("both closed", () -> !feedback.isShowing());
    }

    @Test
    public void historyListsAPlayedGameAndItsReview() {
        State.User me = openMain("13912000009");
        // With 5 ms per server second and one-second phases, each phase lasts about 5 ms, so a
        // whole game runs quickly. close puts both values back.
        GameServer.millisPerSecond = 5;
        GameServer.phaseSeconds = 1;
        Room room = Room.open("A", Collections.singletonList(me));
        // the seat's socket, in the game (44), so that the room starts at once (people who never come are waited for)
        WebSocket seat = new OkHttpClient().newWebSocket(new Request.Builder().url("ws://127.0.0.1:" + GameServer.BROKER_PORT
                + "/join/" + room.id + "?user_id=" + me.id + "&token=" + me.token).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, okhttp3.Response response) {
                ws.send("{\"t\":44}");
            }
        });
        // room.over is set when the game finishes. The seat socket is closed only after that, so
        // the user stays seated until the end.
        waitFor("the game to end", () -> room.over);
        seat.close(1000, null);
        main.findViewById(R.id.avatar).performClick();
        shown(qsbk.app.werewolf.ui.friend.UserInfoDialog.class).findViewById(R.id.history).performClick();
        HistoryDialog history = shown(HistoryDialog.class);
        focus(history);
        RecyclerView list = history.findViewById(R.id.history_rv);
        waitFor("the game in the history", () -> list.getAdapter().getItemCount() == 1);
        // The outcome is not fixed beforehand, so the expected texts are derived from the recorded
        // history entry.
        boolean won = me.history.get(0).path("win").asInt() == 1;
        tapItem(list, 0);
        TextView result = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.result);
        assertEquals(won ? "胜利" : "失败", result.getText().toString());

        Activity screen = keep(nextActivity(HistoryDetailActivity.class));
        // room.win == 1 selects the first of the two result headings, and any other value selects
        // the second.
        waitFor("the review", () -> screenText(screen).contains(room.win == 1 ? "好人胜利" : "狼人胜利"));
        String shownText = screenText(screen);
        assertTrue(shownText, shownText.contains(room.seatOf(me.id).no + "号  " + me.name));
        // The experience shown is 10 for a win and 5 for a loss; for example, a lost game must
        // show +5.
        assertTrue(shownText, shownText.contains("经验 +" + (won ? 10 : 5)) && shownText.contains(won ? "胜利" : "失败"));
    }

    @Test
    public void searchRoomJoinsTheTeam() throws Exception {
        signIn("13912000011");
        String token = AccountManager.getInstance().getToken();
        // Creates a personal team for the other user straight through the HTTP API, using their
        // token, before openMain switches the session.
        String body = new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + GameServer.API_PORT
                + "/werewolf/room/personal?token=" + token).post(RequestBody.create(null, "")).build()).execute().body().string();
        // Strips every non-digit, so all the digits in the body join into one number; for example,
        // a body of {"id":42} gives 42.
        int team = Integer.parseInt(body.replaceAll("\\D+", ""));
        openMain("13912000010");
        main.findViewById(R.id.action_search).performClick();
        SearchRoomDialog search = shown(SearchRoomDialog.class);
        View number = search.findViewById(R.id.search_room_number);
        // A letter key is refused with a toast.
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals("请输入数字", ShadowToast.getTextOfLatestToast());
        // %06d pads the id to six digits, so 42 becomes 000042. The dialog closes after the sixth
        // digit without any submit button.
        for (char c : String.format("%06d", team).toCharArray()) {
            number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + c - '0'));
        }
        assertFalse(search.isShowing());
        Activity screen = keep(nextActivity(RoomIndexActivity.class));
        assertEquals("group", screen.getIntent().getStringExtra("state"));
        assertEquals(team, screen.getIntent().getIntExtra("group_id", 0));
        // The join reaches the match server as a message whose h field is the team id.
        waitFor("the team join", () -> GameServer.matchMessages().toString().contains("\"h\":" + team));
    }

    @Test
    public void dailySignInOncePerDay() {
        State.User me = GameServer.userById(signIn("13912000012").id);
        // Fixes a known card count, so the one-card reward shows as 2 going to 3.
        me.cards = 2;
        // Two screens show the same unsigned day. After signing through first, stale still has its
        // listener, so clicking it checks that a second sign-in that day gives no card and no
        // toast.
        TextView stale = day(open(DailyBonusActivity.class), R.id.cus_first_day), first = day(open(DailyBonusActivity.class), R.id.cus_first_day);
        waitFor("the first day to sign", () -> first.hasOnClickListeners() && stale.hasOnClickListeners());
        first.performClick();
        waitFor("signed", () -> me.cards == 3 && "签到成功\n已领取 1 张加时卡".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, me.signDays);
        int cards = me.cards, toasts = ShadowToast.shownToastCount();
        stale.performClick();
        settle();
        assertEquals(cards, me.cards);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The stale screen keeps its old label; only a freshly opened screen shows the day as
        // signed.
        assertEquals("签到", stale.getText().toString());

        DailyBonusActivity again = open(DailyBonusActivity.class);
        waitFor("today signed", () -> "已签到".contentEquals(day(again, R.id.cus_first_day).getText()));
        assertFalse(day(again, R.id.cus_second_day).hasOnClickListeners());
    }

    private static TextView day(Activity bonus, int id) {
        return bonus.findViewById(id).findViewById(R.id.tv_get_daily_bonus);
    }

    @Test
    public void inviteCodeIsTakenOnceAndRewardsTheInviter() {
        State.User inviter = GameServer.userById(signIn("13912000013").id);
        State.User me = GameServer.userById(signIn("13912000014").id);
        InviteNewUserActivity invite = open(InviteNewUserActivity.class);
        waitFor("own code", () -> String.valueOf(me.inviteCode()).contentEquals(((TextView) invite.findViewById(R.id.invite_code_me)).getText()));
        EditText code = invite.findViewById(R.id.invite_code_other);
        View submit = invite.findViewById(R.id.invite_code_submit);
        int cards = me.cards;
        // Each pair is an input and the toast it must produce, in order: empty, own code, an
        // unknown code, then the inviter's code. The valid code comes last because a code is taken
        // only once.
        for (String[] input : new String[][]{{"", "请输入邀请码..."}, {String.valueOf(me.inviteCode()), "不能使用自己的邀请码"},
                {"99", "邀请码无效"}, {String.valueOf(inviter.inviteCode()), "您已成功接受好友邀请，5张加时卡已发送至您的账户"}}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            code.setText(input[0]);
            submit.performClick();
            waitFor(input[1], () -> input[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        waitFor("the code field to go", () -> !invite.findViewById(R.id.input_code_layout).isShown());
        // The server stores the inviter's code on the new user and grants 5 cards.
        assertEquals(inviter.inviteCode(), me.otherCode);
        assertEquals(cards + 5, me.cards);

        // Switches the session back to the inviter, then opens the splash screen and waits until
        // the share config it loads is in the app cache, before the invite screen opens.
        signIn("13912000013");
        open(SplashActivity.class);
        waitFor("the config the start loads", () -> AppController.getInstance().getACache().getAsString("game_invite_code_share_config") != null);
        Activity screen = open(InviteNewUserActivity.class);
        View claim = screen.findViewById(R.id.award_btn_1), playReward = screen.findViewById(R.id.award_btn_2);
        // An unselected claim button means a reward is waiting; it becomes selected once claimed.
        waitFor("a card reward to claim", () -> !claim.isSelected());
        int inviterCards = inviter.cards;
        claim.performClick();
        waitFor("claimed", () -> claim.isSelected() && "已领取5张加时卡".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(inviterCards + 5, inviter.cards);
        assertTrue(screenText(screen).contains("已领取邀请奖励 1 次"));
        // The second reward is not earned yet, so tapping it only shows the explaining toast.
        playReward.performClick();
        assertEquals("和输入您邀请码的玩家一起组队游戏后获得此奖励", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.invite_code_share).performClick();
        // The share screen is only recorded as started; the test reads the Share object passed in
        // its extras.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("输入我的邀请码" + inviter.inviteCode() + "，一起来玩狼人杀", ((qsbk.app.core.model.Share) share.getSerializableExtra("share")).caption);
    }
}
