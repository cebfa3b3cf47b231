// Stand-in for the Tencent IM SDK (in-process, no server): conversation kinds.
package com.tencent.imsdk;

public enum TIMConversationType {
    C2C
}
