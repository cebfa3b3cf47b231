// Stand-in for the Weibo SDK 3.x: no Weibo client or server; the answer to a share (errCode 0 = done).
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;
}
