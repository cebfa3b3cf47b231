/*
 * Renders remote WebRTC video into a TextureView through native code on a dedicated render thread.
 * When the surface appears, it loads the native library, starts a HandlerThread and runs _init
 * there synchronously. Incoming frames pass through a single pendingFrame slot, where a newer
 * frame replaces an older one, and a runnable on the render thread draws the frame and returns it.
 * On surface destruction, release() runs native cleanup ahead of any queued work, stops the
 * thread, and blocks until cleanup is done. handlerLock guards renderThreadHandler, and frameLock
 * guards pendingFrame.
 */
package qsbk.sdk.qrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import org.webrtc.ThreadUtils;
import org.webrtc.VideoRenderer;

public class RemoteVideoView implements TextureView.SurfaceTextureListener,
        VideoRenderer.Callbacks {

    private TextureView mView = null;
    private Surface mSurface = null;
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;
    /**
     * Only touched on the render thread; setTrackID resets it so the listener fires again for a
     * new track.
     */
    private boolean mNotifyFirstFrame = false;

    private String mTrackID = null;
    private long mNativeContext;
    private final static String TAG = "PeerConnectionClient";

    /**
     * Non-null only between onSurfaceTextureAvailable and release; while it is null, frames are
     * returned unrendered and posts are skipped.
     */
    private Handler renderThreadHandler;
    private final Object handlerLock = new Object();

    public interface OnFirstFrameListener {
        public void onFirstFrame(String trackID);
    }

    private OnFirstFrameListener mOnFirstFrameListener;

    public RemoteVideoView(TextureView view) {
        mView = view;
        mView.setSurfaceTextureListener(this);
    }

    public void release() {
        Log.d(TAG, "Releasing.");
        // Lets the calling thread wait until native and Surface cleanup have actually run on the
        // render thread.
        final CountDownLatch eglCleanupBarrier = new CountDownLatch(1);
        synchronized (handlerLock) {
            if (renderThreadHandler == null) {
                Log.d(TAG, "Already released");
                return;
            }
            // Release the native renderer on the render thread.
            renderThreadHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    _release();
                    if (mSurface != null) {
                        mSurface.release();
                        mSurface = null;
                    }
                    eglCleanupBarrier.countDown();
                }
            });
            // The quit is posted to the back of the queue, so the looper stops only after the
            // front-queued cleanup has run.
            final Looper renderLooper = renderThreadHandler.getLooper();
            renderThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "Quitting render thread.");
                    renderLooper.quit();
                }
            });
            // Don't accept any more frames or messages to the render thread.
            renderThreadHandler = null;
        }
        // Make sure the cleanup posted above is executed.
        ThreadUtils.awaitUninterruptibly(eglCleanupBarrier);
        // Once the handler is gone no runnable will claim a parked frame, so it is handed back
        // here instead.
        synchronized (frameLock) {
            if (pendingFrame != null) {
                VideoRenderer.renderFrameDone(pendingFrame);
                pendingFrame = null;
            }
        }
        Log.d(TAG, "Releasing done.");
    }

    private native void _init(Object surface, int width, int height);

    private native void _release();

    private native void _render(ByteBuffer y, ByteBuffer u, ByteBuffer v, int ysize,
                                int usize, int vsize, int width, int height);

    private native void _resetSize(int width, int height);

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        synchronized (handlerLock) {
            if (renderThreadHandler == null) {
                Log.d(TAG, "Dropping frame - Not initialized or already released.");
                // Every frame must reach renderFrameDone, even one that is dropped.
                VideoRenderer.renderFrameDone(frame);
                return;
            }
            synchronized (frameLock) {
                if (pendingFrame != null) {
                    // Drop old frame
                    VideoRenderer.renderFrameDone(pendingFrame);
                }
                // The slot holds one frame: if frames A, B and C arrive before the thread runs, A
                // and B are returned undrawn and only C is rendered. The extra posted runnables
                // then find the slot empty and exit.
                pendingFrame = frame;
                renderThreadHandler.post(renderFrameRunnable);
            }
        }
    }

    // Release |pendingFrame| properly on stop
    private final Object frameLock = new Object();
    private VideoRenderer.I420Frame pendingFrame = null;
    private final Runnable renderFrameRunnable = new Runnable() {
        @Override
        public void run() {
            VideoRenderer.I420Frame frame;
            synchronized (frameLock) {
                if (pendingFrame == null)
                    return;
                frame = pendingFrame;
                pendingFrame = null;
            }
            // Only CPU YUV frames (textureId 0 with planes) are drawn; the plane strides go in as
            // the size arguments. Texture frames are skipped but still returned.
            if(frame.textureId == 0 && frame.yuvPlanes != null) {
                _render(frame.yuvPlanes[0], frame.yuvPlanes[1], frame.yuvPlanes[2],
                        frame.yuvStrides[0], frame.yuvStrides[1], frame.yuvStrides[2],
                        frame.width, frame.height);
            }
            VideoRenderer.renderFrameDone(frame);

            // Fires once per track ID on the render thread, after the first frame is handled, even
            // if that frame was a texture frame that was not drawn.
            if(!mNotifyFirstFrame) {
                if(mOnFirstFrameListener != null)
                    mOnFirstFrameListener.onFirstFrame(mTrackID);
                mNotifyFirstFrame = true;
            }
        }
    };

    @Override
    public void setTrackID(final String trackId) {
        synchronized (handlerLock) {
            if (renderThreadHandler != null) {
                // Posted so mTrackID and mNotifyFirstFrame change on the thread that reads them;
                // before initialization or after release the call is ignored.
                renderThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTrackID = trackId;
                        mNotifyFirstFrame = false;
                    }
                });
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Without the native library no render thread is created, so every later frame is dropped.
        if(!VideoCallController.loadLibrary())
            return;

        synchronized (handlerLock) {
            if (renderThreadHandler != null) {
                // A second available callback without an intervening release is rejected.
                throw new IllegalStateException("RemoteVideoView Already initialized");
            }
            Log.d(TAG, "Initializing EglRenderer");

            mSurface = new Surface(surface);
            mSurfaceWidth = width;
            mSurfaceHeight = height;

            HandlerThread renderThread =
                    new HandlerThread("RemoteVideoViewEglRenderer");
            renderThread.start();
            renderThreadHandler = new Handler(renderThread.getLooper());
            // Initialize the native renderer on the newly created render thread.
            ThreadUtils.invokeAtFrontUninterruptibly(
                    renderThreadHandler, new Runnable() {
                        @Override
                        public void run() {
                            // invokeAtFrontUninterruptibly blocks until _init returns, so frames
                            // posted afterwards find the native renderer ready.
                            _init(mSurface, mSurfaceWidth, mSurfaceHeight);
                        }
                    });
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // The fields are written before posting, so the runnable reads whatever size is latest
        // when it runs.
        mSurfaceWidth = width;
        mSurfaceHeight = height;

        synchronized (handlerLock) {
            if (renderThreadHandler != null) {
                renderThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        _resetSize(mSurfaceWidth, mSurfaceHeight);
                    }
                });
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        release();
        // Returns true only after release() has finished waiting on cleanup, so the SurfaceTexture
        // is no longer in use.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void setOnFirstFrameListener(OnFirstFrameListener listener) {
        // The listener is invoked on the render thread, not the UI thread.
        mOnFirstFrameListener = listener;
    }
}
