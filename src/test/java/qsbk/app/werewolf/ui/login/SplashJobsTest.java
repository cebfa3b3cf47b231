/*
 * Launches SplashActivity under three starting conditions and checks what follows: signed in with
 * camera and microphone granted, signed out with no active network, and signed in without the
 * permissions. play moves the main looper's clock so the splash progress runs to its end without
 * real waiting. The tests step it by 2100 ms before they expect the screen that comes after the
 * progress. text collects every TextView under a dialog's decor view, whether visible or not.
 */
package qsbk.app.werewolf.ui.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import qsbk.app.werewolf.AppController;
import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.ui.MainActivity;
import qsbk.app.werewolf.ui.SplashActivity;
import qsbk.app.werewolf.utils.AccountManager;
import stubs.server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The splash (config, IM signature, main after the progress; no network → connect-error dialog with
 * retry) and the permission gate before the main screen.
 */
public class SplashJobsTest extends AppTestBase {
    /**
     * One phone number serves both signed-in tests, and GameServer.userByPhone finds its server
     * record.
     */
    private static final String PHONE = "13901100001";
    /**
     * Robolectric's connectivity service, whose active network the offline test clears and later
     * restores.
     */
    private final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);

    private SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Lets the splash progress run for the given time (animations follow the main looper's clock). */
    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Unlike screenText, this ignores visibility and keeps empty texts, adding one line for each
     * TextView in tree order.
     */
    private static String text(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void signedInUserGetsConfigAndSignatureThenMain() {
        grantCameraAndMicrophone();
        signIn(PHONE);
        // Clearing the stored IM signature makes the splash fetch it again. The later wait passes
        // only when the app holds the usersig the server keeps for this phone.
        AccountManager.getInstance().setUserSig(null);
        SplashActivity splash = launch();
        assertTrue(splash.findViewById(R.id.ll_progress).isShown());
        assertFalse(splash.findViewById(R.id.login_origin_layout).isShown());
        // The splash stores the area config in ACache under this key, so the test polls that key
        // until it is filled.
        waitFor("game config", () -> AppController.getInstance().getACache().getAsString("game_area_config_new") != null);
        assertTrue(AppController.getInstance().getACache().getAsString("game_area_config_new").contains("6人欢乐局"));
        waitFor("IM signature", () -> GameServer.userByPhone(PHONE).usersig.equals(AccountManager.getInstance().getUserSig()));
        // Moves the clock past the progress so the splash starts MainActivity and finishes itself.
        play(2100);
        nextActivity(MainActivity.class).finish();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutNetworkTheConnectErrorDialogRetries() {
        AccountManager.getInstance().clearAccount();
        // The current network info is saved so it can be put back before the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = launch();
        // A short clock step is enough for the splash to show its connect-error dialog, and the
        // login form stays hidden behind it.
        play(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog.getWindow().getDecorView()).contains("无法连接服务器"));
        assertFalse(splash.findViewById(R.id.login_origin_layout).isShown());
        // The network is restored before the retry press, so the retry gets through and the login
        // form follows.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        dialog.findViewById(R.id.btn).performClick();
        assertFalse(dialog.isShowing());
        waitFor("the login form", () -> screenText(splash).contains("手机号登录"));
    }

    @Test
    public void withoutCameraTheGateAsksForTheSettingsInsteadOfMain() {
        // Camera and microphone are not granted here, so after the progress the splash stops at
        // the gate dialog instead of starting main.
        signIn(PHONE);
        SplashActivity splash = launch();
        play(2100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog.getWindow().getDecorView()).contains("开启完整体验"));
        // btn_vote opens the app's system details settings. A second null from
        // getNextStartedActivity shows that nothing else, MainActivity included, was started, and
        // the account stays signed in.
        dialog.findViewById(R.id.btn_vote).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(AccountManager.getInstance().isLogin());
    }
}
