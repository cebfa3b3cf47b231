/*
 * Drives the app's start path under Robolectric. The launcher intent is looked up through the
 * package manager and opens the splash activity. With a cleared account it shows the login form,
 * and the phone sign-in is then walked through the on-screen keypad and the server's last issued
 * SMS code until the main activity opens. Each test clears the stored account first, so the result
 * does not depend on sign-ins made earlier in the same JVM.
 */
package qsbk.app.werewolf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import qsbk.app.werewolf.ui.MainActivity;
import qsbk.app.werewolf.ui.SplashActivity;
import qsbk.app.werewolf.utils.AccountManager;
import stubs.server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start (README's start command runs this class): the launcher activity under Robolectric shows
 * the login form to a new user, and a phone sign-in against the game server stand-in leads to the
 * main screen. Each screen's texts are printed and pictured under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    /**
     * Checks that the manifest wires both the application class and the launcher entry. It then
     * starts the splash activity with that same intent, so a broken manifest shows up here and not
     * as an empty screen.
     */
    private Activity launch() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppController);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    @Test
    public void newUserSeesTheLoginForm() throws Exception {
        AccountManager.getInstance().clearAccount();
        Activity splash = launch();
        waitFor("the login form", () -> screenText(splash).contains("手机号登录"));
        show("start-login", splash);
    }

    @Test
    public void phoneSignInLeadsToTheMainScreen() throws Exception {
        AccountManager.getInstance().clearAccount();
        // Grants the permissions before the activity chain starts, since the sign-in goes on to
        // create MainActivity.
        grantCameraAndMicrophone();
        Activity splash = launch();
        waitFor("the login form", () -> screenText(splash).contains("手机号登录"));
        splash.findViewById(R.id.btn_phone).performClick();
        String phone = "13800000001";
        // The phone number is entered by key presses on the custom keyboard view, not with
        // setText, so the keypad's own input handling is exercised.
        type(splash.findViewById(R.id.keyboard), phone);
        show("start-phone", splash);
        splash.findViewById(R.id.get_verify_code).performClick();
        waitFor("the code form", () -> splash.findViewById(R.id.verify_code_layout).isShown());
        // Reads the code the server issued for the get-code request, so it has to run after that
        // click and after the code form appears.
        type(splash.findViewById(R.id.keyboard), GameServer.lastSmsCode());
        // Waits for the activity the sign-in starts, which proves the code was accepted.
        MainActivity main = nextActivity(MainActivity.class);
        // Confirms the session belongs to the server's user for this phone, not merely that some
        // main screen opened.
        assertEquals(GameServer.userByPhone(phone).id, AccountManager.getInstance().getUserId());
        show("start-main", main);
    }
}
