/*
 * Runs once when the process starts: it keeps a static reference to itself and a string cache
 * backed by preferences, then sets up the core library, server URLs, image loading, downloads and
 * the IM SDK in that order. AccountInfoProvider lets the core library read and change account
 * state through AccountManager.
 */
package qsbk.app.werewolf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.qiushibaike.core.app.AppContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.liulishuo.filedownloader.FileDownloader;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMSdkConfig;

import qsbk.app.core.model.User;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.ui.SplashActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.ServerUrls;

/**
 * The application: holds the keyed cache and runs the start-up the screens rely on (host set, core context,
 * image pipeline, downloader, IM).
 */
public class AppController extends Application {

    /**
     * Assigned in onCreate; getInstance returns null before the application has been created.
     */
    private static AppController mInstance;

    private ACache mACache;

    public static AppController getInstance() {
        return mInstance;
    }

    public ACache getACache() {
        return mACache;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mACache = new ACache(this);
        // The core library receives the provider here, and its later account calls reach
        // AccountManager through it.
        JsonUtils.getInstance().init(this, "official", new AccountInfoProvider());
        AppContext.init(this);
        // ServerUrls.init runs before the IM setup below, which reads ServerUrls.IM_APP_ID.
        ServerUrls.init();
        Fresco.initialize(this);
        FileDownloader.setup(this);
        TIMManager.getInstance().init(this, new TIMSdkConfig(ServerUrls.IM_APP_ID));
    }

    /**
     * A small persistent cache of strings (mostly JSON) by key.
     */
    public static class ACache {
        private final SharedPreferences mPreferences;

        ACache(Context context) {
            // Private preference file named acache, shared by every key stored through this cache.
            mPreferences = context.getSharedPreferences("acache", Context.MODE_PRIVATE);
        }

        public void put(String key, String value) {
            // apply writes to disk in the background; a getAsString right after already sees the
            // new value from memory.
            mPreferences.edit().putString(key, value).apply();
        }

        public String getAsString(String key) {
            // Gives null for a key never stored or already removed.
            return mPreferences.getString(key, null);
        }

        public void remove(String key) {
            mPreferences.edit().remove(key).apply();
        }
    }

    /**
     * What the core library asks of the signed-in account, answered by AccountManager.
     */
    private static class AccountInfoProvider implements JsonUtils.UserInfoProvider {
        @Override
        public String getToken() {
            return AccountManager.getInstance().getToken();
        }

        @Override
        public User getUser() {
            return AccountManager.getInstance().getUser();
        }

        @Override
        public boolean isLogin() {
            return AccountManager.getInstance().isLogin();
        }

        @Override
        public long getBalance() {
            return AccountManager.getInstance().getBalance();
        }

        @Override
        public void setBalance(long balance) {
            AccountManager.getInstance().setBalance(balance);
        }

        @Override
        public void onLogout(String message) {
            AccountManager.getInstance().logout();
        }

        @Override
        public void toLogin(Activity activity, int requestCode) {
            // Login is handled by SplashActivity, launched with the caller's activity and request
            // code.
            SplashActivity.launch(activity, requestCode);
        }
    }
}
