// Stand-in for the Tencent IM SDK (in-process, no server): storage needs no set-up; lists the login user's conversations TIMManager keeps.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TIMManagerExt {
    private static final TIMManagerExt INSTANCE = new TIMManagerExt();

    public static TIMManagerExt getInstance() {
        return INSTANCE;
    }

    /**
     * Calls back success synchronously and ignores identifier, whereas the real IM SDK first loads
     * that user's local storage.
     */
    public void initStorage(String identifier, TIMCallBack callBack) {
        callBack.onSuccess();
    }

    public List<TIMConversation> getConversationList() {
        TIMManager manager = TIMManager.getInstance();
        synchronized (manager) {
            List<TIMConversation> list = new ArrayList<>();
            for (Map.Entry<String, TIMConversation> e : manager.conversations.entrySet()) {
                if (e.getKey().startsWith(manager.getLoginUser() + "/")) list.add(e.getValue());
            }
            return list;
        }
    }
}
