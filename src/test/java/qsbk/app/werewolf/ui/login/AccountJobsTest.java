/*
 * Covers account work around the main screen: profile set-up and edit, the settings dialog, and
 * forced logout when the server no longer knows the token. Before each test the camera and
 * microphone are granted, the account is signed in and its server record is kept in server, which
 * tests change and read back. editProfile clears that record's gender and birthday and signs in
 * again, so the main screen routes to the profile editor; settings tests open the dialog from a
 * freshly built main screen. The after-method finishes whichever of main and edit were opened.
 */
package qsbk.app.werewolf.ui.login;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.UserProtocolDialog;
import qsbk.app.werewolf.ui.MainActivity;
import qsbk.app.werewolf.ui.SplashActivity;
import qsbk.app.werewolf.ui.common.NetworkDiagnosisActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.DateUtils;
import qsbk.app.werewolf.wxapi.WXEntryActivity;
import stubs.server.GameServer;
import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profile set-up and edit (the avatar up to the Qiniu SDK), the settings dialog (logout,
 * protocol, network diagnosis), forced logout on a -103 answer.
 */
public class AccountJobsTest extends AppTestBase {
    private static final String PHONE = "13901100003";
    private MainActivity main;
    private EditAvatarAndNameActivity edit;
    /**
     * Server-side record of the signed-in account, set by the before-method and read by every
     * test.
     */
    private State.User server;

    @Before
    public void signedIn() {
        grantCameraAndMicrophone();
        signIn(PHONE);
        server = GameServer.userByPhone(PHONE);
    }

    @After
    public void finishMain() {
        if (main != null) main.finish();
        if (edit != null) edit.finish();
    }

    private Dialog openSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.action_setting).performClick();
        // Relies on the settings dialog being the last dialog shown by the click.
        return ShadowDialog.getLatestDialog();
    }

    /** The main screen sends a user without gender and birthday to the editor (set-up after a first sign-in). */
    private void editProfile(boolean first) {
        // Gender u and a zero birthday make the profile incomplete; signing in again lets the
        // client pick up that state.
        server.gender = "u";
        server.birth = 0;
        signIn(PHONE);
        PreferenceUtils.instance().putBoolean("guide_home", true);
        // isFirst decides between first set-up and plain edit; the set-up form also offers
        // third-party binding.
        PreferenceUtils.instance().putBoolean("isFirst", first);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the next 500 ms of the main looper's delayed work, so the hand-off to the editor
        // has happened before it is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        edit = nextActivity(EditAvatarAndNameActivity.class);
        // The gender picker shows only after the profile has come back from the server.
        waitFor("the profile from the server", () -> edit.findViewById(R.id.iv_gender_select).isShown());
    }

    private static void pickBirthday(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based as in Calendar, so Calendar.MAY is 4.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the date callback so the chosen date reaches the form before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstSignInSetsUpTheProfileOnTheServer() {
        editProfile(true);
        assertTrue(edit.findViewById(R.id.third_type_layout).isShown());
        ((TextView) edit.findViewById(R.id.username)).setText("夜行狼");
        edit.findViewById(R.id.gender_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.female).performClick();
        edit.findViewById(R.id.birthday_layout).performClick();
        pickBirthday(1995, Calendar.MAY, 20);
        edit.findViewById(R.id.ic_login_edit_next).performClick();
        waitFor("the server's profile", () -> "夜行狼".equals(server.name));
        assertEquals("f", server.gender);
        // The birthday is stored as the milliseconds of the chosen day parsed with the yyyy-MM-dd
        // pattern.
        assertEquals(DateUtils.stringToDate("1995-05-20", "yyyy-MM-dd").getTime(), server.birth);
        nextActivity(MainActivity.class).finish();
    }

    @Test
    public void bindingQqInTheSetUpKeepsTheSession() {
        editProfile(true);
        edit.findViewById(R.id.qq_layout).performClick();
        waitFor("the bind", () -> "获取成功，已绑定".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one third-party bind is recorded on the server, and the client stays signed in.
        assertEquals(1, server.thirdBinds.size());
        assertTrue(AccountManager.getInstance().isLogin());
    }

    @Test
    public void aNameWithABackslashReachesTheServerAsTyped() {
        editProfile(false);
        ((TextView) edit.findViewById(R.id.username)).setText("夜行\\n狼");
        edit.findViewById(R.id.ic_login_edit_next).performClick();
        waitFor("the server's profile", () -> "夜行\\n狼".equals(server.name));
    }

    @Test
    public void aWeChatCodeBroadcastByAnotherAppIsNotTraded() throws Exception {
        editProfile(true);
        edit.findViewById(R.id.wechat_layout).performClick();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(EditAvatarAndNameActivity.WX_STATE)
                .putExtra("state", EditAvatarAndNameActivity.WX_STATE).putExtra("code", "another-apps-code"));
        // Idles, waits a second for background work and idles again, so a traded code would have
        // had time to produce the failure toast.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals("微信授权失败", ShadowToast.getTextOfLatestToast());
        // WeChat's own answer is still awaited and traded
        assertTrue(nextActivity(WXEntryActivity.class).isFinishing());
        waitFor("the token trade to fail", () -> "微信授权失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void profileRefusesAFutureBirthdayAndAOneLetterName() {
        String name = server.name;
        editProfile(false);
        edit.findViewById(R.id.birthday_layout).performClick();
        // A date in next year is refused with a toast and the birthday field stays empty.
        pickBirthday(Calendar.getInstance().get(Calendar.YEAR) + 1, Calendar.JANUARY, 1);
        assertEquals("日期不得大于今天", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) edit.findViewById(R.id.birthday)).getText().toString());
        ((TextView) edit.findViewById(R.id.username)).setText("狼");
        edit.findViewById(R.id.ic_login_edit_next).performClick();
        // A one-character name is refused before any request: the editor stays open and the server
        // name is unchanged.
        assertEquals("用户名太短了，最少2位", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals(name, server.name);
    }

    @Test
    public void avatarGetsAnUploadTokenAndGoesToQiniu() throws Exception {
        editProfile(false);
        edit.findViewById(R.id.avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.album).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        File photo = new File(edit.getCacheDir(), "photo.jpg");
        // The photo only has to exist for the pick and crop steps; three bytes are enough.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The crop request follows the pick, and its EXTRA_OUTPUT names the file that the cropped
        // image has to be written to.
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(cropped.getPath()).toPath(), new byte[]{1, 2, 3});
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        // The stand-in's upload token is no Qiniu-signed token, so the SDK refuses it before any network use.
        waitFor("Qiniu's answer", () -> "invalid token".equals(ShadowToast.getTextOfLatestToast()));
        // The server avatar stays empty because the upload never completed.
        assertEquals("", server.avatar);
    }

    @Test
    public void logoutEndsTheSessionAndShowsTheLoginForm() {
        Dialog settings = openSettings();
        settings.findViewById(R.id.login_or_logout).performClick();
        waitFor("the logout", () -> "已退出登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AccountManager.getInstance().isLogin());
        // Logout clears the token on the server as well as the local session.
        assertNull(server.token);
        SplashActivity splash = nextActivity(SplashActivity.class);
        waitFor("the login form", () -> screenText(splash).contains("手机号登录"));
    }

    @Test
    public void protocolShowsTheBundledPage() {
        openSettings().findViewById(R.id.protocol).performClick();
        Dialog protocol = ShadowDialog.getLatestDialog();
        assertTrue(protocol instanceof UserProtocolDialog);
        WebView page = protocol.findViewById(R.id.protocol);
        // The protocol is loaded from the app's bundled assets.
        assertEquals("file:///android_asset/protocol.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void longPressOnTheVersionOpensTheNetworkDiagnosis() {
        openSettings().findViewById(R.id.version_tip).performLongClick();
        NetworkDiagnosisActivity diagnosis = nextActivity(NetworkDiagnosisActivity.class);
        // Waits for the report, because the diagnosis fills it in after the screen has opened.
        waitFor("the report", () -> screenText(diagnosis).contains("HTTP: "));
        assertTrue(screenText(diagnosis).contains("网络诊断: http://live.app.example"));
        diagnosis.finish();
    }

    @Test
    public void tokenTheServerForgotLogsOutToTheLoginForm() {
        String stale = AccountManager.getInstance().getToken();
        // Signing in again replaces the server's token, so the one saved above is no longer known
        // to the server.
        signIn(PHONE);
        AccountManager.getInstance().setToken(stale);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The server's refusal of the stale token sends the client to the splash screen with the
        // login form.
        SplashActivity splash = nextActivity(SplashActivity.class);
        waitFor("the login form", () -> screenText(splash).contains("手机号登录"));
        assertFalse(AccountManager.getInstance().isLogin());
    }
}
