// Stand-in for the old WeChat SDK: the app's handle on the WeChat client stand-in (see WXAPIFactory).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    void registerApp(String appId);

    boolean isWXAppInstalled();

    void sendReq(BaseReq req);

    /** Reads the client's answer out of the intent that started an entry activity and gives it to the handler. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    void detach();
}
