// Stand-in for the Weibo SDK 3.x: no Weibo client or server; a failed Weibo call.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
