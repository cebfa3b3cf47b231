/*
 * The toBind* methods only start authorisation, and each result comes back later. WeChat answers
 * through a local broadcast, which the receiver turns into a token request. QQ and Weibo answer
 * through their listeners, which also depend on onActivityResult passing the activity result on.
 * Every success writes the shared protected fields before calling requestBind. The WeChat receiver
 * is registered on first use and unregistered in onDestroy.
 */
package qsbk.app.werewolf.ui.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.net.HttpRequestClient;
import qsbk.app.core.net.NetworkCallback;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.ui.common.RequestPermissionsActivity;
import qsbk.app.werewolf.ui.share.AccessTokenStore;
import qsbk.app.werewolf.utils.ToastUtils;

/**
 * Third-party sign-in through WeChat, QQ and Weibo. Each toBind* call runs that platform's
 * authorisation; on success the token, sns, openid and expires fields (and nickname when the
 * platform gives one) are set and requestBind(from) is called with from 1 for WeChat, 2 for Weibo
 * and 3 for QQ. sns is "wx", "wb" or "qq"; expires is in seconds. Failures and cancels close the
 * progress dialog the caller opened.
 */
public abstract class BaseBindActivity extends RequestPermissionsActivity {
    private static final String WECHAT_ID = "YOUR_WECHAT_APP_ID";
    private static final String WECHAT_S = "YOUR_WECHAT_APP_SECRET";
    private static final String QQ_ID = "YOUR_QQ_APP_ID";
    private static final String WEIBO_KEY = "YOUR_WEIBO_APP_KEY";
    /**
     * The state of the WeChat sign-in request; the WeChat answer comes back as a broadcast with
     * this action and the "code" extra.
     */
    public static final String WX_STATE = "werewolf_login_token";

    /**
     * These fields are shared by all three platforms and hold the last sign-in's values. nickname
     * is set only by Weibo, so an earlier Weibo name stays through a later WeChat or QQ sign-in.
     * type is never set here.
     */
    protected String token;
    protected String openid;
    protected long expires;
    protected String sns;
    protected String nickname;
    protected String type;

    /**
     * mWechat is recreated on each toBindWechat call. The flag keeps the single receiver from
     * being registered twice.
     */
    private IWXAPI mWechat;
    private boolean mWechatReceiverRegistered;
    private Tencent mTencent;
    private SsoHandler mSsoHandler;

    /**
     * Called only after token, openid, expires and sns are set; the progress dialog is still open
     * at that point.
     */
    protected abstract void requestBind(int from);

    /**
     * Nothing to prepare here; subclasses call it from their own initData.
     */
    @Override
    protected void initData() {
    }

    protected void toBindWechat() {
        mWechat = WXAPIFactory.createWXAPI(this, WECHAT_ID);
        mWechat.registerApp(WECHAT_ID);
        // Without the WeChat app installed nothing can be authorised, so the dialog is closed and
        // a message is shown before any receiver is registered.
        if (!mWechat.isWXAppInstalled()) {
            hideProgressDialog();
            ToastUtils.show(R.string.login_wechat_not_installed);
            return;
        }
        if (!mWechatReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mWechatReceiver, new IntentFilter(WX_STATE));
            mWechatReceiverRegistered = true;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = WX_STATE;
        mWechat.sendReq(req);
    }

    private final BroadcastReceiver mWechatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An empty or missing code carries nothing to exchange, so only the dialog is closed,
            // with no message.
            final String code = intent.getStringExtra("code");
            if (TextUtils.isEmpty(code)) {
                hideProgressDialog();
                return;
            }
            // The code is exchanged for an access token over HTTP, using the app id and WECHAT_S
            // as the secret parameter; binding waits for this answer.
            HttpRequestClient.getInstance().get("https://api.weixin.qq.com/sns/oauth2/access_token", new NetworkCallback() {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("appid", WECHAT_ID);
                    params.put("secret", WECHAT_S);
                    params.put("code", code);
                    params.put("grant_type", "authorization_code");
                    return params;
                }

                @Override
                public void onSuccess(JSONObject json) {
                    // The endpoint can answer with an error body instead of a token. That body is
                    // routed to onFailed with its errcode and errmsg, so it shows the same toast
                    // as a network failure.
                    if (TextUtils.isEmpty(json.optString("access_token"))) {
                        onFailed(json.optInt("errcode"), json.optString("errmsg"));
                        return;
                    }
                    token = json.optString("access_token");
                    openid = json.optString("openid");
                    // expires_in is already in seconds, the field's unit.
                    expires = json.optLong("expires_in");
                    sns = "wx";
                    requestBind(1);
                }

                @Override
                public void onFailed(int code, String message) {
                    hideProgressDialog();
                    ToastUtils.show(R.string.login_authorize_wechat_fail);
                }
            });
        }
    };

    /**
     * Created on first use and kept afterwards, so onActivityResult forwards to QQ only once a QQ
     * sign-in has been started.
     */
    private Tencent getTencent() {
        if (mTencent == null) {
            mTencent = Tencent.createInstance(QQ_ID, this);
        }
        return mTencent;
    }

    protected QQToken getQQToken() {
        return getTencent().getQQToken();
    }

    protected void toBindQQ() {
        getTencent().login(this, "all", mQQListener);
    }

    private final IUiListener mQQListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            // The login response is cast to JSONObject, and its access_token, openid and
            // expires_in fill the shared fields.
            JSONObject json = (JSONObject) response;
            token = json.optString("access_token");
            openid = json.optString("openid");
            expires = json.optLong("expires_in");
            sns = "qq";
            requestBind(3);
        }

        @Override
        public void onError(UiError error) {
            hideProgressDialog();
            ToastUtils.show(error.errorMessage);
        }

        @Override
        public void onCancel() {
            hideProgressDialog();
            ToastUtils.show("您取消了操作");
        }
    };

    protected void toBindSina() {
        // A new handler is made on each call and kept, so onActivityResult can pass the activity
        // result to it.
        mSsoHandler = new SsoHandler(this, new AuthInfo(this, WEIBO_KEY, "http://redirect.example", ""));
        mSsoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
                // An invalid session closes the dialog without a message and does not bind.
                if (!accessToken.isSessionValid()) {
                    hideProgressDialog();
                    return;
                }
                // The token is stored before binding, so it is kept beyond this screen.
                AccessTokenStore.writeAccessToken(getApplicationContext(), accessToken);
                token = accessToken.getToken();
                openid = accessToken.getUid();
                // getExpiresTime is an absolute time in milliseconds. Subtracting the current time
                // and dividing by 1000 gives the seconds left, the unit the other platforms use;
                // an expiry 3,600,000 ms ahead gives 3600.
                expires = (accessToken.getExpiresTime() - System.currentTimeMillis()) / 1000;
                nickname = values.getString("userName");
                sns = "wb";
                requestBind(2);
            }

            @Override
            public void onCancel() {
                hideProgressDialog();
                ToastUtils.show("您取消了操作");
            }

            @Override
            public void onWeiboException(WeiboException e) {
                hideProgressDialog();
                ToastUtils.show(e.getMessage());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each SDK gets the result only if its sign-in was started here, because both handlers
        // stay null until then.
        if (mTencent != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, mQQListener);
        }
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before super, so it cannot fire on a destroyed screen, and the
        // flag is reset to match.
        if (mWechatReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mWechatReceiver);
            mWechatReceiverRegistered = false;
        }
        if (mWechat != null) {
            mWechat.detach();
        }
        super.onDestroy();
    }
}
