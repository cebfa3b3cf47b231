// Stand-in for the video-call toolkit (no camera or peer connection): the camera preview renderer. It listens to the
// TextureView it is given and tells its SurfaceListener when the surface comes and goes; it draws nothing.
package qsbk.sdk.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

public class QRTCCameraRender implements TextureView.SurfaceTextureListener {
    private final SurfaceListener mListener;
    private SurfaceTexture mSurfaceTexture;

    public QRTCCameraRender(SurfaceListener listener) {
        mListener = listener;
    }

    public void setTextureView(TextureView view, boolean mirror, int width, int height) {
        view.setSurfaceTextureListener(this);
    }

    public void bindFuRender(FURender render) {
    }

    /** No frames are read, so there is no preview callback. */
    public Camera.PreviewCallback getPreviewCallback() {
        return null;
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    public void setFpsRange(int min, int max) {
    }

    public void setRotation(int rotation, boolean flipVertical, boolean flipHorizontal) {
    }

    public void setImageSize(int width, int height) {
    }

    public void wantBlackVideo(boolean black) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurfaceTexture = surface;
        mListener.onSurfaceTextureAvailable(false);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mSurfaceTexture = null;
        mListener.onSurfaceTextureDestroyed();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public interface FURender {
        int onDrawFrame(int texture, int width, int height);
    }

    public interface SurfaceListener {
        void onSurfaceTextureAvailable(boolean arMode);

        void onSurfaceTextureDestroyed();
    }
}
