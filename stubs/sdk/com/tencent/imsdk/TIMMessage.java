// Stand-in for the Tencent IM SDK (in-process, no server): a message: its elements and the time (seconds) it was sent.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
    private final List<TIMElem> mElements = new ArrayList<>();
    private final Msg mMsg = new Msg();

    public void addElement(TIMElem elem) {
        mElements.add(elem);
    }

    public TIMElem getElement(int i) {
        return mElements.get(i);
    }

    public int getElementCount() {
        return mElements.size();
    }

    public Msg getMsg() {
        return mMsg;
    }

    public long timestamp() {
        return mMsg.mTime;
    }

    void stamp() {
        mMsg.mTime = System.currentTimeMillis() / 1000;
    }

    public static class Msg {
        private long mTime;

        public long time() {
            return mTime;
        }
    }
}
