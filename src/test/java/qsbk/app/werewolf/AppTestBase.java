package qsbk.app.werewolf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import org.json.JSONObject;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.LogicalSocketClient;
import qsbk.app.werewolf.utils.WerewolfSocketClient;

import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.network.ApiClient;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.utils.ServerUrls;
import stubs.server.GameServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game server stand-in and points the app at it through its own host setting
 * (test_mode "1"), as the hidden host setting screen does.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startServer() {
        GameServer.start();
    }

    /** The app's requests (its ApiObservers) subscribed in this test and not yet answered or dropped. */
    private static AtomicInteger requests = new AtomicInteger();

    @Before
    public void countRequests() {
        requests = new AtomicInteger();
        RxJavaPlugins.setOnObservableSubscribe((source, observer) -> observer instanceof ApiObserver ? new Counted(observer) : observer);
    }

    @Before
    public void pointAtStandIn() {
        if (Boolean.getBoolean("showLog")) ShadowLog.stream = System.out;
        closeSockets();
        PreferenceUtils.instance().putString(ServerUrls.TEST_MODE, "1");
        ServerUrls.init();
        ApiClient.reInit();
        ApiManager.getInstance().reset();
    }

    /**
     * Each test ends with the socket clients closed and the app's requests answered: the app adds the token when a
     * request goes out, so one still waiting for a thread when the next test signs out would go without it, and its
     * -103 would sign that test out.
     */
    @After
    public void endTest() {
        closeSockets();
        awaitRequests();
    }

    /** Waits, with the main looper's clock moving (a view's next frame can hold answers back), until they are all in. */
    public static void awaitRequests() {
        if (requests.get() > 0 && !settles(() -> requests.get() == 0)) fail("timed out waiting for the app's requests to be answered");
    }

    /** Runs the main looper with its clock moving (the screens post delayed work) until the condition holds; false after 15 s. */
    public static boolean settles(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (Boolean.TRUE.equals(condition.call())) return true;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return false;
    }

    /** The socket clients are app-wide singletons: each test starts and ends with both closed. */
    public void closeSockets() {
        WerewolfSocketClient.getInstance().detach();
        WerewolfSocketClient.getInstance().disconnect();
        LogicalSocketClient.getInstance().detach();
        LogicalSocketClient.getInstance().disconnect();
    }

    /**
     * Signs in by phone through the app's own API and stores the account as the login screen does
     * (used by the jobs that start signed in).
     */
    public static WUser signIn(String phone) {
        final JSONObject[] answer = new JSONObject[1];
        ApiManager.getInstance().getAccountLoader().getPhoneSms(phone, "86").subscribe(new ApiObserver() {
            @Override
            protected void onSuccess(JSONObject json) {
                ApiManager.getInstance().getAccountLoader().postPhoneLogin(phone, "86", GameServer.lastSmsCode())
                        .subscribe(new ApiObserver() {
                            @Override
                            protected void onSuccess(JSONObject json) {
                                answer[0] = json;
                            }
                        });
            }
        });
        waitFor("phone sign-in", () -> answer[0] != null);
        WUser user = JsonUtils.fromJson(answer[0].optJSONObject("user").toString(), WUser.class);
        AccountManager.getInstance().setUser(user);
        AccountManager.getInstance().setToken(answer[0].optString("token"));
        AccountManager.getInstance().setUserSig(answer[0].optString("usersig"));
        return user;
    }

    /**
     * The balance answers ({"coin":...}) the app has taken in on its main thread. A test that changes the balance
     * waits first for the screen's own reads: one answered before the change could otherwise land after the new one.
     */
    public static long balanceAnswers() {
        return ShadowLog.getLogsForTag("NetRequest").stream().filter(l -> l.msg.startsWith("{\"coin\":")).count();
    }

    /** Counts an ApiObserver's request from its subscription until it ends or is dropped. */
    private static class Counted implements Observer<Object>, Disposable {
        private final Observer<Object> actual;
        private final AtomicInteger count = requests;
        private final AtomicBoolean ended = new AtomicBoolean();
        private Disposable upstream;

        @SuppressWarnings("unchecked")
        Counted(Observer<?> actual) {
            this.actual = (Observer<Object>) actual;
        }

        private void end() {
            if (ended.compareAndSet(false, true)) count.decrementAndGet();
        }

        @Override
        public void onSubscribe(Disposable d) {
            upstream = d;
            count.incrementAndGet();
            actual.onSubscribe(this);
        }

        @Override
        public void onNext(Object value) {
            actual.onNext(value);
        }

        @Override
        public void onError(Throwable e) {
            try {
                actual.onError(e);
            } finally {
                end();
            }
        }

        @Override
        public void onComplete() {
            try {
                actual.onComplete();
            } finally {
                end();
            }
        }

        @Override
        public void dispose() {
            upstream.dispose();
            end();
        }

        @Override
        public boolean isDisposed() {
            return upstream.isDisposed();
        }
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting for " + what);
    }

    /** Grants what the permission gate before the main screen asks the user for. */
    public static void grantCameraAndMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** Waits for the app to start an activity of the given class, and starts it as the system would. */
    public static <T extends Activity> T nextActivity(Class<T> cls) {
        final Intent[] next = new Intent[1];
        waitFor(cls.getSimpleName() + " to be started", () -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                next[0] = intent;
            }
            return next[0] != null;
        });
        return Robolectric.buildActivity(cls, next[0]).setup().get();
    }

    /** Taps the keys of the login screen's number keyboard. */
    public static void type(View keyboard, String digits) {
        for (char c : digits.toCharArray()) {
            findText(keyboard, String.valueOf(c)).performClick();
        }
    }

    /** Clicks the nearest clickable view that holds the text. */
    public static void clickText(View root, String text) {
        View view = findText(root, text);
        while (view != null && !view.isClickable()) view = (View) view.getParent();
        if (view == null) fail("no clickable " + text);
        view.performClick();
    }

    public static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Prints the screen's texts and writes a picture of it to target/NAME.png (native graphics only). */
    public static void show(String name, Activity activity) throws Exception {
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")\n" + screenText(activity));
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        endAnimations(root);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A direct draw doesn't move the views' animations on (a slide-in would stay off screen): each is ended. */
    private static void endAnimations(View view) {
        view.clearAnimation();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) endAnimations(((ViewGroup) view).getChildAt(i));
    }

    /** The texts of the visible text views of a screen, one a line. */
    public static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }
}
