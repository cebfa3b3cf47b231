package qsbk.app.werewolf.network.account;

import io.reactivex.w;

import okhttp3.ae;

import qsbk.app.werewolf.network.ApiClient;

import retrofit2.a.c;
import retrofit2.a.e;
import retrofit2.a.f;
import retrofit2.a.o;
import retrofit2.a.s;
import retrofit2.a.t;

/**
 * Coupon exchange, charge, goods payment and sticker purchase requests.
 */
public class PayApi extends BaseApi {

    private PayService mService;

    /**
     * Package-private; ApiManager.getPayLoader() constructs and caches it.
     */
    PayApi() {
        mService = ApiClient.getInstance().create(PayService.class);
    }

    /**
     * lastId goes under the key last_ts and orderId under last_id.
     */
    public w<ae> getExchangeList(long lastId, String orderId) {
        return observe(mService.getExchangeList(lastId, orderId));
    }

    public w<ae> postExchangeCoin() {
        return observe(mService.postExchangeCoin());
    }

    public w<ae> getUserCoupon(long useId) {
        return observe(mService.getUserCoupon(useId));
    }

    /**
     * The appid key is always sent as 1.
     */
    public w<ae> postPayEffect(int id) {
        return observe(mService.postPayEffect(id, 1));
    }


    /**
     * bycoin is always sent as 2. The other arguments keep their order on PayService.
     */
    public w<ae> getAliCharge(int rmb, float coin, float gold) {
        return observe(mService.getAliCharge(rmb, coin, 2, gold));
    }

    /**
     * Same as getAliCharge, with bycoin fixed at 2, but on /wx/charge.
     */
    public w<ae> getWxCharge(int rmb, float coin, float gold) {
        return observe(mService.getWxCharge(rmb, coin, 2, gold));
    }

    /**
     * id goes under the key pay and item under item.
     */
    public w getGoodsPay(int rmb, String id, String item) {
        return observe(mService.getGoodsPay(rmb, id, item));
    }

    /**
     * rmb and id fill the {app_id} and {out_trade_no} segments. gold goes under record_id and
     * tradeId under status.
     */
    public w<ae> postSetProcessing(int rmb, String id, long gold, String tradeId) {
        return observe(mService.postSetProcessing(rmb, id, gold, tradeId));
    }


    interface PayService {

        @f("/werewolf/exchange/coupon/record")
        w<ae> getExchangeList(
                @t("last_ts") long lastId,
                @t("last_id") String orderId
        );

        @o("/werewolf/exchange/coupon")
        w<ae> postExchangeCoin();

        @f("/ali/charge/{app_id}/{money}")
        w<ae> getAliCharge(
                @s("app_id") int rmb,
                @s("money") float coin,
                @t("bycoin") int version,
                @t("reward") float gold
        );

        @f("/wx/charge/{app_id}/{money}")
        w<ae> getWxCharge(
                @s("app_id") int rmb,
                @s("money") float coin,
                @t("bycoin") int version,
                @t("reward") float gold
        );

        @f("/charge/{app_id}/goods")
        w<ae> getGoodsPay(
                @s("app_id") int id,
                @t("pay") String pid,
                @t("item") String appid
        );

        @e
        @o("/set_processing/{app_id}/{out_trade_no}")
        w<ae> postSetProcessing(
                @s("app_id") int rmb,
                @s("out_trade_no") String id,
                @c("record_id") long gold,
                @c("status") String tradeId
        );

        @f("/werewolf/user/{user_id}/coupon")
        w<ae> getUserCoupon(@s("user_id") long userId);

        @e
        @o("/charge/sticker")
        w<ae> postPayEffect(@c("stickerid") int id, @c("appid") int appid);

    }

}
