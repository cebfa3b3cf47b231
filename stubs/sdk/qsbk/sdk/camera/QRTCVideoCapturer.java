// Stand-in for the video-call toolkit (no camera or peer connection): feeds the call from a camera renderer; with no
// camera it captures nothing.
package qsbk.sdk.camera;

import org.webrtc.VideoCapturer;

public class QRTCVideoCapturer implements VideoCapturer {
    public QRTCVideoCapturer(QRTCCameraRender render) {
    }
}
