// Stand-in for the video toolkit (no camera, codec or network stream): a stream player that decodes nothing.
// prepareAsync() with a data source reports prepared (on the main thread), without one an error; the video size
// stays 0x0, which the callers read as "no video".
package qsbk.app.ye.videotools.player;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;

public class VideoPlayer {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnPreparedListener mOnPreparedListener;
    private OnErrorListener mOnErrorListener;
    private String mDataSource;

    public static VideoPlayer create(boolean live) {
        return new VideoPlayer();
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
    }

    public void setSurface(Surface surface, int width, int height) {
    }

    public void resetSize(int width, int height) {
    }

    public void setVolumeRate(double rate) {
    }

    public void setDataSource(String url) {
        mDataSource = url;
    }

    public void prepareAsync() {
        final boolean prepared = !TextUtils.isEmpty(mDataSource);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (prepared && mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(VideoPlayer.this);
                } else if (!prepared && mOnErrorListener != null) {
                    mOnErrorListener.onError(VideoPlayer.this, -1, 0);
                }
            }
        });
    }

    public void start() {
    }

    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public void release() {
        stop();
    }

    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public interface OnPreparedListener {
        void onPrepared(VideoPlayer player);
    }

    public interface OnInfoListener {
        void onInfo(VideoPlayer player, int status, int reason);
    }

    public interface OnErrorListener {
        void onError(VideoPlayer player, int status, int reason);
    }
}
