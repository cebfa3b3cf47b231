/*
 * Runs a month-card purchase behind an empty layout. The first onResume shows a MonthCardPayDialog
 * for the price from the intent, and any later onResume closes the activity. Each of the Alipay
 * and WeChat paths asks the server for a "monthcard" order on its own channel, stores record_id,
 * and passes the order string to the inherited payment call. Failures go to statPayFailed. A
 * success callback reloads the month-card expiry, stores it in AccountManager, broadcasts
 * "refresh_month_card" and finishes.
 */
package qsbk.app.werewolf.ui.pay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.ToastUtil;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.pay.GoodsPayConfirmDialog;
import qsbk.app.werewolf.dialog.pay.MonthCardPayDialog;
import qsbk.app.werewolf.network.ApiClient;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.AppHelper;

/**
 * 使用说明：调用launch设置好价格，打开后弹出月卡支付框，再次回到前台时自动关闭退出
 */

public class PayNoUIActivity extends BasePayActivity {

    /**
     * Stays null until the first onResume, and onResume uses this to tell the first resume from
     * later ones. It holds a MonthCardPayDialog.
     */
    private GoodsPayConfirmDialog mConfirmDialog;

    private int mPrice;

    /**
     * The price is cast to int before it is stored, so 9.9 arrives as 9.
     */
    public static void launch(Context context,double price){
        Intent intent = new Intent(context,PayNoUIActivity.class);
        intent.putExtra("price",(int)price);
        context.startActivity(intent);
        AppHelper.noOverridePendingTransition(context);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {
        // Falls back to 0 when the intent has no "price" extra.
        mPrice = getIntent().getIntExtra("price",0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.pay_activity_empty;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume shows the dialog. Any later resume, for example coming back after the
        // dialog or another screen took the foreground, finishes the activity.
        if(mConfirmDialog==null){
            mConfirmDialog = new MonthCardPayDialog(this,mPrice);
            mConfirmDialog.show();
        }else{
            finish();
        }
    }

    @Override
    protected String getAlipayRequestUrl(float price) {
        // Both channels use the same goods charge endpoint, base URL + "/charge/" + appFlag +
        // "/goods". Here the URL is only handed to the payment call and the failure stats.
        return ApiClient.getInstance().getBaseUrl() + String.format("/charge/%1$s/goods", appFlag);
    }

    @Override
    protected String getWechatPayRequestUrl(float price) {
        return ApiClient.getInstance().getBaseUrl() + String.format("/charge/%1$s/goods", appFlag);
    }

    /**
     * Goods key sent with each order request, so both channels buy the month card.
     */
    private String getGoodsItem() {
        return "monthcard";
    }


    @Override
    public void do_ali_pay(final float price, final float rewards) {
        // Stops before any request when no user is available, so no order is created without a
        // user.
        if (JsonUtils.getInstance().getUserInfoProvider().getUser() == null) {
            ToastUtil.Long("用户信息出错，请重试");
            return;
        }
        final String url = getAlipayRequestUrl(price);

        // Requests an order on the "ali" channel. The reply's "res" string is what callAlipay
        // receives.
        wrapRequest(ApiManager.getInstance().getPayLoader().getGoodsPay(appFlag, "ali", getGoodsItem()))
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onPreExecute() {
                        // The dialog is not indeterminate and can be cancelled, and onFinished
                        // hides it.
                        progressDialog = ProgressDialog.show(PayNoUIActivity.this, "",
                                JsonUtils.getInstance().getAppContext().getString(R.string.pay_get_payinfo),
                                false, true);
                    }

                    @Override
                    protected void onSuccess(JSONObject data) {
                        final int err = data.optInt("err");
                        if (err == 0) {
                            // Kept in the shared record_id field so the inherited payment flow can
                            // refer to this order later.
                            record_id = data.optLong("record_id");
                            final String res = data.optString("res");
                            callAlipay(err, res, price, rewards, url);
                        } else {
                            // Any non-zero err is shown to the user and recorded as the failure
                            // status, with the same text.
                            final String tip = String.format("返回码不为0，而是%s", err);

                            // The toast is posted through mHandler instead of being shown directly
                            // from the observer callback.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.Long(tip);
                                }
                            });
                            statPayFailed("alipay", url, err, tip);

                        }
                    }

                    @Override
                    protected void onFailed(int statusCode, String error) {
                        statPayFailed("alipay", url, statusCode, error);
                    }

                    @Override
                    protected void onFinished() {
                        hideSavingDialog(progressDialog);
                    }
                });
    }

    @Override
    public void do_wechat_pay(final float price, final float rewards) {
        if (JsonUtils.getInstance().getUserInfoProvider().getUser() == null) {
            ToastUtil.Long("用户信息出错，请重试");
            return;
        }
        final String url = getWechatPayRequestUrl(price);

        // Mirrors do_ali_pay but requests the "wx" channel, calls callWechatPay and labels
        // failures "wechat".
        wrapRequest(ApiManager.getInstance().getPayLoader().getGoodsPay(appFlag, "wx", getGoodsItem()))
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onPreExecute() {
                        progressDialog = ProgressDialog.show(PayNoUIActivity.this, "",
                                JsonUtils.getInstance().getAppContext().getString(R.string.pay_get_payinfo),
                                false, true);
                    }

                    @Override
                    protected void onSuccess(JSONObject data) {
                        final int err = data.optInt("err");
                        if (err == 0) {
                            record_id = data.optLong("record_id");
                            final String res = data.optString("res");
                            callWechatPay(err, res, price, rewards, url);
                        } else {
                            final String tip = String.format("返回码不为0，而是%s", err);

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.Long(tip);
                                }
                            });
                            statPayFailed("wechat", url, err, tip);

                        }
                    }

                    @Override
                    protected void onFailed(int statusCode, String error) {
                        statPayFailed("wechat", url, statusCode, error);
                    }

                    @Override
                    protected void onFinished() {
                        hideSavingDialog(progressDialog);
                    }
                });
    }

    @Override
    protected void doAliPayCallback(Message msg) {
        // A successful payment on either channel ends in refreshMonthCardState. The message and
        // transaction id are not read here.
        refreshMonthCardState();
    }

    @Override
    protected void doWechatCallback(String transaction_id) {
        refreshMonthCardState();
    }

    @Override
    protected void onNoInstallWechat() {
        // Closes the empty activity when WeChat is not installed, so the user is not left on a
        // blank screen.
        finish();
    }

    @Override
    protected void onSetProcessingFailFinish() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshMonthCardState(){
        // finish sits in onFinished and not in onSuccess, so closing the activity does not depend
        // on the config request succeeding.
        wrapRequest(ApiManager.getInstance().getConfigLoader().getMonthCardConfig())
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onSuccess(JSONObject data) {
                        // optLong gives 0 when "mon_card_expire" is missing, and that 0 is then
                        // stored as the expiry.
                        long mon_card_expire = data.optLong("mon_card_expire");
                        AccountManager.getInstance().setMonthCardExpire(mon_card_expire);
                        //发布刷新月卡显示广播
                        LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).sendBroadcast(
                                new Intent("refresh_month_card"));
                    }

                    @Override
                    protected void onFinished() {
                        finish();
                    }
                });
    }
}
