// Stand-in for the Tencent IM SDK (in-process, no server): login and logout succeed at once for the user given;
// conversations are kept per login user and peer; messages are delivered to the registered listeners.
package com.tencent.imsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TIMManager {
    private static final TIMManager INSTANCE = new TIMManager();
    /** By "loginUser/peer"; the login user's are listed by ext.message.TIMManagerExt. */
    public final Map<String, TIMConversation> conversations = new LinkedHashMap<>();
    private final List<TIMMessageListener> mListeners = new ArrayList<>();
    private String mLoginUser = "";

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, TIMSdkConfig config) {
    }

    public void login(String identifier, String userSig, TIMCallBack callBack) {
        mLoginUser = identifier;
        callBack.onSuccess();
    }

    public void logout(TIMCallBack callBack) {
        mLoginUser = "";
        callBack.onSuccess();
    }

    public String getLoginUser() {
        return mLoginUser;
    }

    public synchronized TIMConversation getConversation(TIMConversationType type, String peer) {
        TIMConversation conversation = conversations.get(mLoginUser + "/" + peer);
        if (conversation == null) {
            conversation = new TIMConversation();
            conversations.put(mLoginUser + "/" + peer, conversation);
        }
        return conversation;
    }

    public synchronized void addMessageListener(TIMMessageListener listener) {
        mListeners.add(listener);
    }

    public synchronized void removeMessageListener(TIMMessageListener listener) {
        mListeners.remove(listener);
    }

    void deliver(List<TIMMessage> msgs) {
        List<TIMMessageListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(mListeners);
        }
        for (TIMMessageListener listener : listeners) {
            listener.onNewMessages(msgs);
        }
    }
}
