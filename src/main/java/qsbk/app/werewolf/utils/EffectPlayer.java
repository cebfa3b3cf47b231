package qsbk.app.werewolf.utils;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import qsbk.app.core.utils.JsonUtils;

/**
 * Short click sounds through one SoundPool. A raw is loaded on its first play and starts as soon
 * as the load completes; later plays start at once.
 */
public class EffectPlayer {
    private static SoundPool sPool;
    private static final SparseIntArray sLoaded = new SparseIntArray();

    public static synchronized void play(int rawId) {
        if (sPool == null) {
            sPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
            sPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    if (status == 0) {
                        soundPool.play(sampleId, 1f, 1f, 1, 0, 1f);
                    }
                }
            });
        }
        int soundId = sLoaded.get(rawId);
        if (soundId != 0) {
            sPool.play(soundId, 1f, 1f, 1, 0, 1f);
        } else {
            sLoaded.put(rawId, sPool.load(JsonUtils.getInstance().getAppContext(), rawId, 1));
        }
    }
}
