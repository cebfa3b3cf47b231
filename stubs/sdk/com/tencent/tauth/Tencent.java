// Stand-in for the QQ open SDK: no QQ client or server; sign-in succeeds with an account derived from the
// app id (the same open id and token every time), and shares are accepted; each answer reaches the caller's
// listener on the main thread. Nothing waits for an activity result.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Tencent {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Map<String, Tencent> sInstances = new HashMap<>();
    private final QQToken mToken;

    private Tencent(String appId) {
        mToken = new QQToken(appId);
    }

    /** One instance per app id, so the token of a sign-in is seen by later callers. */
    public static synchronized Tencent createInstance(String appId, Context context) {
        Tencent tencent = sInstances.get(appId);
        if (tencent == null) {
            tencent = new Tencent(appId);
            sInstances.put(appId, tencent);
        }
        return tencent;
    }

    public QQToken getQQToken() {
        return mToken;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        String openId = UUID.nameUUIDFromBytes(("qq:" + mToken.getAppId()).getBytes()).toString().replace("-", "").toUpperCase();
        mToken.setOpenId(openId);
        try {
            complete(listener, new JSONObject().put("ret", 0).put("openid", openId)
                    .put("access_token", UUID.nameUUIDFromBytes(("token:" + openId).getBytes()).toString().replace("-", ""))
                    .put("expires_in", 7776000L));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        complete(listener, new JSONObject());
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        complete(listener, new JSONObject());
    }

    /** Answers are given directly, so no activity result is ever QQ's. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    /** Hands the answer to the listener on the main thread. */
    public static void complete(final IUiListener listener, final Object response) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }
}
