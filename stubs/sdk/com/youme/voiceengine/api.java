// Stand-in for the YouMe voice SDK: no audio; init, joining and leaving a channel call back at once
// through the registered YouMeCallBackInterface (0 = init done, 3 = joined, 5 = left). A joined channel has
// only this user in it; nobody else is heard.
package com.youme.voiceengine;

public class api {
    private static final int EVENT_JOIN_OK = 3;
    private static final int EVENT_LEAVE_OK = 5;
    private static YouMeCallBackInterface sCallback;

    public static void SetCallback(YouMeCallBackInterface callback) {
        sCallback = callback;
    }

    public static void init(String appKey, String appSecret) {
        if (sCallback != null) sCallback.onInitEvent(0, 0);
    }

    public static void joinConference2(String userId, String roomId, boolean needMic, boolean needSpeaker,
                                       boolean autoSendStatus, boolean outputToSpeaker) {
        if (sCallback == null) return;
        sCallback.onCallEvent(EVENT_JOIN_OK, 0);
        sCallback.OnMemberChangeMsg(new String[]{userId});
    }

    public static void leaveConference(String roomId) {
        if (sCallback != null) sCallback.onCallEvent(EVENT_LEAVE_OK, 0);
    }

    public static void setMicrophoneMute(boolean mute) {
    }

    public static void setVolume(int volume) {
    }

    public static void setMicLevelCallback(int maxLevel) {
    }

    public static void setServerRegion(int region) {
    }
}
