/*
 * Drives the app's background parts against GameServer: an update offered at sign-in and
 * downloaded by VersionService into an installer intent, the FlowViewService bubble added to the
 * window manager while a room is paused, connectivity broadcasts turned into local network_change
 * events or dropped pings, and push broadcasts of each message type. It borrows startMain,
 * closeMain, settle, shown and started from MainJobsTest, so the shared home screen controller is
 * opened and closed there, while close here also tears down the room controller this class keeps.
 * The helpers drain Robolectric's queues of started services and activities, consuming every
 * intent they pass over.
 */
package qsbk.app.werewolf.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.AppController;
import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.UpdateDialog;
import qsbk.app.werewolf.model.InviteContent;
import qsbk.app.werewolf.ui.MainActivity;
import qsbk.app.werewolf.ui.SplashActivity;
import qsbk.app.werewolf.ui.room.RoomActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.PingUtils;
import qsbk.app.werewolf.widget.FlowView;
import stubs.server.GameServer;
import stubs.server.Room;
import stubs.server.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qsbk.app.werewolf.ui.MainJobsTest.closeMain;
import static qsbk.app.werewolf.ui.MainJobsTest.settle;
import static qsbk.app.werewolf.ui.MainJobsTest.shown;
import static qsbk.app.werewolf.ui.MainJobsTest.startMain;
import static qsbk.app.werewolf.ui.MainJobsTest.started;

/** The services and receivers: update download, floating window, network change, push. */
public class ServicesTest extends AppTestBase {
    /**
     * Set only by the floating-window test; close pauses, stops and destroys it when set, so a
     * room screen doesn't outlive its test.
     */
    private ActivityController<RoomActivity> room;

    /**
     * Order matters: the main screen closes first, which also disconnects the game socket, then
     * any room, then GameServer.release(0, null, null) sets the offered release back to version 0
     * with no notes or file, replacing what the update test set.
     */
    @After
    public void close() {
        closeMain();
        if (room != null) room.pause().stop().destroy();
        GameServer.release(0, null, null);
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The next service of this class the app started (others started before it are passed over). */
    private static Intent startedService(Class<?> cls) {
        // Each getNextStartedService call removes an intent from the queue, so intents of other
        // classes are consumed here and a later call won't see them; once the queue is empty the
        // loop ends and the method fails.
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            if (cls.getName().equals(next.getComponent().getClassName())) return next;
        }
        throw new AssertionError(cls.getSimpleName() + " not started");
    }

    @Test
    public void updateCheckOffersTheNewVersionAndTheServiceDownloadsIt() throws Exception {
        // 50,000 bytes that vary with the index ((byte) (i * 31), so index 9 gives 279, kept as
        // 23), so a file cut short, shifted or left zeroed fails the byte comparison at the end.
        byte[] apk = new byte[50000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
        // GameServer now offers release 2 with these notes and this file, which the sign-in inside
        // startMain is expected to surface as the UpdateDialog.
        GameServer.release(2, "修复了一些问题", apk);
        startMain("13911000201", new Intent());
        UpdateDialog update = shown(UpdateDialog.class);
        assertEquals("修复了一些问题", ((TextView) update.findViewById(R.id.update_message)).getText().toString());
        update.findViewById(R.id.update_confirm).performClick();
        // Confirming only asks the app to start VersionService; Robolectric doesn't run it, so the
        // test builds it from the very intent the app sent and delivers one start command (flags
        // 0, start id 1).
        Robolectric.buildService(VersionService.class, startedService(VersionService.class)).create().startCommand(0, 1);
        // One-slot array because the settle lambda can't assign a local; the lambda drains started
        // activities until one with ACTION_VIEW appears, which is the install request.
        Intent[] install = new Intent[1];
        settle("the installer", () -> {
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) install[0] = next;
            return install[0] != null;
        });
        // The intent must carry the Android package MIME type, and the path of its data URI must
        // name a file holding exactly the bytes GameServer served.
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
    }

    @Test
    public void floatingWindowShowsWhileAGameIsAwayAndLeadsBack() {
        // signIn returns the account whose id picks the GameServer user; opening a room in area N
        // for that user leaves a game under way.
        Room game = GameServer.openRoom("N", GameServer.userById(signIn("13911000202").id));
        // The same three extras the main screen's rejoin sends, so the room screen opens into that
        // game.
        Intent enter = new Intent(app(), RoomActivity.class).putExtra("area", "N").putExtra("roomId", game.id).putExtra("playerCount", game.size);
        room = Robolectric.buildActivity(RoomActivity.class, enter).setup();
        // Pausing takes the game into the background, which is when FlowViewService is expected to
        // be started; startedService fails if it wasn't.
        room.pause();
        ServiceController<FlowViewService> service = Robolectric.buildService(FlowViewService.class, startedService(FlowViewService.class)).create();
        WindowManager windows = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        View bubble = null;
        // Of all the views the shadow window manager holds, the last FlowView found is taken as
        // the bubble.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) if (v instanceof FlowView) bubble = v;
        assertNotNull(bubble);
        assertEquals(WindowManager.LayoutParams.TYPE_TOAST, ((WindowManager.LayoutParams) bubble.getLayoutParams()).type);
        // Tapping the bubble must start RoomActivity again and make the service stop itself;
        // destroying the service must then take the bubble out of the window manager.
        bubble.performClick();
        started(RoomActivity.class);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().contains(bubble));
    }

    /** The local broadcasts of this action sent from now on. */
    private static List<Intent> heard(String action) {
        // The receiver appends to the list it returns, so callers read the list later; it sees
        // only broadcasts sent through LocalBroadcastManager after this call.
        List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(action));
        return heard;
    }

    @Test
    public void networkChangesReachTheRoomsWhenOnlineOrDropThePings() {
        signIn("13911000203");
        List<Intent> heard = heard("network_change");
        // A system connectivity broadcast while the default network is up; the app is expected to
        // pass it on as exactly one local network_change.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle("network_change", () -> heard.size() == 1);

        // If no ping value exists yet, the pinger is pointed at GameServer's API port and given
        // time to produce one, so the drop checked below is a real change from a value to null.
        if (PingUtils.getInstance().getPingValue() == null) {
            PingUtils.getInstance().setPrePingUrl("rtmp://dev.game.example:" + GameServer.API_PORT);
            settle("the pings", () -> PingUtils.getInstance().getPingValue() != null);
        }
        // No active network info means offline: the second connectivity broadcast must clear the
        // ping value and must not add a network_change, hence the count still at 1.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle("the pings dropped", () -> PingUtils.getInstance().getPingValue() == null);
        assertEquals(1, heard.size());
    }

    /**
     * Delivers JSON under the MESSAGE extra of the push SDK's action, then calls settle with an
     * always-true condition, which can't time out, so work the receiver posts to the main looper
     * gets its turn before the assertions.
     */
    private static void push(String json) {
        app().sendBroadcast(new Intent("com.ixintui.action.MESSAGE").putExtra("com.ixintui.MESSAGE", json));
        settle("the push", () -> true);
    }

    /**
     * Reads the notification posted under this id from the shadow NotificationManager; each push
     * type is checked under the id the test expects for it.
     */
    private static Notification notice(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void pushTokenIsBoundAndEachPushTypeIsHandled() {
        MainActivity main = startMain("13911000204", new Intent());
        State.User me = GameServer.userById(AccountManager.getInstance().getUserId());
        // The push SDK's result broadcast carries the device token; binding must reach both the
        // GameServer user and the pushBind preference before settle returns.
        app().sendBroadcast(new Intent("com.ixintui.action.RESULT").putExtra("com.ixintui.ADDITION", "token-204"));
        settle("the bound token", () -> "token-204".equals(me.pushToken) && "token-204".equals(PreferenceUtils.instance().getString("pushBind", "")));

        // A user_follow push sets the fourth tab's badge to its unread_count and posts a
        // notification whose tap opens the friend tab.
        push("{\"type\":\"user_follow\",\"message\":\"小明关注了你\",\"unread_count\":2}");
        TextView badge = ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).findViewById(R.id.tv_tips);
        assertEquals("2", badge.getText().toString());
        assertEquals("friend", shadowOf(notice(12002).contentIntent).getSavedIntent().getStringExtra("tab_target_select"));
        // system_notice and message both post under id 12003, so the second notification replaces
        // the first and the text read back is the newest.
        push("{\"type\":\"system_notice\",\"message\":\"停服维护\"}");
        assertEquals("停服维护", notice(12003).extras.getString(Notification.EXTRA_TEXT));
        push("{\"type\":\"message\",\"message\":\"好友发了新消息\"}");
        assertEquals("好友发了新消息", notice(12003).extras.getString(Notification.EXTRA_TEXT));
        // extra is itself a JSON string inside the push JSON, hence the doubled escaping; its
        // redirect_id and title become the notification intent's tab_target_value and the
        // notification title.
        push("{\"type\":\"game\",\"message\":\"新玩法\",\"extra\":\"{\\\"redirect_id\\\":\\\"R\\\",\\\"title\\\":\\\"活动\\\"}\"}");
        Intent game = shadowOf(notice(12004).contentIntent).getSavedIntent();
        assertEquals("R", game.getStringExtra("tab_target_value"));
        assertEquals("活动", notice(12004).extras.getString(Notification.EXTRA_TITLE));

        // With a running task whose base activity is MainActivity, the invite_friend push is
        // expected to fill the main screen's invite view directly.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app(), MainActivity.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        push("{\"type\":\"invite_friend\",\"message\":\"{\\\"id\\\":9,\\\"name\\\":\\\"邀请人\\\",\\\"room_id\\\":1234}\"}");
        assertEquals("邀请人", ((TextView) main.findViewById(R.id.invite_view).findViewById(R.id.tv_name)).getText().toString());
        // With no running tasks, a group_invite push is instead expected to go out as a local
        // group_invite_resend carrying the invite, whose content_id is the group_id 88; the
        // listener is registered before the push so it catches it.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        List<Intent> resent = heard("group_invite_resend");
        push("{\"type\":\"group_invite\",\"message\":\"{\\\"id\\\":9,\\\"name\\\":\\\"队长\\\",\\\"group_id\\\":88,\\\"game_type\\\":\\\"N\\\"}\"}");
        assertEquals(88, ((InviteContent) resent.get(0).getSerializableExtra("invite_data")).content_id);

        // With an empty process list, the month_card_expire message must be both cached under its
        // type name and posted as a notification.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        push("{\"type\":\"month_card_expire\",\"message\":\"月卡明天到期\"}");
        assertEquals("月卡明天到期", AppController.getInstance().getACache().getAsString("month_card_expire"));
        assertEquals("月卡明天到期", notice(12007).extras.getString(Notification.EXTRA_TEXT));
        // A type outside the cases above still gets a notification, under id 12005.
        push("{\"type\":\"other\",\"message\":\"其它消息\"}");
        assertEquals("其它消息", notice(12005).extras.getString(Notification.EXTRA_TEXT));

        // system_logout must sign the account out and start SplashActivity.
        push("{\"type\":\"system_logout\"}");
        assertFalse(AccountManager.getInstance().isLogin());
        started(SplashActivity.class);
    }
}
