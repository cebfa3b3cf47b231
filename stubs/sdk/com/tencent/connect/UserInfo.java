// Stand-in for the QQ open SDK: no QQ client or server; the profile of the signed-in account: a nickname made
// from its open id, no picture. Without a sign-in it fails.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    public void getUserInfo(IUiListener listener) {
        String openId = mToken == null ? null : mToken.getOpenId();
        if (openId == null) {
            listener.onError(new UiError(-1, "not signed in"));
            return;
        }
        try {
            Tencent.complete(listener, new JSONObject().put("ret", 0).put("nickname", "QQ" + openId.substring(0, 6)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
