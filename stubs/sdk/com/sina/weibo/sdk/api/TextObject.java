// Stand-in for the Weibo SDK 3.x: no Weibo client or server; the text of a share.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
