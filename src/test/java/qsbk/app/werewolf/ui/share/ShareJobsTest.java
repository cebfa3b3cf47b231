/*
 * Walks the path a user takes to the share sheet: signing in, the splash screen (which caches the
 * server's share config), home, the settings dialog and its share button. Each test then picks a
 * target on the ShareActivity sheet by its label and waits for the success toast; the sheet must
 * finish afterwards. The WeChat answer returns through WXEntryActivity and the Weibo share through
 * WbShareActivity, which also stores a Weibo token. close tears down home and splash after each
 * test.
 */
package qsbk.app.werewolf.ui.share;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import qsbk.app.werewolf.AppController;
import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.ui.MainActivity;
import qsbk.app.werewolf.ui.SplashActivity;
import qsbk.app.werewolf.wxapi.WXEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing from the settings' share sheet, with the share config the server sent
 * (/werewolf/list/config, cached under game_share_config). The QQ, Weibo and WeChat stand-ins
 * accept every share.
 */
public class ShareJobsTest extends AppTestBase {
    /**
     * Kept so close can tear them down; settings is reused to reopen the sheet.
     */
    private ActivityController<SplashActivity> splash;
    private ActivityController<MainActivity> main;
    private Dialog settings;

    @After
    public void close() {
        // Torn down in reverse order of creation.
        if (main != null) main.pause().stop().destroy();
        if (splash != null) splash.pause().stop().destroy();
    }

    /** Start (the splash caches the config), home, settings, share: the sheet a user opens. */
    private ShareActivity sheet(String phone) {
        signIn(phone);
        grantCameraAndMicrophone();
        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor("the share config", () -> AppController.getInstance().getACache().getAsString("game_share_config") != null);
        // Three seconds of looper time let the splash move on to home; the next started intent
        // must be MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Built from the splash's intent so home receives its extras.
        main = Robolectric.buildActivity(MainActivity.class, home).setup();
        main.get().findViewById(R.id.action_setting).performClick();
        settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.share).performClick();
        ShareActivity sheet = nextActivity(ShareActivity.class);
        // The share URL comes from the cached config.
        assertTrue(sheet.mShare.url.endsWith("/werewolf/web/share"));
        return sheet;
    }

    private static void closes(ShareActivity sheet) {
        // Idles 300 ms for the sheet's delayed finish before asserting it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void sharedToQqAndQzoneTheSheetReportsSuccessAndCloses() {
        ShareActivity sheet = sheet("13900341001");
        clickText(sheet.getWindow().getDecorView(), "QQ好友");
        waitFor("the QQ result", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        closes(sheet);
        // Cleared so the second wait cannot pass on the first share's toast.
        ShadowToast.reset();
        settings.findViewById(R.id.share).performClick();
        ShareActivity again = nextActivity(ShareActivity.class);
        clickText(again.getWindow().getDecorView(), "QQ空间");
        waitFor("the QZone result", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        closes(again);
    }

    @Test
    public void sharedToWechatTheAnswerComesBackThroughTheEntryScreen() {
        ShareActivity sheet = sheet("13900341003");
        clickText(sheet.getWindow().getDecorView(), "微信好友");
        // The entry screen finishes as soon as it has handed back the answer.
        assertTrue(nextActivity(WXEntryActivity.class).isFinishing());
        waitFor("the WeChat result", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        closes(sheet);
    }

    @Test
    public void sharedToWeiboAfterSigningInToWeibo() {
        ShareActivity sheet = sheet("13900341004");
        clickText(sheet.getWindow().getDecorView(), "新浪微博");
        WbShareActivity weibo = nextActivity(WbShareActivity.class);
        waitFor("the share result", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(weibo.isFinishing());
        // The Weibo sign-in must have stored a valid token.
        assertTrue(AccessTokenStore.readAccessToken(weibo).isSessionValid());
        closes(sheet);
    }
}
