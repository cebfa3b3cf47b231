package qsbk.app.werewolf.network.account;

import io.reactivex.w;

import okhttp3.ae;

import qsbk.app.werewolf.network.ApiClient;

import retrofit2.a.f;
import retrofit2.a.t;

/**
 * Config, gift, sticker, goods and version requests. All of them use the threading set by
 * observe().
 */
public class ConfigApi extends BaseApi {

    private ConfigService mService;

    /**
     * Package-private; ApiManager.getConfigLoader() constructs and caches it.
     */
    ConfigApi() {
        mService = ApiClient.getInstance().create(ConfigService.class);
    }

    public w<ae> getGameConfig() {
        return observe(mService.getGameConfig());
    }

    public w<ae> getCommonConfig() {
        return observe(mService.getCommonConfig());
    }

    /**
     * version goes under the key ver on /config/gift/list.
     */
    public w<ae> getGiftConfig(int version) {
        return observe(mService.getGiftConfig(version));
    }

    public w<ae> getStikerConfig() {
        return observe(mService.getStikerConfig());
    }

    public w<ae> getMonthCardConfig() {
        return observe(mService.getMonthCardConfig());
    }

    public w<ae> getCheckUpdate() {
        // Asks /werewolf/version for version information.
        return observe(mService.getCheckUpdate());
    }

    public w<ae> getMonthCardExpire() {
        return observe(mService.getMonthCardExpire());
    }

    public w<ae> getQrtcConfig() {
        return observe(mService.getQrtcConfig());
    }


    interface ConfigService {
        @f("/werewolf/list/config")
        w<ae> getGameConfig();

        @f("/config/common/list")
        w<ae> getCommonConfig();

        @f("/config/gift/list")
        w<ae> getGiftConfig(@t("ver") int version);

        @f("/config/sticker/list")
        w<ae> getStikerConfig();

        @f("/config/goods/list")
        w<ae> getMonthCardConfig();

        @f("/werewolf/version")
        w<ae> getCheckUpdate();

        @f("/user/month_card_expire")
        w<ae> getMonthCardExpire();

        @f("config/qrtc")
        w<ae> getQrtcConfig();
    }
}
