// Stand-in for the old WeChat SDK: the client stand-in (WXAPIFactory) takes it as given; a web page to share.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
