/*
 * Drives the login form of SplashActivity through its sign-in paths and checks what GameServer and
 * AccountManager recorded afterwards. Each test starts from a cleared account, with camera and
 * microphone granted and the form on screen. signedInUser waits for MainActivity and looks up the
 * server's record by the user id the app stored. The host-setting test moves ApiClient to another
 * base URL, so backToStandIn reruns pointAtStandIn after every test; JUnit runs this subclass
 * @After before the base class's endTest.
 */
package qsbk.app.werewolf.ui.login;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.werewolf.AppTestBase;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.network.ApiClient;
import qsbk.app.werewolf.ui.MainActivity;
import qsbk.app.werewolf.ui.SplashActivity;
import qsbk.app.werewolf.ui.common.HostSettingActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.ServerUrls;
import qsbk.app.werewolf.wxapi.WXEntryActivity;
import stubs.server.GameServer;
import stubs.server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Third-party sign-in (QQ, Weibo; WeChat's code can't be traded at WeChat's server here), phone sign-in errors, the
 * hidden host setting, the push bind at sign-in.
 */
public class SignInJobsTest extends AppTestBase {
    private SplashActivity login;

    @Before
    public void showLoginForm() {
        // The account is cleared before the splash is built because a signed-in launch shows the
        // progress instead of the login form.
        AccountManager.getInstance().clearAccount();
        grantCameraAndMicrophone();
        login = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The form appears only after the splash's own work runs, so the main looper is idled
        // until its text shows.
        waitFor("the login form", () -> screenText(login).contains("手机号登录"));
    }

    @After
    public void backToStandIn() {
        pointAtStandIn();
    }

    /**
     * Takes the MainActivity start that a finished sign-in triggers and finishes that screen at
     * once. It then reads the server's record for the id AccountManager now holds. A sign-in that
     * never reaches main fails inside nextActivity after 15 s.
     */
    private State.User signedInUser() {
        MainActivity main = nextActivity(MainActivity.class);
        main.finish();
        return GameServer.userById(AccountManager.getInstance().getUserId());
    }

    @Test
    public void qqSignInReachesMain() {
        login.findViewById(R.id.btn_qq).performClick();
        // The button alone carries the sign-in through to main. The server record's sns field
        // names the provider the account came from.
        assertEquals("qq", signedInUser().sns);
    }

    @Test
    public void weiboSignInBindsThePushToken() {
        // The broadcast hands the app a push token before any sign-in, and setPackage limits
        // delivery to this app. The sign-in that follows must pass that token and its push name on
        // to the server.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.ixintui.action.RESULT")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("com.ixintui.ADDITION", "push-jobsA"));
        login.findViewById(R.id.btn_sina).performClick();
        State.User user = signedInUser();
        assertEquals("wb", user.sns);
        // The bind can land after main has started, so it is polled rather than asserted at once.
        waitFor("the push bind", () -> "push-jobsA".equals(user.pushToken));
        assertEquals("ixintui", user.pushName);
    }

    @Test
    public void weChatCodeComesBackThroughTheEntryScreenAndGoesToWeChatsServer() {
        login.findViewById(R.id.btn_wechat).performClick();
        // The entry screen finishes as soon as it is set up. The outcome is then read from the
        // toast and from an account that is still signed out.
        assertTrue(nextActivity(WXEntryActivity.class).isFinishing());
        waitFor("the token trade to fail", () -> "微信授权失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AccountManager.getInstance().isLogin());
    }

    @Test
    public void phoneNumberMustHaveElevenDigits() {
        login.findViewById(R.id.btn_phone).performClick();
        // Ten digits must leave the code button disabled. lastCode is taken before the click so
        // that a new code request would show as a change.
        type(login.findViewById(R.id.keyboard), "1390110000");
        assertFalse(login.findViewById(R.id.get_verify_code).isEnabled());
        String lastCode = GameServer.lastSmsCode();
        // The extra "12" makes twelve digits typed. performClick still runs the button's listener,
        // and the listener answers with the eleven-digit toast.
        type(login.findViewById(R.id.keyboard), "12");
        login.findViewById(R.id.get_verify_code).performClick();
        assertEquals("手机号应为11位", ShadowToast.getTextOfLatestToast());
        // An unchanged lastSmsCode shows that no code request reached the server, and the code
        // form stays hidden.
        assertEquals(lastCode, GameServer.lastSmsCode());
        assertFalse(login.findViewById(R.id.verify_code_layout).isShown());
    }

    @Test
    public void aShorterNumberAbroadCanAskForACode() {
        login.findViewById(R.id.btn_phone).performClick();
        login.findViewById(R.id.country_icon).performClick();
        String tag = login.getString(R.string.country_search_hint);
        // The country list is a fragment tagged with the search-hint string. Both the fragment and
        // its view must exist before the list can be reached as the picker's second child.
        waitFor("the country list", () -> login.getSupportFragmentManager().findFragmentByTag(tag) != null
                && login.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        ViewGroup picker = (ViewGroup) login.getSupportFragmentManager().findFragmentByTag(tag).getView();
        ((ListView) picker.getChildAt(1)).performItemClick(null, 4, 4); // US, +1
        // Ten digits, which the default country rejected above, enable the button once the other
        // country is chosen.
        type(login.findViewById(R.id.keyboard), "2025550123");
        assertTrue(login.findViewById(R.id.get_verify_code).isEnabled());
    }

    @Test
    public void wrongCodeGetsTheServersAnswer() {
        login.findViewById(R.id.btn_phone).performClick();
        type(login.findViewById(R.id.keyboard), "13901100002");
        login.findViewById(R.id.get_verify_code).performClick();
        waitFor("the code form", () -> login.findViewById(R.id.verify_code_layout).isShown());
        // Chooses a six-digit code that differs from the one the server sent, so the check can't
        // pass by chance: a sent 111111 gets 222222, and any other code gets 111111.
        String wrong = GameServer.lastSmsCode().equals("111111") ? "222222" : "111111";
        // No submit click follows, because typing the code alone sends it and brings back the
        // server's error toast.
        type(login.findViewById(R.id.keyboard), wrong);
        waitFor("the answer", () -> "验证码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AccountManager.getInstance().isLogin());
        assertTrue(login.findViewById(R.id.verify_code_layout).isShown());
    }

    @Test
    public void sevenTapsOpenTheHostSettingWhichSwitchesTheServer() {
        for (int i = 0; i < 7; i++) login.findViewById(R.id.login_origin_layout).performClick();
        HostSettingActivity hosts = nextActivity(HostSettingActivity.class);
        // Before the switch, ApiClient uses ServerUrls.BASE_URL, which pointAtStandIn set through
        // ServerUrls.init in test mode.
        assertEquals(ServerUrls.BASE_URL, ApiClient.getInstance().getBaseUrl());
        String standIn = ApiClient.getInstance().getBaseUrl();
        // btn_test2 moves ApiClient to a fixed test host and shows it on screen. The change
        // outlives this test until backToStandIn resets it.
        hosts.findViewById(R.id.btn_test2).performClick();
        assertEquals("已切换到测试环境", ShadowToast.getTextOfLatestToast());
        assertEquals("http://test-api.game.example", ApiClient.getInstance().getBaseUrl());
        assertTrue(screenText(hosts).contains("api: http://test-api.game.example"));
        assertFalse(standIn.equals(ApiClient.getInstance().getBaseUrl()));
        hosts.finish();
        // The result code read after finish is the one the screen set, RESULT_OK here.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(hosts).getResultCode());
    }
}
