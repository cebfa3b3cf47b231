/*
 * A chain of posted Runnables drives playback on the UI thread. play() resets the index and posts
 * mNextFrame, and each run decodes and shows one frame, then reposts itself. After the last frame
 * it either restarts after the loop delay or ends. mPlaying is the stop flag each run checks, so
 * stop() halts the chain even if a run is already posted.
 */
package qsbk.app.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import qsbk.app.core.utils.Logger;

/**
 * Plays a frame animation: the image files of a folder in the assets or on the SD card, in name
 * order, at 25 frames a second. Files that are not plain images (.png, .jpg, .jpeg, .webp) are
 * skipped.
 */
public class FrameAnimationView extends ImageView {
    public interface AnimationListener {
        void onStart();

        void onEnd();
    }

    /**
     * 1000 ms divided by 40 ms per frame gives the 25 frames a second.
     */
    private static final int FRAME_DURATION = 40;

    private final List<String> mFrames = new ArrayList<>();
    private boolean mFromAssets;
    /**
     * A negative value means play once; any value of 0 or more makes playback loop.
     */
    private int mLoopDelay = -1;
    private boolean mFillAfter;
    private boolean mPlaying;
    private int mIndex;
    private AnimationListener mListener;

    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            if (!mPlaying) return;
            if (mIndex < mFrames.size()) {
                // Each frame is decoded on the UI thread as it is shown, and a frame that fails to
                // load shows as no image.
                setImageBitmap(loadFrame(mFrames.get(mIndex++)));
                postDelayed(this, FRAME_DURATION);
            } else if (mLoopDelay >= 0) {
                mIndex = 0;
                postDelayed(this, mLoopDelay);
            } else {
                mPlaying = false;
                if (!mFillAfter) setImageDrawable(null);
                // onEnd comes only from this natural end. It is not called by stop() or release(),
                // nor while looping.
                if (mListener != null) mListener.onEnd();
            }
        }
    };

    public FrameAnimationView(Context context) {
        this(context, null);
    }

    public FrameAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFramesInAssets(String assetsDir) {
        mFromAssets = true;
        try {
            setFrames(assetsDir, getContext().getAssets().list(assetsDir));
        } catch (Exception e) {
            // An unreadable assets folder leaves the frame list empty.
            setFrames(assetsDir, null);
        }
    }

    public void setFramesInSdCard(String dir) {
        mFromAssets = false;
        // File.list returns null for a missing folder, which also leaves no frames.
        setFrames(dir, new File(dir).list());
    }

    private void setFrames(String dir, String[] names) {
        mFrames.clear();
        if (names != null) {
            // Sorting is by plain string order, so "f10.png" comes before "f2.png"; numbered names
            // need zero padding such as "f02".
            Arrays.sort(names);
            for (String name : names) {
                // The pattern must match the whole name, with case ignored: "a.PNG" and "b.jpeg"
                // pass, but "a.png.bak" does not.
                if (name.matches("(?i).*\\.(png|jpe?g|webp)")) {
                    mFrames.add(dir + "/" + name);
                }
            }
        }
    }

    private Bitmap loadFrame(String path) {
        try {
            if (!mFromAssets) return BitmapFactory.decodeFile(path);
            try (InputStream in = getContext().getAssets().open(path)) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Logger.e("FrameAnimationView", "cannot load " + path + ": " + e);
            return null;
        }
    }

    /** Plays the frames over and over, waiting delay ms between rounds. */
    public void loopDelay(int delay) {
        mLoopDelay = delay;
    }

    /** Keeps the last frame shown when the animation ends. */
    public void setFillAfter(boolean fillAfter) {
        mFillAfter = fillAfter;
    }

    public void setAnimationListener(AnimationListener listener) {
        mListener = listener;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void play() {
        // Removing a pending run first keeps a restart from running two chains at once.
        removeCallbacks(mNextFrame);
        mIndex = 0;
        mPlaying = true;
        // onStart is called on the caller's thread before the first frame is shown.
        if (mListener != null) mListener.onStart();
        post(mNextFrame);
    }

    public void stop() {
        mPlaying = false;
        removeCallbacks(mNextFrame);
    }

    /** Stops and lets go of the frames. */
    public void release() {
        stop();
        mFrames.clear();
        setImageDrawable(null);
    }
}
