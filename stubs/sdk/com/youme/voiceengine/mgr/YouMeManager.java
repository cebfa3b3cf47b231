// Stand-in for the YouMe voice SDK: no audio; loads the engine, which needs nothing here.
package com.youme.voiceengine.mgr;

import android.content.Context;

public class YouMeManager {
    public static void Init(Context context) {
    }
}
