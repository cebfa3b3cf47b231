/*
 * Lazily created, process-wide access to the system AudioManager, with volume getters for a stream
 * type such as AudioManager.STREAM_MUSIC.
 */
package qsbk.app.core.utils;

import android.content.Context;
import android.media.AudioManager;

public class AudioUtils {
    private static AudioUtils sInstance;
    private final AudioManager mAudioManager;

    private AudioUtils() {
        // Needs JsonUtils.init to have run before the first getInstance call.
        mAudioManager = (AudioManager) JsonUtils.getInstance().getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Synchronized so threads racing on first use still share one instance.
     */
    public static synchronized AudioUtils getInstance() {
        if (sInstance == null) sInstance = new AudioUtils();
        return sInstance;
    }

    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    public int getCurrentVolume(int streamType) {
        return mAudioManager.getStreamVolume(streamType);
    }

    public int getMaxVolume(int streamType) {
        return mAudioManager.getStreamMaxVolume(streamType);
    }
}
