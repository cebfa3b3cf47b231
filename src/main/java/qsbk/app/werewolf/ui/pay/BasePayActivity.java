/*
 * Runs the in-app charge flow for Alipay and WeChat Pay, leaving subclasses to supply the stats
 * URLs and the success callbacks. A do_*_pay call asks the server for a charge, stores the
 * returned record_id, and hands the signed pay info to the SDK. Alipay runs on a background thread
 * and reports through mHandler. WeChat's result arrives as a local broadcast caught by
 * mWechatReceiver. Both paths decode the trade number and report the outcome to the server through
 * setProcessing, using the record_id of the latest charge request, so only one payment should be
 * in flight at a time.
 */
package qsbk.app.werewolf.ui.pay;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.qiushibaike.statsdk.StatAgent;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import qsbk.app.core.utils.ConfigManager;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.core.utils.ToastUtil;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.common.ScreenShotListenActivity;
import qsbk.app.werewolf.utils.ServerUrls;

public abstract class BasePayActivity extends ScreenShotListenActivity {
    /**
     * What tag of messages carrying an Alipay result string from the pay thread to mHandler.
     */
    protected static final int SDK_PAY_FLAG = 1;
    protected static final int SDK_CHECK_FLAG = 2;
    /**
     * Local broadcast action that mWechatReceiver is registered under in onCreate, so WeChat
     * results must be sent with this action.
     */
    public static final String WX_STATE = "werewolf_pay";
    /**
     * Sent with every charge and processing request; PayActivity also embeds it in its stats URLs.
     */
    protected int appFlag = 1;
    protected IWXAPI mWechat;
    /**
     * Set from the server's charge response and sent back with the processing report, so a new
     * charge request overwrites it for later reports.
     */
    protected long record_id;
    protected ProgressDialog progressDialog;

    protected abstract void doAliPayCallback(Message msg);

    protected abstract void doWechatCallback(String extData);

    protected abstract String getAlipayRequestUrl(float money);

    protected abstract String getWechatPayRequestUrl(float money);

    protected void onNoInstallWechat() {
    }

    /**
     * Handles WeChat's result. It reads errCode, which defaults to -1 when absent, and extData,
     * which has the same key="value" format that callWechatPay builds.
     */
    protected BroadcastReceiver mWechatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int errorCode = intent.getIntExtra("errCode", -1);
            String ext_data = intent.getStringExtra("extData");
            String nTradeNo = decodePayInfo(ext_data, "out_trade_no");
            // Only ERR_OK counts as paid; it reports "processing", sets RESULT_OK and runs the
            // subclass hook.
            if (errorCode == BaseResp.ErrCode.ERR_OK) {
                // 支付成功
                ToastUtil.Long(R.string.pay_success);
                setProcessingSuccess(nTradeNo);
                BasePayActivity.this.setResult(RESULT_OK);
                doWechatCallback(ext_data);
            } else if (!NetworkUtils.getInstance().isNetworkAvailable()) {
                ToastUtil.Long(R.string.network_not_well);
            } else {
                if (errorCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    ToastUtil.Long(R.string.pay_cancel);
                } else if (errorCode == BaseResp.ErrCode.ERR_COMM) {
                    ToastUtil.Long(R.string.pay_fail);
                }
                // Any other non-OK code, including ones with no toast of their own, is reported as
                // "cancel".
                setProcessingFail(nTradeNo);
            }
        }
    };

    /**
     * Created with the default constructor during activity construction, so it runs on that
     * thread's looper. The pay thread and the API observers post UI work here.
     */
    protected Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // The trade number comes from the bundle that callAlipay attaches, not from
                    // the SDK result.
                    String nTradeNo = msg.getData().getString("out_trade_no");
                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtil.Long(R.string.pay_success);
                        setProcessingSuccess(nTradeNo);
                        setResult(RESULT_OK);
                        doAliPayCallback(msg);
                    } else {
                        if (TextUtils.equals(resultStatus, "8000")) {
                            // 8000代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                            ToastUtil.Long(R.string.pay_confirming);
                        } else {
                            // Failures seen while offline only show a toast and break out without
                            // reporting "cancel" to the server.
                            if (!NetworkUtils.getInstance().isNetworkAvailable()) {
                                ToastUtil.Long(R.string.network_not_well);
                                break;
                            }
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            if (TextUtils.equals(resultStatus, "5000")) {
                                ToastUtil.Long(R.string.pay_repeat);
                            } else if (TextUtils.equals(resultStatus, "6001")) {// 用户取消
                                ToastUtil.Long(R.string.pay_cancel);
                            } else if (TextUtils.equals(resultStatus, "6002")) {// 网络连接出错
                                ToastUtil.Long(R.string.pay_net_error);
                            } // 其它是支付失败
                            else {
                                ToastUtil.Long(R.string.pay_fail);
                            }
                            setProcessingFail(nTradeNo);
                        }
                    }
                    break;
                case SDK_CHECK_FLAG:
                    ToastUtil.Long("检查结果为：" + msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reports a payment outcome for the given trade number together with the stored appFlag and
     * record_id. Nothing is sent for a null or empty trade number. The onSetProcessingFailFinish
     * hook runs when the request finishes, whatever the outcome.
     */
    protected void setProcessing(String nTradeNo, final String how) {
        if (!TextUtils.isEmpty(nTradeNo)) {
            wrapRequest(ApiManager.getInstance().getPayLoader().postSetProcessing(appFlag,
                    nTradeNo, record_id, how)).subscribe(new ApiObserver() {
                @Override
                protected void onSuccess(JSONObject obj) {

                }

                @Override
                protected void onFinished() {
                    onSetProcessingFailFinish();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        // Registration is paired with the unregister in onDestroy and uses the same application
        // context.
        LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).registerReceiver(mWechatReceiver, new IntentFilter(WX_STATE));
    }

    /**
     * Requests an Alipay charge for the amount plus gift. It shows a cancelable progress dialog
     * until the request finishes. On err 0 it stores record_id and passes the "res" pay string to
     * callAlipay; other codes and request failures are only toasted and logged as stats events.
     */
    public void do_ali_pay(final float setDiamond, final float gift) {
        if (JsonUtils.getInstance().getUserInfoProvider().getUser() == null) {
            ToastUtil.Long("用户信息出错，请重试");
            return;
        }
        // The URL is used only to label failure stats; the request itself goes through the pay
        // loader.
        final String finalUrl = getAlipayRequestUrl(setDiamond);
        wrapRequest(ApiManager.getInstance().getPayLoader()
                .getAliCharge(appFlag, setDiamond, gift))
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onPreExecute() {
                        progressDialog = ProgressDialog.show(BasePayActivity.this, "",
                                JsonUtils.getInstance().getAppContext().getString(R.string.pay_get_payinfo), false, true);
                    }

                    protected void onSuccess(JSONObject json) {
                        final int err = json.optInt("err");
                        if (err == 0) {
                            record_id = json.optLong("record_id");
                            final String payInfo = json.optString("res");
                            callAlipay(err, payInfo, setDiamond, gift, finalUrl);
                        } else {
                            final String tip = String.format("返回码不为0，而是%s", err);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.Long(tip);
                                }
                            });
                            statPayFailed("alipay", finalUrl, err, tip);
                        }
                    }

                    @Override
                    protected void onFailed(int errCode, String errMsg) {
                        statPayFailed("alipay", finalUrl, errCode, errMsg);
                    }

                    @Override
                    protected void onFinished() {
                        hideSavingDialog(progressDialog);
                    }
                });
    }

    /**
     * The trade number is decoded up front so the SDK result can be matched to it. PayTask.pay
     * blocks, so it runs on a new thread. Its result is sent to mHandler along with out_trade_no
     * and amount.
     */
    protected void callAlipay(final int err, final String payInfo, final float setDiamond, final float gift, final String finalUrl) {
        final String nTradeNo = decodePayInfo(payInfo, "out_trade_no");
        final Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(BasePayActivity.this);
                if (payInfo != null && nTradeNo != null) {
                    try {
                        // 调用支付接口
                        String result = alipay.pay(payInfo, false);

                        Message msg = new Message();
                        msg.what = SDK_PAY_FLAG;
                        msg.obj = result;
                        if (nTradeNo != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("out_trade_no", nTradeNo);
                            // The cast applies before the multiplication. For example 6.5 + 0.4 =
                            // 6.9 truncates to 6, giving 60, while 6.5 + 0.5 gives 70.
                            bundle.putLong("amount", (long) (setDiamond + gift) * 10);
                            msg.setData(bundle);
                        }
                        mHandler.sendMessage(msg);
                    } catch (Exception e) {
                        // Any SDK exception becomes a stats event plus a toast posted to the main
                        // thread; no processing report is sent.
                        statPayFailed("alipay", finalUrl, err, e.getMessage());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.Long("支付过程中出现了问题，请重新支付");
                            }
                        });
                    }
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.Long("调用支付接口失败，请稍后尝试");
                        }
                    });
                }
            }
        };
        // 在后台线程中调用支付
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Logs a pay_failed event with the pay type, request URL, server base URL and "code -
     * message", for example "3 - timeout".
     */
    protected void statPayFailed(String payType, String finalUrl, int errorCode, String errorMsg) {
        StatAgent.onEvent(getActivity(), "pay_failed", payType, finalUrl, ServerUrls.BASE_URL, errorCode + " - " + errorMsg);
    }

    /**
     * 微信支付
     */
    public void do_wechat_pay(float setDiamond, final float gift) {
        // Same request flow as do_ali_pay, but a successful response goes to callWechatPay.
        if (JsonUtils.getInstance().getUserInfoProvider().getUser() == null) {
            ToastUtil.Long("用户信息出错，请重试");
            return;
        }
        final String finalUrl = getWechatPayRequestUrl(setDiamond);
        wrapRequest(ApiManager.getInstance().getPayLoader()
                .getWxCharge(appFlag, setDiamond, gift))
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onPreExecute() {
                        progressDialog = ProgressDialog.show(BasePayActivity.this, "",
                                JsonUtils.getInstance().getAppContext().getString(R.string.pay_get_payinfo), false,
                                true);
                    }

                    protected void onSuccess(JSONObject json) {
                        final int err = json.optInt("err");
                        if (err == 0) {
                            record_id = json.optLong("record_id");
                            final String payInfo = json.optString("res");
                            callWechatPay(err, payInfo, setDiamond, gift, finalUrl);
                        } else {
                            final String tip = String.format("返回码不为0，而是%s", err);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.Long(tip);
                                }
                            });
                            statPayFailed("wechat", finalUrl, err, tip);
                        }
                    }

                    @Override
                    protected void onFailed(int errCode, String errMsg) {
                        statPayFailed("wechat", finalUrl, errCode, errMsg);
                    }

                    @Override
                    protected void onFinished() {
                        hideSavingDialog(progressDialog);
                    }
                });
    }

    /**
     * The pay string is JSON whose "msg" field is itself a JSON string holding the signed order
     * fields. It also carries out_trade_no. A missing field or invalid JSON throws, and the catch
     * turns that into a stats event and a toast.
     */
    protected void callWechatPay(final int err, final String payInfo, final float setDiamond, final float gift, final String finalUrl) {
        try {
            JSONObject json = new JSONObject(payInfo);
            String orderNo = json.getString("msg");

            final String nTradeNo = json.getString("out_trade_no");
            final String amount = (long) (setDiamond + gift) * 10 + "";
            if (orderNo != null) {
                JSONObject jsonOrder = new JSONObject(orderNo);
                PayReq req = new PayReq();
                req.appId = jsonOrder.getString("appid");
                req.partnerId = jsonOrder.getString("partnerid");
                req.prepayId = jsonOrder.getString("prepayid");
                req.nonceStr = jsonOrder.getString("noncestr");
                req.timeStamp = jsonOrder.getString("timestamp");
                req.packageValue = jsonOrder.getString("package");
                req.sign = jsonOrder.getString("sign");
                // Written in key="value" pairs joined by & so that decodePayInfo in the receiver
                // can get out_trade_no back. For example, out_trade_no="T1"&amount="70".
                req.extData = "out_trade_no=\"" + nTradeNo + "\"&amount=\"" + amount + "\"";
                // 在支付之前，先调用IWXAPI.registerApp将应用注册到微信
                registerWechat(req.appId);
                if (mWechat != null) {
                    mWechat.sendReq(req);
                }
            }
        } catch (final Exception e) {
            statPayFailed("wechat", finalUrl, err, e.getMessage());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.Short("生成订单号失败，请重新充值");
                }
            });
        }
    }

    /**
     * Splits on & and takes the first segment that starts with tag. It drops the tag plus two
     * characters (=") and the closing quote. For example, tag out_trade_no on
     * out_trade_no="T1"&amount="70" yields T1. It returns null for null input or when no segment
     * matches.
     */
    protected String decodePayInfo(String info, String tag) {
        String nTradeNo = null;
        if (info != null) {
            String[] strLine = info.split("&");
            int i;
            for (i = 0; i < strLine.length; i++) {
                if (strLine[i] != null) {
                    if (strLine[i].startsWith(tag)) {
                        nTradeNo = strLine[i].substring(tag.length() + 2, strLine[i].length() - 1);
                        break;
                    }
                }
            }
        }
        return nTradeNo;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a fresh WeChat API for the given app id each time. If WeChat is missing, it closes
     * the dialog, shows a snackbar and calls the onNoInstallWechat hook.
     */
    private void registerWechat(String appid) {
        mWechat = WXAPIFactory.createWXAPI(this, appid);
        mWechat.registerApp(appid);
        if (!mWechat.isWXAppInstalled()) {
            hideSavingDialog();
            showSnackbar(getResources().getString(R.string.pay_wechat_not_installed));
            onNoInstallWechat();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).unregisterReceiver(mWechatReceiver);
        // Clears the config update callback that PayActivity.loadCache installs, so later config
        // updates do not call into a finished screen.
        ConfigManager.instance().setUpdateConfigCallback(null);
    }

    /**
     * A successful payment is reported to the server with the status "processing".
     */
    private void setProcessingSuccess(String nTradeNo) {
        setProcessing(nTradeNo, "processing");
    }

    private void setProcessingFail(String nTradeNo) {
        setProcessing(nTradeNo, "cancel");
    }

    /**
     * Hook run after each processing report finishes, whether it was for success or failure; empty
     * by default.
     */
    protected void onSetProcessingFailFinish() {

    }
}
