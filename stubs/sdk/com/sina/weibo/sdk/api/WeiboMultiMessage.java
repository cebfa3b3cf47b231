// Stand-in for the Weibo SDK 3.x: no Weibo client or server; a share's content.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
