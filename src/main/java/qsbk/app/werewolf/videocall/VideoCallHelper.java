/*
 * Wraps a QRTC video call with a front-camera preview that can send video and a remote view that
 * receives it, both bound through bindview. The camera renderer calls back into this class when
 * its surface appears or goes away. Push requests made before the surface is ready are stored in
 * mPushState and mCacheNickname, then replayed on the camera view's queue once it exists. Room
 * joins, mode changes and view visibility all go through one VideoCallController, which release
 * tears down.
 */
package qsbk.app.werewolf.videocall;

import android.app.Activity;
import android.hardware.Camera;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;

import qsbk.app.ye.videotools.faceunity.FaceUnityRenderer;
import qsbk.app.ye.videotools.utils.SystemUtils;
import qsbk.sdk.camera.QRTCCameraHelper;
import qsbk.sdk.camera.QRTCCameraLoader;
import qsbk.sdk.camera.QRTCCameraRender;
import qsbk.sdk.camera.QRTCVideoCapturer;
import qsbk.sdk.qrtc.RemoteVideoView;
import qsbk.sdk.qrtc.SettingModel;
import qsbk.sdk.qrtc.VideoCallController;

/**
 * 音视频通话
 */
public class VideoCallHelper implements QRTCCameraRender.SurfaceListener {
    private Activity mActivity;
    private VideoCallController mController = null;
    private QRTCVideoCapturer mVideoCapturer = null;
    private QRTCCameraHelper mCameraHelper = null;
    private FaceUnityRenderer mFuRenderer;

    private QRTCCameraRender mRenderer  = null;
    private QRTCCameraLoader mCamera    = null;

    private TextureView mCameraView;
    private TextureView mRemoteView;
    private RemoteVideoView mRemoteVideoView;

    /**
     * Preview size handed to the renderer for the camera TextureView in bindview; it is read
     * nowhere else.
     */
    private int mVideoWidth = 240;
    private int mVideoHeight = 428;

    /**
     * Set by either joinRoom overload and cleared by leaveRoom, so leaveRoom only reaches the
     * controller after a join.
     */
    private boolean hasJoinRoom = false;
    private boolean isTextureAvailable = false;
    private String mCacheNickname = null;

    /**
     * Pending push request kept while the surface is missing: 1 replays pushPrepare with
     * mCacheNickname, and 2 replays pushStream.
     */
    private int mPushState = 0;//0空闲，1准备，2推流

    public VideoCallHelper(Activity activity) {
        this.mActivity = activity;
    }

    ///////////////////////////// UI层
    public void bindview(TextureView cameraView, TextureView remoteView) {
        // The camera side is set up first because the capturer built for the controller below
        // takes mRenderer. mRenderer stays null when no camera view has been bound.
        if (cameraView != null) {
            this.mCameraView = cameraView;
            mRenderer = new QRTCCameraRender(this);
            mRenderer.setTextureView(mCameraView, true, mVideoWidth, mVideoHeight); //TextureView的宽高
            mCameraHelper = new QRTCCameraHelper(mActivity);
            mCamera = new QRTCCameraLoader(Camera.CameraInfo.CAMERA_FACING_FRONT, mCameraHelper, mRenderer);
        }
        if (remoteView != null) {
            this.mRemoteView = remoteView;

            mRemoteVideoView = new RemoteVideoView(mRemoteView);
            // Only a remote view creates the controller, which starts in receive-only mode.
            // Without one, joinRoom, getVolumeLevel and the push and pull calls that check
            // mController do nothing.
            mController = VideoCallController.create();
            mVideoCapturer = new QRTCVideoCapturer(mRenderer);
            SettingModel model = new SettingModel(SettingModel.QRTCApplication.QRTC_APP_RECV_ONLY);
            mController.initialize(mActivity, model, mVideoCapturer, mRemoteVideoView);
        }
        if (mRenderer != null) {
            // Each camera frame passes through the FaceUnity renderer when one is bound; otherwise
            // its texture id is returned unchanged. The check runs per frame, so bindFuRender may
            // be called after bindview.
            mRenderer.bindFuRender(new QRTCCameraRender.FURender() {
                @Override
                public int onDrawFrame(int texture, int width, int height) {
                    if (mFuRenderer != null)   return mFuRenderer.onDrawFrame(texture, width, height);
                    else return texture;
                }
            });
        }
    }

    public void setOnFirstFrameListener(RemoteVideoView.OnFirstFrameListener listener) {
        if (listener != null && mRemoteVideoView != null) {
            mRemoteVideoView.setOnFirstFrameListener(listener);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(boolean arMode) {
        if (mCamera != null ) {
            if (arMode) {
                // The AR preview is 544x960, raised to 720x1280 only when SystemUtils reports at
                // least 8 processors and a frequency of at least 1500000.
                int videoWidth = 544, videoHeight = 960;
                if (SystemUtils.getProcessors() >= 8 && SystemUtils.getFrequency() >= 1500000) {
                    videoWidth = 720;
                    videoHeight = 1280;
                }
                mCamera.setPreviewSize(videoWidth, videoHeight);
            }
            mCamera.setUpCamera();
        }
        if (mFuRenderer != null) mFuRenderer.onSurfaceCreated();
        isTextureAvailable = true;
        if (mCameraView != null) {
            // The replay is posted to the camera view's queue. By the time it runs,
            // isTextureAvailable is true, so the replayed call stores no new pending state. A
            // pending pushStream wins over a pending prepare.
            mCameraView.post(new Runnable() {
                @Override
                public void run() {
                    if (mPushState == 2) {
                        pushStream();
                    } else if (mPushState == 1 && !TextUtils.isEmpty(mCacheNickname)){
                        pushPrepare(mCacheNickname);
                    }
                    mPushState = 0;
                    mCacheNickname = null;
                }
            });
        }
    }

    @Override
    public void onSurfaceTextureDestroyed() {
        // The flag is cleared first so that push calls made from now on are stored for replay
        // again.
        isTextureAvailable = false;
        if (mCamera != null ) {
            mCamera.releaseCamera();
        }
        if (mFuRenderer != null) mFuRenderer.onSurfaceDestroyed();
    }

    public void bindFuRender(FaceUnityRenderer fuRenderer) {
        mFuRenderer = fuRenderer;
    }

    ///////////////////////////////QRTC核心逻辑

    /**
     * 加入房间（无用户ID）
     *
     * @param room 房间号
     */
    public void joinRoom(int room) {
        // Room numbers of 0 or below are ignored. Unlike the overload with a user id, this one
        // does not check hasJoinRoom and joins again even when already in a room.
        if (mController != null && room > 0) {
            mController.joinRoom(String.valueOf(room));
            hasJoinRoom = true;
        }
    }

    /**
     * 加入房间（有用户ID）
     *
     * @param room   房间号
     * @param userId id
     */
    public void joinRoom(int room, long userId) {
        // Joins only once until leaveRoom. Both overloads set hasJoinRoom, so leaveRoom acts
        // after either join.
        if (mController != null && room > 0 && !hasJoinRoom) {
            mController.joinRoom(String.valueOf(room), String.valueOf(userId));
            hasJoinRoom = true;
        }
    }

    /**
     * 离开房间
     */
    public void leaveRoom() {
        if (mController != null && hasJoinRoom) {
            // Each view is touched only if it was given to bindview, since isSupportPull and
            // isSupportPush just test the view for null.
            if (isSupportPull()) mRemoteView.setVisibility(View.INVISIBLE);
            if (isSupportPush()) mCameraView.setVisibility(View.INVISIBLE);
            mController.leaveRoom();

            hasJoinRoom = false;
        }
    }

    /**
     * 拉流
     *
     * @param remoteID 服务器的roomNickName
     */
    public void pullStream(String remoteID) {
        if (isSupportPull() && mController != null) {
            mRemoteView.setVisibility(View.VISIBLE);
            // Selects the remote stream by its server nickname, switches to receive-only mode and
            // hides the local preview.
            mController.selectRemoteVideo(remoteID);
            SettingModel model = new SettingModel(SettingModel.QRTCApplication.QRTC_APP_RECV_ONLY);
            mController.changeMode(model);
            if (isSupportPush()) mCameraView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 准备推流
     *
     * @param remoteID 服务器的roomNickName
     */
    public void pushPrepare(String remoteID) {
        if (isSupportPush()) {
            mCameraView.setVisibility(View.VISIBLE);
            mCameraView.setAlpha(1.0f);
        }
        // Without a surface the request is remembered for onSurfaceTextureAvailable, but the mode
        // switch below still runs now.
        if (!isTextureAvailable) {
            mPushState = 1;
            mCacheNickname = remoteID;
        }
        if (isSupportPush() && mController != null && mRenderer != null ) {
            mController.selectRemoteVideo(remoteID);
            // Send-receive mode with audio muted and black video requested; pushStream later turns
            // both off.
            SettingModel model = new SettingModel(SettingModel.QRTCApplication.QRTC_APP_SEND_RECV);
            mController.changeMode(model);
            mController.wantMuteAudio(true);
            mRenderer.wantBlackVideo(true);
        }
    }

    /**
     * 开始推流
     */
    public void pushStream() {
        // Storing 2 overrides a pending prepare, and the switch below still runs at once.
        // mRenderer needs no null check because bindview sets it together with mCameraView, which
        // isSupportPush tests.
        if (!isTextureAvailable) mPushState = 2;
        if (isSupportPush() && mController != null) {
            mCameraView.setVisibility(View.VISIBLE);
            mCameraView.setAlpha(1.0f);
            SettingModel model = new SettingModel(SettingModel.QRTCApplication.QRTC_APP_SEND_ONLY);
            mController.changeMode(model);
            mController.wantMuteAudio(false);
            mRenderer.wantBlackVideo(false);
            if (isSupportPull()) mRemoteView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 停止推流
     */
    public void stopPush() {
        // Only hides the preview; the controller mode and the camera stay as they were.
        if (isSupportPush()) mCameraView.setVisibility(View.INVISIBLE);
    }

    /**
     * 停止拉流
     */
    public void stopPull() {
        if (isSupportPull()) {
            mRemoteView.setAlpha(0f);
            mRemoteView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Dropping the controller turns every later call that checks mController into a no-op. The
     * camera is released in onSurfaceTextureDestroyed, not here.
     */
    public void release() {
        if (mController != null) {
            mController.leaveRoom();
            mController.uninitialize();
            mController = null;
        }
        if (mRemoteVideoView != null) {
            mRemoteVideoView.release();
            mRemoteVideoView = null;
        }
    }

    private boolean isSupportPull() {
        return mRemoteView != null;
    }

    private boolean isSupportPush() {
        return mCameraView != null;
    }

    public int getVolumeLevel(){
        // Returns 0 before a remote view is bound or after release, when there is no controller.
        return mController != null ? mController.getInputLevel() : 0;
    }

}
