/*
 * Receives WeChat's callback intents and hands them to the WeChat SDK. The SDK calls back onReq or
 * onResp. A sign-in or share answer is turned into a local broadcast, and the screen then closes.
 */
package qsbk.app.werewolf.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import qsbk.app.werewolf.ui.share.BaseShareActivity;

/**
 * The screen WeChat opens with its answer to a sign-in or a share. A sign-in answer is a local
 * broadcast under the request's state (BaseBindActivity.WX_STATE or EditAvatarAndNameActivity.WX_STATE) with
 * "code" and "state"; a share answer under BaseShareActivity.WX_STATE with "share_result".
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * The app id given to createWXAPI on every intent.
     */
    private static final String WECHAT_ID = "YOUR_WECHAT_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent pointing at the newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // False when the SDK could not handle the intent; the screen then closes at once.
        if (!WXAPIFactory.createWXAPI(this, WECHAT_ID).handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not handled; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            // The action is the state string the request carried, so only receivers registered for
            // that state get the answer.
            Intent intent = new Intent(auth.state);
            intent.putExtra("state", auth.state);
            // The code goes in only on success; a receiver must treat a missing code as a failed
            // or cancelled sign-in.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                intent.putExtra("code", auth.code);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (resp instanceof SendMessageToWX.Resp) {
            // Every error code other than ok and user-cancel counts as "fail".
            String result = resp.errCode == BaseResp.ErrCode.ERR_OK ? "success"
                    : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "cancel" : "fail";
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BaseShareActivity.WX_STATE).putExtra("share_result", result));
        }
        // Runs for every response type, including ones neither branch handles.
        finish();
    }
}
