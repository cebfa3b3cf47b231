/*
 * Java front end for the native call library "qsbkrtctools" and the PeerConnectionClient
 * singleton. create() loads the library once through a static flag and returns null on failure.
 * The constructor binds an EventHandler to a looper and hands native code a weak reference to
 * itself. Calls are expected in the order initialize, joinRoom, then changeMode or leaveRoom as
 * needed, then uninitialize. Each native call is skipped unless the library loaded, and native
 * events come back through postEventFromNative onto the handler's thread.
 */
package qsbk.sdk.qrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.webrtc.MediaCodecVideoDecoder;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

public class VideoCallController {

    private final static String TAG = VideoCallController.class.getSimpleName();
    private EventHandler mEventHandler = null;
    private PeerConnectionClient mPeerConnectionClient = null;
    private static boolean mLibraryLoadSuccess = false;

    /**
     * Never assigned in this Java code; EventHandler treats 0 as the native side being gone.
     */
    private long mNativeContext;

    /**
     * Returns null when the library fails to load, so callers must check the result before use.
     */
    public static VideoCallController create() {
        VideoCallController result = null;
        if(loadLibrary()) {
            result = new VideoCallController();
        } else {
            Log.e(TAG, "load library failed!!!");
        }
        return result;
    }

    private VideoCallController() {
        Looper looper;
        // Prefers the creating thread's looper so native events arrive on that thread; if both
        // lookups fail the handler stays null and events are dropped.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
        mPeerConnectionClient = PeerConnectionClient.getInstance();
        // A weak reference lets the controller be collected while native code holds it;
        // postEventFromNative then discards events.
        native_setup(new WeakReference<VideoCallController>(this), mPeerConnectionClient);
    }

    public void initialize(Context context, SettingModel settings, VideoCapturer videoCapturer, VideoRenderer.Callbacks localYuvCallback) {
        // Arguments are positional; 800-450 evaluates to 350 and is passed as the third one.
        PeerConnectionClient.PeerConnectionParameters parameters = new PeerConnectionClient.PeerConnectionParameters(
                false,
                false,
                800-450,
                "H264 High",
                false,
                false,
                32000,
                "",
                true,
                false,
                false,
                false,
                false,
                false,
                false,
                true
        );

        // Hardware VP8, VP9 and H264 codecs are disabled for both decode and encode before the
        // factory below is created.
        MediaCodecVideoDecoder.disableVp8HwCodec();
        MediaCodecVideoDecoder.disableVp9HwCodec();
        MediaCodecVideoDecoder.disableH264HwCodec();
        MediaCodecVideoEncoder.disableVp8HwCodec();
        MediaCodecVideoEncoder.disableVp9HwCodec();
        MediaCodecVideoEncoder.disableH264HwCodec();

        mPeerConnectionClient.createPeerConnectionFactory(context, settings, parameters, videoCapturer, localYuvCallback);
        // The factory is built even without the library; only the native copy of the settings is
        // skipped.
        if(mLibraryLoadSuccess) {
            this._setSettingModel(settings.mDisableLocalAudio, settings.mDisableLocalVideo);
        }
    }

    public boolean joinRoom(String appID) {
        // The user ID passed to native code is null.
        return joinRoom(appID, null);
    }

    public boolean joinRoom(String appID, String userID) {
        boolean result = false;
        if(mLibraryLoadSuccess)
            result = _joinRoom(appID, userID);
        return result;
    }

    public void leaveRoom() {
        if(mLibraryLoadSuccess)
            _leaveRoom();
    }

    public void changeMode(SettingModel settings) {
        // Java-side senders are adjusted first, then the native mode gets the same two flags.
        if(mPeerConnectionClient != null)
            mPeerConnectionClient.addOrRemoveAudioAndVideoSenderIfNeed(settings);
        if(mLibraryLoadSuccess)
            this._changeMode(settings.mDisableLocalAudio, settings.mDisableLocalVideo);
    }

    public int getInputLevel() {
        int result = 0;
        if(mPeerConnectionClient != null)
            result = mPeerConnectionClient.getInputLevel();
        return result;
    }

    public void selectRemoteVideo(String trackID) {
        if(mPeerConnectionClient != null)
            mPeerConnectionClient.selectRemoteVideo(trackID);
    }

    public void wantMuteAudio(boolean enable) {
        if(mPeerConnectionClient != null)
            mPeerConnectionClient.wantMuteAudio(enable);
    }

    public void uninitialize() {
        // The factory is torn down before native resources are released.
        mPeerConnectionClient.destroyPeerConnectionFactory();
        release();
    }

    /**
     * Static and synchronized, so concurrent callers load the library at most once. After a
     * success the cached true is returned; a failure leaves the flag false, so the next call tries
     * again.
     */
    public static final synchronized boolean loadLibrary() {
        if(!mLibraryLoadSuccess) {
            try {
                System.loadLibrary("qsbkrtctools");
                native_init();
                mLibraryLoadSuccess = true;
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                mLibraryLoadSuccess = false;
            } catch (Exception e) {
                e.printStackTrace();
                mLibraryLoadSuccess = false;
            }
        }
        return mLibraryLoadSuccess;
    }

    public void release() {
        if(mLibraryLoadSuccess) _release();
    }


    private class EventHandler extends Handler {
        private VideoCallController mController;

        public EventHandler(VideoCallController controller, Looper looper) {
            super(looper);
            mController = controller;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mController.mNativeContext == 0) {
                Log.w(TAG, "video call went away with unhandled events");
                return;
            }
        }
    }

    static native void native_init();
    private native void native_setup(Object videoCall_this, Object peerConnectionClient);
    private native boolean _joinRoom(String appID, String userID);
    private native void _leaveRoom();
    private native void _release();
    private native void _setSettingModel(boolean disableLocalAudio, boolean disableLocalVideo);
    private native void _changeMode(boolean disableLocalAudio, boolean disableLocalVideo);

    // should be called from native code
    private static void postEventFromNative(Object controllerRef,
                                            int what, int arg1, int arg2)
    {
        // controllerRef is the WeakReference given to native_setup; if the controller has been
        // collected, the event is discarded.
        VideoCallController controller = (VideoCallController)((WeakReference)controllerRef).get();
        if (controller == null) {
            return;
        }
        if (controller.mEventHandler != null) {
            // what, arg1 and arg2 travel unchanged to handleMessage on the handler's looper
            // thread.
            Message m = controller.mEventHandler.obtainMessage(what, arg1, arg2);
            controller.mEventHandler.sendMessage(m);
        }
    }
}
