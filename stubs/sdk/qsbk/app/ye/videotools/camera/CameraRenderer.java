// Stand-in for the video toolkit (no camera, codec or network stream): the preview renderer. It is the preview
// TextureView's surface listener and tells its RendererCallback when the surface comes and goes; it draws nothing.
package qsbk.app.ye.videotools.camera;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import qsbk.app.ye.videotools.faceunity.FaceUnityRenderer;
import qsbk.app.ye.videotools.filter.MosaicFilter;
import qsbk.app.ye.videotools.live.MediaPublisher;

public class CameraRenderer implements TextureView.SurfaceTextureListener {
    private final RendererCallback mCallback;

    public CameraRenderer(RendererCallback callback) {
        mCallback = callback;
    }

    public void setTextureView(TextureView view, boolean mirror, int width, int height) {
    }

    public void bindFuRender(FaceUnityRenderer renderer) {
    }

    public void setFilter(MosaicFilter filter, boolean enable) {
    }

    public void setSink(MediaPublisher publisher) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mCallback.onSurfaceTextureAvailable();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mCallback.onSurfaceTextureDestroyed();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public interface RendererCallback {
        void onSurfaceTextureAvailable();

        void onSurfaceTextureDestroyed();
    }
}
