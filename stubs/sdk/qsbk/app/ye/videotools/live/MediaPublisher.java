// Stand-in for the video toolkit (no camera, codec or network stream): a stream publisher with no camera or microphone.
// prepare() with a URL connects (onConnected, on the main thread), without one it fails (onError); nothing is
// ever sent, so the volume level and the sent-byte counts stay 0 and recording is never enabled.
package qsbk.app.ye.videotools.live;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class MediaPublisher {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnConnectedListener mOnConnectedListener;
    private OnErrorListener mOnErrorListener;
    private String mUrl;

    public static MediaPublisher create(int type) {
        return new MediaPublisher();
    }

    public void setOnConnectListener(OnConnectedListener listener) {
        mOnConnectedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setDimension(int width, int height) {
    }

    public void setURL(String url) {
        mUrl = url;
    }

    public void prepare() {
        final boolean connected = !TextUtils.isEmpty(mUrl);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected && mOnConnectedListener != null) {
                    mOnConnectedListener.onConnected(MediaPublisher.this);
                } else if (!connected && mOnErrorListener != null) {
                    mOnErrorListener.onError(MediaPublisher.this, -1, 0);
                }
            }
        });
    }

    public void start() {
    }

    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public void mute(boolean mute) {
    }

    public int getVolumeLevel() {
        return 0;
    }

    public boolean isRecordEnable() {
        return false;
    }

    public void getBitrateInfo(StatisticsInfo info) {
        info.mAudioSendDataSize = 0;
        info.mVideoSendDataSize = 0;
    }

    public interface OnConnectedListener {
        void onConnected(MediaPublisher publisher);
    }

    public interface OnInfoListener {
        void onInfo(MediaPublisher publisher, int status, int reason);
    }

    public interface OnErrorListener {
        void onError(MediaPublisher publisher, int status, int reason);
    }
}
