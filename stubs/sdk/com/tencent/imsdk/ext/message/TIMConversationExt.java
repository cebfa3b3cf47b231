// Stand-in for the Tencent IM SDK (in-process, no server): pages through a conversation's stored messages
// (newest first) and keeps its unread count.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.ArrayList;
import java.util.List;

public class TIMConversationExt {
    private final TIMConversation mConversation;

    public TIMConversationExt(TIMConversation conversation) {
        mConversation = conversation;
    }

    /** Up to count messages older than lastMsg (from the newest when lastMsg is null). */
    public void getMessage(int count, TIMMessage lastMsg, TIMValueCallBack<List<TIMMessage>> callBack) {
        List<TIMMessage> page;
        synchronized (mConversation) {
            List<TIMMessage> all = mConversation.messages;
            int from = lastMsg == null ? 0 : all.indexOf(lastMsg) + 1;
            page = new ArrayList<>(all.subList(from, Math.max(from, Math.min(all.size(), from + count))));
        }
        callBack.onSuccess(page);
    }

    public long getUnreadMessageNum() {
        return mConversation.unread;
    }

    /** Marks lastMsg and every older message read. */
    public void setReadMessage(TIMMessage lastMsg, TIMCallBack callBack) {
        synchronized (mConversation) {
            mConversation.unread = Math.min(mConversation.unread, Math.max(0, mConversation.messages.indexOf(lastMsg)));
        }
        callBack.onSuccess();
    }
}
