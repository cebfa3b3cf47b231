// Stand-in for the old WeChat SDK: no WeChat client is installed here; a request to the client.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
