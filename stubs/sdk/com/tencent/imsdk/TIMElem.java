// Stand-in for the Tencent IM SDK (in-process, no server): one element of a message.
package com.tencent.imsdk;

public class TIMElem {
}
