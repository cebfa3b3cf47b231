// Stand-in for the old WeChat SDK: no WeChat client is installed here; the app's handle on it.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    void registerApp(String appId);

    boolean isWXAppInstalled();

    void sendReq(BaseReq req);

    void detach();
}
