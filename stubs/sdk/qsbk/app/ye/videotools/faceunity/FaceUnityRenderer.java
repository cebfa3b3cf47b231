// Stand-in for the video toolkit (no camera, codec or network stream): the FaceUnity beauty renderer. No licence can be
// checked here, so it refuses: when its surface is created it reports the refusal to the system error listener
// and that no face is tracked; frames pass through unchanged and the effect settings change nothing.
package qsbk.app.ye.videotools.faceunity;

import android.content.Context;

import qsbk.app.ye.videotools.effect.EffectSelectListener;

public class FaceUnityRenderer implements EffectSelectListener {
    private OnSystemErrorListener mOnSystemErrorListener;
    private OnTrackingStatusChangedListener mOnTrackingStatusChangedListener;

    private FaceUnityRenderer() {
    }

    public void setOnSystemErrorListener(OnSystemErrorListener listener) {
        mOnSystemErrorListener = listener;
    }

    public void setOnTrackingStatusChangedListener(OnTrackingStatusChangedListener listener) {
        mOnTrackingStatusChangedListener = listener;
    }

    public void onSurfaceCreated() {
        if (mOnSystemErrorListener != null) mOnSystemErrorListener.onSystemError("licence refused");
        if (mOnTrackingStatusChangedListener != null) mOnTrackingStatusChangedListener.onTrackingStatusChanged(0);
    }

    public void onSurfaceDestroyed() {
    }

    public int onDrawFrame(int texture, int width, int height) {
        return texture;
    }

    @Override
    public void onEffectItemSelected(String source) {
    }

    @Override
    public void onFilterSelected(String source) {
    }

    @Override
    public void onBlurLevelSelected(int level) {
    }

    @Override
    public void onColorLevelSelected(int level, int max) {
    }

    @Override
    public void onRedLevelSelected(int level, int max) {
    }

    @Override
    public void onFaceShapeSelected(int shape) {
    }

    @Override
    public void onFaceShapeLevelSelected(int level, int max) {
    }

    @Override
    public void onEnlargeEyeSelected(int level, int max) {
    }

    @Override
    public void onCheekThinSelected(int level, int max) {
    }

    public interface OnSystemErrorListener {
        void onSystemError(String error);
    }

    public interface OnTrackingStatusChangedListener {
        void onTrackingStatusChanged(int status);
    }

    /** The settings are for the real renderer; the stand-in keeps none of them. */
    public static class Builder {
        public Builder(String bundle, byte[] authPack, Context context) {
        }

        public Builder maxFaces(int maxFaces) {
            return this;
        }

        public Builder faceBeautyBundle(String bundle) {
            return this;
        }

        public Builder inputTextureType(int type) {
            return this;
        }

        public Builder createEGLContext(boolean create) {
            return this;
        }

        public Builder needReadBackImage(boolean need) {
            return this;
        }

        public Builder inputImageOrientation(int orientation) {
            return this;
        }

        public FaceUnityRenderer build() {
            return new FaceUnityRenderer();
        }
    }
}
