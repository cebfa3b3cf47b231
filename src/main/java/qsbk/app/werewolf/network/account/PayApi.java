/*
 * Builds the charge, coupon-exchange, coupon and sticker-purchase requests on a Retrofit-generated
 * PayService, wrapping each with BaseApi.observe so it runs on an I/O thread and answers on the
 * Android main thread. Several public parameters are sent under keys other than their names, and
 * some calls add fixed values, so the comments below trace where each argument goes. The
 * constructor is package-private, and ApiManager creates and caches the instance.
 */
package qsbk.app.werewolf.network.account;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import qsbk.app.werewolf.network.ApiClient;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class PayApi extends BaseApi {

    private PayService mService;

    PayApi() {
        mService = ApiClient.getInstance().create(PayService.class);
    }

    public Observable<ResponseBody> getExchangeList(long lastId, String orderId) {
        // lastId is sent as the last_ts query parameter and orderId as last_id.
        return observe(mService.getExchangeList(lastId, orderId));
    }

    public Observable<ResponseBody> postExchangeCoin() {
        return observe(mService.postExchangeCoin());
    }

    public Observable<ResponseBody> getUserCoupon(long useId) {
        // useId fills the {user_id} segment of /werewolf/user/{user_id}/coupon.
        return observe(mService.getUserCoupon(useId));
    }

    public Observable<ResponseBody> postPayEffect(int id) {
        // Always adds appid=1 to the form body next to stickerid.
        return observe(mService.postPayEffect(id, 1));
    }


    public Observable<ResponseBody> getAliCharge(int rmb, float coin, float gold) {
        // rmb fills {app_id}, coin fills {money} and gold goes under reward, with bycoin fixed at
        // 2. E.g. (1, 60.0f, 6.0f) gives GET /ali/charge/1/60.0?bycoin=2&reward=6.0, because
        // floats become text with their decimal point.
        return observe(mService.getAliCharge(rmb, coin, 2, gold));
    }

    public Observable<ResponseBody> getWxCharge(int rmb, float coin, float gold) {
        // Uses the same mapping and fixed bycoin=2 as getAliCharge, under /wx/charge.
        return observe(mService.getWxCharge(rmb, coin, 2, gold));
    }

    public Observable getGoodsPay(int rmb, String id, String item) {
        // rmb fills {app_id}, id goes under the pay query key and item under item.
        return observe(mService.getGoodsPay(rmb, id, item));
    }

    public Observable<ResponseBody> postSetProcessing(int rmb, String id, long gold, String tradeId) {
        // rmb and id fill the {app_id} and {out_trade_no} path segments; gold is posted as
        // record_id and tradeId as status.
        return observe(mService.postSetProcessing(rmb, id, gold, tradeId));
    }


    interface PayService {

        @GET("/werewolf/exchange/coupon/record")
        Observable<ResponseBody> getExchangeList(
                @Query("last_ts") long lastId,
                @Query("last_id") String orderId
        );

        @POST("/werewolf/exchange/coupon")
        Observable<ResponseBody> postExchangeCoin();

        @GET("/ali/charge/{app_id}/{money}")
        Observable<ResponseBody> getAliCharge(
                @Path("app_id") int rmb,
                @Path("money") float coin,
                @Query("bycoin") int version,
                @Query("reward") float gold
        );

        @GET("/wx/charge/{app_id}/{money}")
        Observable<ResponseBody> getWxCharge(
                @Path("app_id") int rmb,
                @Path("money") float coin,
                @Query("bycoin") int version,
                @Query("reward") float gold
        );

        @GET("/charge/{app_id}/goods")
        Observable<ResponseBody> getGoodsPay(
                @Path("app_id") int id,
                @Query("pay") String pid,
                @Query("item") String appid
        );

        @FormUrlEncoded
        @POST("/set_processing/{app_id}/{out_trade_no}")
        Observable<ResponseBody> postSetProcessing(
                @Path("app_id") int rmb,
                @Path("out_trade_no") String id,
                @Field("record_id") long gold,
                @Field("status") String tradeId
        );

        @GET("/werewolf/user/{user_id}/coupon")
        Observable<ResponseBody> getUserCoupon(@Path("user_id") long userId);

        @FormUrlEncoded
        @POST("/charge/sticker")
        Observable<ResponseBody> postPayEffect(@Field("stickerid") int id, @Field("appid") int appid);

    }

}
