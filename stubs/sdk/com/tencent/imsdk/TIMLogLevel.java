// Stand-in for the Tencent IM SDK (in-process, no server): log levels.
package com.tencent.imsdk;

public enum TIMLogLevel {
    DEBUG
}
