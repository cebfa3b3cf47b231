// Stand-in for the QQ open SDK: no QQ client or server; told how a sign-in, share or query ended.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
