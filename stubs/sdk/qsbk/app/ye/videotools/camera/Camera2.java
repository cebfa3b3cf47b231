// Stand-in for the video toolkit (no camera, codec or network stream): a camera that cannot be opened. setUpCamera
// throws, as a camera that fails to open does, and isCameraEnable stays false.
package qsbk.app.ye.videotools.camera;

import android.os.Looper;

public class Camera2 {
    private final int mCameraId;

    public Camera2(int cameraId, CameraHelper helper, CameraRenderer renderer, Looper looper) {
        mCameraId = cameraId;
    }

    public void setLiveFlag() {
    }

    public void setUpCamera() {
        throw new RuntimeException("camera " + mCameraId + " is not available");
    }

    public boolean isCameraEnable() {
        return false;
    }

    public void releaseCamera() {
    }
}
