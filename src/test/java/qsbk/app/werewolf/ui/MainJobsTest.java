/*
 * Opens the signed-in main screen against GameServer and checks its tabs and start extras, the
 * local broadcasts it reacts to, IM login, the month-card dialog, rejoining a running game and the
 * header's balance, pay and profile links. The static helpers share one ActivityController in
 * main: startMain resets leftover state and signs in before building the screen, closeMain tears
 * it down and disconnects the game socket, and settle, started and shown wait on the main looper
 * for a condition, a started activity or a shown dialog. ServicesTest and UtilityScreensTest call
 * these helpers too, and each of the three classes calls closeMain from its @After method.
 */
package qsbk.app.werewolf.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.tencent.imsdk.TIMManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.MonthCardInvalidDialog;
import qsbk.app.werewolf.dialog.UserInfoDialog;
import qsbk.app.werewolf.model.InviteContent;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.ui.pay.PayActivity;
import qsbk.app.werewolf.ui.room.RoomActivity;
import qsbk.app.werewolf.ui.room.RoomIndexActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.RecoveryHelper;
import qsbk.app.werewolf.utils.WerewolfSocketClient;
import stubs.server.GameServer;
import stubs.server.Room;
import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen signed in against the stand-in: its tabs and extras, the
 * local broadcasts it listens for, IM login, the month-card notice, game recovery and the header.
 * The helpers here serve the other home tests too.
 */
public class MainJobsTest extends AppTestBase {
    /**
     * Static so the helpers work from other test classes; it holds at most the one screen
     * startMain opened, and closeMain sets it back to null.
     */
    private static ActivityController<MainActivity> main;

    /**
     * Closes the main screen and waits for the requests still out, signs whoever was signed in out, signs in by phone
     * and opens the main screen as MainActivity.launch does, with these extras.
     */
    public static MainActivity startMain(String phone, Intent extras) {
        // The old screen is closed and its requests awaited before the account changes, so nothing
        // from the previous test is still in flight when the new sign-in happens.
        closeMain();
        awaitRequests();
        // what earlier tests left in the process-wide preferences and would steer the home screen
        PreferenceUtils.instance().removeKey("followUnread");
        RecoveryHelper.clear();
        AccountManager.getInstance().logout();
        signIn(phone);
        grantCameraAndMicrophone();
        // the double-tap guard keeps its last tap across tests while the clock starts again
        JsonUtils.isFastDoubleClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The extras are copied onto an explicit MainActivity intent, and setup runs create,
        // start, postCreate, resume and visible before the activity is returned.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtras(extras);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return main.get();
    }

    public static void closeMain() {
        // The isDestroyed check lets this run after a test destroyed the screen itself; the socket
        // is disconnected even when no screen was open.
        if (main != null && !main.get().isDestroyed()) main.pause().stop().destroy();
        main = null;
        WerewolfSocketClient.getInstance().disconnect();
    }

    /** Runs the main looper with its clock moving (the screens post delayed work) until the condition holds. */
    public static void settle(String what, Callable<Boolean> condition) {
        // On timeout the message names what was awaited and, while a main screen is open, adds its
        // text so the failure shows what was on screen.
        if (!settles(condition)) fail("timed out waiting for " + what + (main != null ? " on a screen showing:\n" + screenText(main.get()) : ""));
    }

    /** The next activity of this class the app starts (others started before it are passed over). */
    public static Intent started(Class<?> cls) {
        // One-slot array so the lambda can store the match; each pass drains started activities,
        // dropping every intent before the match and skipping any with no component, then stops at
        // the match and leaves later ones queued.
        final Intent[] found = new Intent[1];
        settle(cls.getSimpleName() + " to be started", () -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The dialog of this class shown last. */
    public static <T extends Dialog> T shown(Class<T> cls) {
        // Only the latest dialog counts: if another dialog shows after the wanted one, this waits
        // until timeout even while the wanted one is still up.
        settle(cls.getSimpleName() + " to show", () -> cls.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return cls.cast(ShadowDialog.getLatestDialog());
    }

    private static void broadcast(Intent intent) {
        // LocalBroadcastManager delivers sendBroadcast through a handler on the main looper, so
        // the settle with an always-true condition is what gives receivers their turn before the
        // caller asserts.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        settle(intent.getAction(), () -> true);
    }

    @After
    public void close() {
        closeMain();
    }

    @Test
    public void mainShowsFiveTabsOpensTheAskedOneAndTheInvite() {
        // A group invite for group 77 in area N, handed over as a start extra together with the
        // watch tab.
        InviteContent invite = new InviteContent();
        invite.name = "组队的人";
        invite.isGroupInvite = true;
        invite.content_id = 77;
        invite.game_type = "N";
        MainActivity act = startMain("13911000001", new Intent().putExtra(MainActivity.TAB_TARGET_SELECT, MainActivity.TAB_WATCH)
                .putExtra(MainActivity.INVITE_DATA, invite));
        TabHost tabs = act.findViewById(android.R.id.tabhost);
        TabWidget bar = tabs.getTabWidget();
        assertEquals(5, bar.getTabCount());
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < 5; i++) labels.append(((TextView) bar.getChildTabViewAt(i).findViewById(R.id.tv_desc)).getText());
        assertEquals("排行观战游戏好友我的", labels.toString());
        assertEquals(MainActivity.TAB_WATCH, tabs.getCurrentTabTag());
        // The tab bar must be visible and shorter than the content area, so the tabs lay out as a
        // bar beside the content rather than filling it.
        assertTrue(bar.isShown() && bar.getHeight() < act.findViewById(R.id.realtabcontent).getHeight());
        // Starting the screen logs into IM as the account's user id, in string form.
        assertEquals(String.valueOf(AccountManager.getInstance().getUserId()), TIMManager.getInstance().getLoginUser());

        View inviteView = act.findViewById(R.id.invite_view);
        assertTrue(inviteView.isShown());
        assertEquals("组队的人", ((TextView) inviteView.findViewById(R.id.tv_name)).getText().toString());
        // Accepting a group invite opens the lobby in group state for that group and hides the
        // invite view.
        inviteView.findViewById(R.id.btn_vote).performClick();
        Intent lobby = started(RoomIndexActivity.class);
        assertEquals("group", lobby.getStringExtra("state"));
        assertEquals(77, lobby.getIntExtra("group_id", 0));
        assertFalse(inviteView.isShown());
    }

    @Test
    public void broadcastsBadgeTheFriendTabRefreshTheHeaderAndShowInvites() {
        MainActivity act = startMain("13911000002", new Intent());
        State.User me = GameServer.userById(AccountManager.getInstance().getUserId());
        TextView badge = ((TabHost) act.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).findViewById(R.id.tv_tips);
        // The friend tab's badge shows small unread counts as they are, 3 gives "3", and caps
        // large ones, 120 gives "99+".
        broadcast(new Intent("user_follow").putExtra("unread", 3).putExtra("message", "有人关注了你"));
        assertEquals("3", badge.getText().toString());
        assertTrue(badge.isShown());
        broadcast(new Intent("user_follow").putExtra("unread", 120));
        assertEquals("99+", badge.getText().toString());

        // Two balance answers, one from start-up and one from the user data load, must be in
        // before GameServer's user is changed, so only the refresh below can see the change.
        settle("the header's balance at start and after the user data", () -> balanceAnswers() == 2);
        me.coin = 345;
        me.hWin = 6;
        broadcast(new Intent("refresh_user_data"));
        TextView balance = act.findViewById(R.id.tv_diamond);
        settle("the new balance", () -> "345".contentEquals(balance.getText()));
        // game_over with data 1 makes the app fetch the user again; the local h_win must take the
        // server's 6.
        broadcast(new Intent("game_over").putExtra("data", 1));
        settle("the server's win count", () -> AccountManager.getInstance().getUser().h_win == 6);

        InviteContent invite = new InviteContent();
        invite.name = "房主";
        broadcast(new Intent("user_invite").putExtra("invite_data", invite));
        assertEquals("房主", ((TextView) act.findViewById(R.id.invite_view).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void anExpiredTokenLogsOutToTheLoginScreen() {
        startMain("13911000003", new Intent());
        awaitRequests();
        // Signing in again with the same phone gets a new token; putting the old one back leaves
        // the app holding the expired one, so the next refresh must log out to SplashActivity.
        String old = AccountManager.getInstance().getToken();
        signIn("13911000003");
        AccountManager.getInstance().setToken(old);
        broadcast(new Intent("refresh_user_data"));
        started(SplashActivity.class);
        assertFalse(AccountManager.getInstance().isLogin());
    }

    @Test
    public void monthCardNoticeShowsWhenTheCardIsAboutToEnd() {
        signIn("13911000004");
        // The card is set to end one day (86,400,000 ms) from now before the main screen loads the
        // user, so start-up shows the month-card dialog.
        GameServer.userById(AccountManager.getInstance().getUserId()).monCardExpire = System.currentTimeMillis() + 86400000L;
        startMain("13911000004", new Intent());
        MonthCardInvalidDialog notice = shown(MonthCardInvalidDialog.class);
        assertEquals("您的加时月卡已到期", ((TextView) notice.findViewById(R.id.tv_desc)).getText().toString());
    }

    @Test
    public void aGameInProgressIsRejoined() {
        // The room is opened before the main screen starts, so start-up finds the game in progress
        // and starts RoomActivity with its room id and area.
        Room room = GameServer.openRoom("N", GameServer.userById(signIn("13911000005").id));
        startMain("13911000005", new Intent());
        Intent rejoin = started(RoomActivity.class);
        assertEquals(room.id, rejoin.getIntExtra("roomId", 0));
        assertEquals("N", rejoin.getStringExtra("area"));
    }

    @Test
    public void headerShowsTheBalanceAndOpensPayAndProfile() {
        MainActivity act = startMain("13911000006", new Intent());
        WUser me = AccountManager.getInstance().getUser();
        // The balance arrives from GameServer after start, so the test waits for it; the level
        // comes from the signed-in user.
        settle("the balance", () -> "100".contentEquals(((TextView) act.findViewById(R.id.tv_diamond)).getText()));
        assertEquals(String.valueOf(me.level), ((TextView) act.findViewById(R.id.level)).getText().toString());
        // The diamond area opens PayActivity and the avatar opens UserInfoDialog, which then loads
        // the own name.
        act.findViewById(R.id.diamond_layout).performClick();
        started(PayActivity.class);
        act.findViewById(R.id.avatar).performClick();
        UserInfoDialog info = shown(UserInfoDialog.class);
        settle("the own profile", () -> ((TextView) info.findViewById(R.id.tv_name)).getText().toString().equals(me.name));
    }
}
