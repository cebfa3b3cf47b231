/*
 * Fetches configuration and version data, using only GET requests. Each public method calls the
 * Retrofit-generated ConfigService and wraps the result with BaseApi.observe, so the request runs
 * on an I/O thread and the raw ResponseBody is delivered on the Android main thread. The
 * constructor is package-private, and ApiManager creates and caches the instance.
 */
package qsbk.app.werewolf.network.account;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import qsbk.app.werewolf.network.ApiClient;

import retrofit2.http.GET;
import retrofit2.http.Query;

public class ConfigApi extends BaseApi {

    private ConfigService mService;

    ConfigApi() {
        mService = ApiClient.getInstance().create(ConfigService.class);
    }

    public Observable<ResponseBody> getGameConfig() {
        return observe(mService.getGameConfig());
    }

    public Observable<ResponseBody> getCommonConfig() {
        return observe(mService.getCommonConfig());
    }

    /**
     * version is sent as the ver query parameter, e.g. 3 gives GET /config/gift/list?ver=3.
     */
    public Observable<ResponseBody> getGiftConfig(int version) {
        return observe(mService.getGiftConfig(version));
    }

    public Observable<ResponseBody> getStikerConfig() {
        return observe(mService.getStikerConfig());
    }

    public Observable<ResponseBody> getMonthCardConfig() {
        return observe(mService.getMonthCardConfig());
    }

    public Observable<ResponseBody> getCheckUpdate() {
        return observe(mService.getCheckUpdate());
    }

    public Observable<ResponseBody> getMonthCardExpire() {
        return observe(mService.getMonthCardExpire());
    }

    public Observable<ResponseBody> getQrtcConfig() {
        return observe(mService.getQrtcConfig());
    }


    interface ConfigService {
        @GET("/werewolf/list/config")
        Observable<ResponseBody> getGameConfig();

        @GET("/config/common/list")
        Observable<ResponseBody> getCommonConfig();

        @GET("/config/gift/list")
        Observable<ResponseBody> getGiftConfig(@Query("ver") int version);

        @GET("/config/sticker/list")
        Observable<ResponseBody> getStikerConfig();

        @GET("/config/goods/list")
        Observable<ResponseBody> getMonthCardConfig();

        @GET("/werewolf/version")
        Observable<ResponseBody> getCheckUpdate();

        @GET("/user/month_card_expire")
        Observable<ResponseBody> getMonthCardExpire();

        /**
         * Unlike the other paths this one has no leading slash, so Retrofit resolves it relative
         * to the base URL's path instead of the host root. That only makes a difference when the
         * base URL has a path of its own.
         */
        @GET("config/qrtc")
        Observable<ResponseBody> getQrtcConfig();
    }
}
