// Stand-in for the old WeChat SDK: the client stand-in (WXAPIFactory) answers it; a request to the client.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
