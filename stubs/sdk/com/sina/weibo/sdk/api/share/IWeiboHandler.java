// Stand-in for the Weibo SDK 3.x: no Weibo client or server; receivers of Weibo's answers.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
    interface Response {
        void onResponse(BaseResponse response);
    }
}
