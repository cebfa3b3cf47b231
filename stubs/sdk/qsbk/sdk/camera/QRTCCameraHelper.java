// Stand-in for the video-call toolkit (no camera or peer connection): finds and opens cameras; there are none, so
// opening one throws.
package qsbk.sdk.camera;

import android.app.Activity;
import android.hardware.Camera;

public class QRTCCameraHelper {
    public QRTCCameraHelper(Activity activity) {
    }

    public int getNumberOfCameras() {
        return 0;
    }

    public Camera openCamera(int cameraId) {
        throw new RuntimeException("camera " + cameraId + " is not available");
    }

    public void getCameraInfo(int cameraId, Camera.CameraInfo info) {
    }

    public int setCameraDisplayOrientation(int cameraId, Camera camera) {
        return 0;
    }
}
