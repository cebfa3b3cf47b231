package qsbk.app.core.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrPosition;

import qsbk.app.core.model.User;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.dialog.SimpleDialog;

/**
 * Gson helpers, and the app-wide holder of the application context, channel and signed-in user.
 * The application calls {@link #init} once at start.
 */
public class JsonUtils {
    /** What the core library needs to know about the signed-in account; the app implements it. */
    public interface UserInfoProvider {
        String getToken();

        User getUser();

        boolean isLogin();

        long getBalance();

        void setBalance(long balance);

        void onLogout(String message);

        void toLogin(Activity activity, int requestCode);
    }

    private static final JsonUtils sInstance = new JsonUtils();
    private static final Gson sGson = new Gson();
    private static long sLastClickTime;

    private Context mAppContext;
    private String mChannel;
    private boolean mRestart;
    private UserInfoProvider mUserInfoProvider;

    protected JsonUtils() {
    }

    public static JsonUtils getInstance() {
        return sInstance;
    }

    public void init(Context context, String channel, UserInfoProvider provider) {
        mAppContext = context.getApplicationContext();
        mChannel = channel;
        mUserInfoProvider = provider;
    }

    /** Marks that the process should end instead of only finishing its screens when the app quits. */
    public void setRestart(boolean restart) {
        mRestart = restart;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public String getChannel() {
        return mChannel;
    }

    public boolean isRestart() {
        return mRestart;
    }

    public UserInfoProvider getUserInfoProvider() {
        return mUserInfoProvider;
    }

    public boolean isLowSpecificationDevice() {
        ActivityManager am = (ActivityManager) mAppContext.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }

    public static <T> T fromJson(String json, TypeToken<T> type) {
        return sGson.fromJson(json, type.getType());
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return sGson.fromJson(json, clazz);
    }

    public static String toJson(Object object) {
        return sGson.toJson(object);
    }

    /** True when called again within 500 ms of the previous call. */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - sLastClickTime < 500;
        sLastClickTime = now;
        return fast;
    }

    public static void showDialogFragment(FragmentActivity activity, SimpleDialog dialog) {
        DialogFragment.newInstance(dialog).show(activity.getSupportFragmentManager(), "dialog");
    }

    public static SlidrConfig getSlidrConfig() {
        return new SlidrConfig.Builder().position(SlidrPosition.LEFT).build();
    }

    /** Turns off the change (cross-fade) animation so frequent item updates do not flicker. */
    public static void weakenRecyclerViewAnimations(RecyclerView recyclerView) {
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        if (animator != null) {
            animator.setChangeDuration(0);
        }
    }
}
