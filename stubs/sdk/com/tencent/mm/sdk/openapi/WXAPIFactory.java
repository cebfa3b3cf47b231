// Stand-in for the old WeChat SDK and its client: no WeChat app or account exists here. As the client does, each
// request is answered by starting the app's own entry activity (<package>.wxapi.WXEntryActivity, or
// WXPayEntryActivity for a payment) with the answer in the intent, which handleIntent reads back: a sign-in
// answers with a code made from the request's state, a share is accepted, and a payment always comes back unpaid,
// as cancelled by the user (ERR_USER_CANCEL); it never answers ERR_OK for a payment.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
    private static final String KIND = "_wxapi_stand_in_kind", ERR_CODE = "_wxapi_stand_in_err_code",
            TRANSACTION = "_wxapi_stand_in_transaction", CODE = "_wxapi_stand_in_code",
            STATE = "_wxapi_stand_in_state", EXT_DATA = "_wxapi_stand_in_ext_data";

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public void registerApp(String appId) {
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public void sendReq(BaseReq req) {
                Intent answer = new Intent().putExtra(TRANSACTION, req.transaction);
                String entry = ".wxapi.WXEntryActivity";
                if (req instanceof SendAuth.Req) {
                    SendAuth.Req auth = (SendAuth.Req) req;
                    answer.putExtra(KIND, "auth").putExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK)
                            .putExtra(CODE, "code-" + auth.state).putExtra(STATE, auth.state);
                } else if (req instanceof PayReq) {
                    entry = ".wxapi.WXPayEntryActivity";
                    answer.putExtra(KIND, "pay").putExtra(ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL)
                            .putExtra(EXT_DATA, ((PayReq) req).extData);
                } else if (req instanceof SendMessageToWX.Req) {
                    answer.putExtra(KIND, "share").putExtra(ERR_CODE, BaseResp.ErrCode.ERR_OK);
                } else {
                    return;
                }
                answer.setClassName(context.getPackageName(), context.getPackageName() + entry);
                answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(answer);
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                String kind = intent == null ? null : intent.getStringExtra(KIND);
                BaseResp resp;
                if ("auth".equals(kind)) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(CODE);
                    auth.state = intent.getStringExtra(STATE);
                    resp = auth;
                } else if ("pay".equals(kind)) {
                    PayResp pay = new PayResp();
                    pay.extData = intent.getStringExtra(EXT_DATA);
                    resp = pay;
                } else if ("share".equals(kind)) {
                    resp = new SendMessageToWX.Resp();
                } else {
                    return false;
                }
                resp.errCode = intent.getIntExtra(ERR_CODE, BaseResp.ErrCode.ERR_COMM);
                resp.transaction = intent.getStringExtra(TRANSACTION);
                handler.onResp(resp);
                return true;
            }

            @Override
            public void detach() {
            }
        };
    }
}
