// Stand-in for the Tencent IM SDK (in-process, no server): a conversation with one peer; a message sent in it is
// stored (newest first), counted unread and handed to the TIMMessageListeners registered with TIMManager.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TIMConversation {
    /** Newest first; read by ext.message.TIMConversationExt, as is unread. */
    public final List<TIMMessage> messages = new ArrayList<>();
    public long unread;

    public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> callBack) {
        msg.stamp();
        synchronized (this) {
            messages.add(0, msg);
            unread++;
        }
        TIMManager.getInstance().deliver(Collections.singletonList(msg));
        callBack.onSuccess(msg);
    }
}
