// Stand-in for the Tencent IM SDK (in-process, no server): an element carrying the sender's bytes.
package com.tencent.imsdk;

public class TIMCustomElem extends TIMElem {
    private byte[] mData;

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        mData = data;
    }
}
