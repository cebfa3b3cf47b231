package qsbk.app.werewolf.wxapi;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.ui.pay.BasePayActivity;

/**
 * The screen WeChat opens with its answer to a payment. The answer goes to BasePayActivity as a
 * local broadcast under BasePayActivity.WX_STATE with "errCode" and the request's "extData".
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof PayResp) {
            Intent intent = new Intent(BasePayActivity.WX_STATE);
            intent.putExtra("errCode", resp.errCode);
            intent.putExtra("extData", ((PayResp) resp).extData);
            LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).sendBroadcast(intent);
        }
        finish();
    }
}
