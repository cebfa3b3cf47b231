/*
 * Camera preview screen that renders through a TextureView into CameraRenderer, with a face-effect
 * renderer bound to it. The camera opens when the surface becomes available, or on resume if it
 * already is, and it is released on pause and when the surface is destroyed. Effect choices flow
 * from EffectSelectView straight into fuRenderer. Tracking and error callbacks update overlay
 * views on the UI thread, and finishing broadcasts "show_home_container" locally.
 */
package qsbk.app.werewolf.ui.faceunity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.ui.common.ScreenShotListenActivity;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.widget.SoundClickListener;
import qsbk.app.ye.videotools.faceunity.AuthPack;
import qsbk.app.ye.videotools.faceunity.FaceUnityRenderer;
import qsbk.app.ye.videotools.filter.MosaicFilter;
import qsbk.app.ye.videotools.camera.Camera2;
import qsbk.app.ye.videotools.camera.CameraHelper;
import qsbk.app.ye.videotools.camera.CameraRenderer;

public class PreviewActivity extends ScreenShotListenActivity  implements
        FaceUnityRenderer.OnSystemErrorListener, 
        FaceUnityRenderer.OnTrackingStatusChangedListener,CameraRenderer.RendererCallback  {

    protected ImageView faceTrackingStatusImageView;
    protected TextView systemErrorTextView;
    protected EffectSelectView effectSelectView;

    private String TAG = PreviewActivity.class.getSimpleName();
    private TextureView mPreviewView;
    private CameraRenderer mRenderer;
    private Camera2 mCamera;
    private CameraHelper mCameraHelper;

    private boolean mMosaicFlag = false;
    private FaceUnityRenderer fuRenderer;


    public static void launch(Context context) {
        context.startActivity(new Intent(context, PreviewActivity.class));
        AppHelper.noOverridePendingTransition(context);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_preview;
    }

    @Override
    protected void initView() {
        this.mPreviewView = (TextureView)findViewById(R.id.pushpreview);
        this.mPreviewView.setVisibility(View.VISIBLE);

        faceTrackingStatusImageView = (ImageView) findViewById(R.id.iv_face_detect);
        systemErrorTextView = (TextView) findViewById(R.id.tv_system_error);
        effectSelectView = (EffectSelectView) findViewById(R.id.effect_select);
        findViewById(R.id.close).setOnClickListener(new SoundClickListener(){
            @Override
            public void onClicked(View v) {
                // Lets the selector react to closing before the activity finishes.
                if(effectSelectView != null){
                    effectSelectView.onClose();
                }
                finish();
            }
        });

    }

    @Override
    protected void initData() {

        this.mRenderer = new CameraRenderer(this);
        this.mPreviewView.setSurfaceTextureListener(this.mRenderer);
        this.mPreviewView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PreviewActivity.this.doChangeFilter();
            }
        });
        this.mRenderer.setTextureView(this.mPreviewView, true, 240, 428);
        this.mCameraHelper = new CameraHelper(this);
        // hasFrontCamera returns -1 when no front camera exists, so the code falls back to camera
        // id 0.
        int cameraId = this.mCameraHelper.hasFrontCamera();
        if(cameraId == -1) {
            cameraId = 0;
        }
        this.mCamera = new Camera2(cameraId, this.mCameraHelper, this.mRenderer, this.getMainLooper());
        this.mCamera.setLiveFlag();

        // The builder sets up at most one tracked face, a beauty bundle, an input orientation of
        // 270 and no image readback.
        fuRenderer = new FaceUnityRenderer.Builder("v3.mp3", AuthPack.getAuthPack(), this)
                .maxFaces(1)
                .faceBeautyBundle("face_beautification.mp3")
                .inputTextureType(0)
                .createEGLContext(false)
                .needReadBackImage(false)
                .inputImageOrientation(270)
                .build();
        // Effect picks go directly to fuRenderer, which implements the selector's listener.
        effectSelectView.setOnEffectSelectedListener(fuRenderer);
        mRenderer.bindFuRender(fuRenderer);

        // A mosaic filter is applied at start and applied again whenever the surface becomes
        // available or the preview is tapped.
        this.mRenderer.setFilter(new MosaicFilter(this), false);

        fuRenderer.setOnSystemErrorListener(this);
        fuRenderer.setOnTrackingStatusChangedListener(this);
    }

    private void doChangeFilter() {
        // The expression always evaluates to !mMosaicFlag, so each tap flips the flag; a fresh
        // mosaic filter is then set whatever the flag's value.
        this.mMosaicFlag = true ? !this.mMosaicFlag : true;
        this.mRenderer.setFilter(new MosaicFilter(this), false);

    }

    @Override
    public void onSurfaceTextureAvailable() {
        Log.d(TAG, "preivew onSurfaceTextureAvailable");
        // A RuntimeException from opening the camera is only printed, so the filter and renderer
        // setup below still run.
        if(mCamera != null) {
            try {
                this.mCamera.setUpCamera();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if(mRenderer != null){
            this.mRenderer.setFilter(new MosaicFilter(this), false);
        }
        if(fuRenderer != null){
            fuRenderer.onSurfaceCreated();
        }
    }

    @Override
    public void onSurfaceTextureDestroyed() {
        Log.d(TAG, "preview onSurfaceTextureDestroyed");
        if(mCamera != null) {
            mCamera.releaseCamera();
        }
        if(fuRenderer != null){
            fuRenderer.onSurfaceDestroyed();
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(effectSelectView != null){
            // When the activity comes back from being stopped, the selector restores its effect
            // state.
            effectSelectView.restoreEffectStateDeley(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only reopens the camera when the surface already exists; otherwise
        // onSurfaceTextureAvailable opens it, so the two paths do not both set it up.
        if(mCamera != null && mPreviewView != null && mPreviewView.isAvailable()) {
            try {
                this.mCamera.setUpCamera();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mCamera != null) {
            mCamera.releaseCamera();
        }
    }

    @Override
    public void onTrackingStatusChanged(final int status) {
        if (faceTrackingStatusImageView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    faceTrackingStatusImageView.setVisibility(status == 1 ? View.INVISIBLE : View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onSystemError(final String error) {
        if (systemErrorTextView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    systemErrorTextView.setText(error);
                }
            });
        }
    }

    @Override
    public void finish() {
        // Sent on every finish, including the close button, so the home container is shown again.
        LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).sendBroadcast(new Intent("show_home_container"));
        super.finish();
    }
}
