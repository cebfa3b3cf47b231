// Stand-in for the QQ open SDK: no QQ client or server; the signed-in account (its open id is set by Tencent.login).
package com.tencent.connect.auth;

public class QQToken {
    private final String mAppId;
    private String mOpenId;

    public QQToken(String appId) {
        mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }
}
