// Stand-in for the Weibo SDK 3.x: no Weibo client or server; sign-in succeeds at once, on the main thread, with
// an account derived from the app key (the same uid and token every time, valid 30 days). Nothing waits for
// an activity result.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {
    private final AuthInfo mAuthInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mAuthInfo = authInfo;
    }

    public void authorize(final WeiboAuthListener listener) {
        UUID account = UUID.nameUUIDFromBytes(("weibo:" + mAuthInfo.getAppKey()).getBytes());
        final Bundle values = new Bundle();
        values.putString("uid", String.valueOf(account.getMostSignificantBits() & Long.MAX_VALUE));
        values.putString("access_token", account.toString().replace("-", ""));
        values.putString("expires_in", String.valueOf(30L * 24 * 3600));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
