/*
 * Each instance owns at most one MediaPlayer and one listener at a time. play tears down the
 * previous sound, which sends onStop to its listener, then prepares the new one asynchronously and
 * starts it when ready. Completion, errors and failed setup all go through onCompletion.
 * onCompletion ignores events from a player that is no longer current and releases the current one
 * before telling the listener.
 */
package qsbk.app.core.utils;

import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays one sound at a time (a res/raw "android.resource://" path or a file). Each getInstance()
 * gives a separate player, so sounds of different players can overlap.
 */
public class MusicPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static abstract class OnPlayCompleteListener {
        public abstract void onComplete();

        /** The sound was stopped before it ended. */
        public void onStop() {
        }
    }

    private MediaPlayer mPlayer;
    private OnPlayCompleteListener mListener;

    public static MusicPlayer getInstance() {
        return new MusicPlayer();
    }

    public void play(String path) {
        play(path, false, null);
    }

    public void play(String path, boolean loop) {
        play(path, loop, null);
    }

    /** Stops what this player plays, then plays path. A sound that cannot play counts as complete. */
    public synchronized void play(String path, boolean loop, OnPlayCompleteListener listener) {
        // Stopping first lets the previous listener hear onStop before the new listener replaces
        // it.
        stop();
        mListener = listener;
        MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        try {
            player.setDataSource(JsonUtils.getInstance().getAppContext(), Uri.parse(path));
            player.setLooping(loop);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            Logger.e("MusicPlayer", "cannot play " + path + ": " + e);
            // The failed player is already current, so onCompletion releases it and the new
            // listener gets onComplete.
            onCompletion(player);
        }
    }

    public synchronized boolean isPlaying() {
        // True from play until release, including while still preparing, not only while sound is
        // heard.
        return mPlayer != null;
    }

    public synchronized void stop() {
        OnPlayCompleteListener listener = release();
        if (listener != null) listener.onStop();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        OnPlayCompleteListener listener;
        synchronized (this) {
            // A callback from a player that play or stop has already replaced is stale and
            // ignored.
            if (mp != mPlayer) return;
            listener = release();
        }
        // The listener runs after the lock is released, so it is not called while this player's
        // monitor is held.
        if (listener != null) listener.onComplete();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onCompletion(mp);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * Clears the listener as it hands it back, so each sound's listener is told at most once.
     */
    private OnPlayCompleteListener release() {
        OnPlayCompleteListener listener = mListener;
        mListener = null;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        return listener;
    }
}
