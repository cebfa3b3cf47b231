// Stand-in for the Tencent IM SDK (in-process, no server): result of an IM call.
package com.tencent.imsdk;

public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}
