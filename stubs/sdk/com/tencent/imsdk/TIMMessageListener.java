// Stand-in for the Tencent IM SDK (in-process, no server): told of each message that arrives.
package com.tencent.imsdk;

import java.util.List;

public interface TIMMessageListener {
    boolean onNewMessages(List<TIMMessage> msgs);
}
