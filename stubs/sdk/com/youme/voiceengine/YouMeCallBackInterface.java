// Stand-in for the YouMe voice SDK: no audio; told of engine, channel and member events.
package com.youme.voiceengine;

public interface YouMeCallBackInterface {
    void onInitEvent(int event, int errorCode);

    void onCallEvent(int event, int errorCode);

    void OnCommonEventStatus(int status, String userId, int value);

    void OnMemberChangeMsg(String[] members);

    void OnRequestRestApi(String result);
}
