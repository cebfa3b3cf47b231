/*
 * Call settings built from an application mode. The constructor maps the mode to four flags that
 * disable local or remote audio or video, then sets camera defaults of 540P at 15 fps with local
 * audio unmuted. The front camera is chosen at declaration.
 */
package qsbk.sdk.qrtc;

public class SettingModel {
    public enum QRTCApplication {
        QRTC_APP_SEND_ONLY,
        QRTC_APP_RECV_ONLY,
        QRTC_APP_SEND_RECV,
        QRTC_APP_AUDIO_MEET
    }

    public enum QRTCCameraPosition {
        QRTC_CAMERA_POSITION_FRONT,
        QRTC_CAMERA_POSITION_BACK
    }

    public enum QRTCCameraDimensions {
        QRTC_CAMERA_DIMENSION_480P,
        QRTC_CAMERA_DIMENSION_540P,
        QRTC_CAMERA_DIMENSION_720P
    }

    public QRTCCameraPosition mCameraPosition = QRTCCameraPosition.QRTC_CAMERA_POSITION_FRONT;

    public boolean mDisableLocalAudio;
    public boolean mDisableLocalVideo;
    public boolean mDisableRemoteAudio;
    public boolean mDisableRemoteVideo;

    public QRTCCameraDimensions mCameraDimension;
    public int mCameraFPS;

    public boolean mMuteLocalAudio;

    /**
     * SEND_ONLY disables both remote tracks, RECV_ONLY both local tracks, and SEND_RECV none;
     * AUDIO_MEET disables video on both sides. A null app matches no branch and leaves all four
     * flags false, the same as SEND_RECV.
     */
    public SettingModel(QRTCApplication app) {
        if(app == QRTCApplication.QRTC_APP_SEND_ONLY) {
            mDisableLocalAudio = false;
            mDisableLocalVideo = false;
            mDisableRemoteAudio = true;
            mDisableRemoteVideo = true;
        } else if(app == QRTCApplication.QRTC_APP_RECV_ONLY) {
            mDisableLocalAudio = true;
            mDisableLocalVideo = true;
            mDisableRemoteAudio = false;
            mDisableRemoteVideo = false;
        } else if(app == QRTCApplication.QRTC_APP_SEND_RECV) {
            mDisableLocalAudio = false;
            mDisableLocalVideo = false;
            mDisableRemoteAudio = false;
            mDisableRemoteVideo = false;
        } else if(app == QRTCApplication.QRTC_APP_AUDIO_MEET) {
            mDisableLocalAudio = false;
            mDisableLocalVideo = true;
            mDisableRemoteAudio = false;
            mDisableRemoteVideo = true;
        }

        mCameraDimension = QRTCCameraDimensions.QRTC_CAMERA_DIMENSION_540P;
        mCameraFPS = 15;

        mMuteLocalAudio = false;
    }
}
