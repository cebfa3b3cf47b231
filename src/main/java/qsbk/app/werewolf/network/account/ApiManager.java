package qsbk.app.werewolf.network.account;

import java.lang.ref.SoftReference;

/**
 * One shared holder for the four API objects. Each one sits behind a SoftReference, so the
 * collector may clear it under memory pressure, and the matching getter then builds a new one.
 */
public class ApiManager {

    private SoftReference<AccountApi> mAccountLoader;

    private SoftReference<ConfigApi> mConfigLoader;

    /**
     * Despite the field name, this holds the PayApi.
     */
    private SoftReference<PayApi> mGiftLoader;

    private SoftReference<GameApi> mGameLoader;

    private ApiManager() {
    }

    /**
     * The holder class creates INSTANCE when getInstance() first loads it, so only one ApiManager
     * ever exists.
     */
    private static class InstanceHolder {
        private static final ApiManager INSTANCE = new ApiManager();
    }

    public static ApiManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public AccountApi getAccountLoader() {
        if (mAccountLoader == null || mAccountLoader.get() == null) {
            AccountApi loader = new AccountApi();
            mAccountLoader = new SoftReference<AccountApi>(loader);
        }
        return mAccountLoader.get();
    }

    public ConfigApi getConfigLoader() {
        if (mConfigLoader == null || mConfigLoader.get() == null) {
            ConfigApi loader = new ConfigApi();
            mConfigLoader = new SoftReference<ConfigApi>(loader);
        }
        return mConfigLoader.get();
    }

    public PayApi getPayLoader() {
        if (mGiftLoader == null || mGiftLoader.get() == null) {
            PayApi loader = new PayApi();
            mGiftLoader = new SoftReference<PayApi>(loader);
        }
        return mGiftLoader.get();
    }

    public GameApi getGameLoader() {
        if (mGameLoader == null || mGameLoader.get() == null) {
            GameApi loader = new GameApi();
            mGameLoader = new SoftReference<GameApi>(loader);
        }
        return mGameLoader.get();
    }

    /**
     * Drops every cached reference. The next getter call constructs a new API object, which calls
     * ApiClient.getInstance().create() again.
     */
    public void reset() {
        mAccountLoader = null;
        mConfigLoader = null;
        mGiftLoader = null;
        mGameLoader = null;
    }
}
