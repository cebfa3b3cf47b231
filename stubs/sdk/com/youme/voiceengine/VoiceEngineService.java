// Stand-in for the YouMe voice SDK: no audio; the service the engine runs in; it does no work.
package com.youme.voiceengine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class VoiceEngineService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
