/*
 * Hands out one lazily built instance of each API wrapper from a process-wide singleton. Each
 * getter reads its soft reference; if the field is null or the collector has cleared the referent,
 * it builds a new wrapper and stores a fresh reference to it. reset drops all four references, so
 * the next getter calls rebuild.
 */
package qsbk.app.werewolf.network.account;

import java.lang.ref.SoftReference;

public class ApiManager {

    /**
     * A soft reference lets the wrapper be reclaimed under memory pressure; the getter then
     * quietly builds a new one.
     */
    private SoftReference<AccountApi> mAccountLoader;

    private SoftReference<ConfigApi> mConfigLoader;

    private SoftReference<PayApi> mGiftLoader;

    private SoftReference<GameApi> mGameLoader;

    private ApiManager() {
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and class
     * initialization makes that happen once.
     */
    private static class InstanceHolder {
        private static final ApiManager INSTANCE = new ApiManager();
    }

    public static ApiManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public AccountApi getAccountLoader() {
        AccountApi loader = mAccountLoader == null ? null : mAccountLoader.get();
        if (loader == null) {
            loader = new AccountApi();
            mAccountLoader = new SoftReference<AccountApi>(loader);
        }
        return loader;
    }

    public ConfigApi getConfigLoader() {
        ConfigApi loader = mConfigLoader == null ? null : mConfigLoader.get();
        if (loader == null) {
            loader = new ConfigApi();
            mConfigLoader = new SoftReference<ConfigApi>(loader);
        }
        return loader;
    }

    public PayApi getPayLoader() {
        PayApi loader = mGiftLoader == null ? null : mGiftLoader.get();
        if (loader == null) {
            loader = new PayApi();
            mGiftLoader = new SoftReference<PayApi>(loader);
        }
        return loader;
    }

    public GameApi getGameLoader() {
        GameApi loader = mGameLoader == null ? null : mGameLoader.get();
        if (loader == null) {
            loader = new GameApi();
            mGameLoader = new SoftReference<GameApi>(loader);
        }
        return loader;
    }

    /**
     * Wrappers already handed out keep working; only later getter calls get new instances.
     */
    public void reset() {
        mAccountLoader = null;
        mConfigLoader = null;
        mGiftLoader = null;
        mGameLoader = null;
    }
}
