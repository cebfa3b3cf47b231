// Stand-in for the old WeChat SDK: no WeChat client is installed here; the handle it makes says so, and requests
// sent through it (sign-in, share, pay) go nowhere and are never answered, so no payment is ever reported.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public void registerApp(String appId) {
            }

            @Override
            public boolean isWXAppInstalled() {
                return false;
            }

            @Override
            public void sendReq(BaseReq req) {
            }

            @Override
            public void detach() {
            }
        };
    }
}
