/*
 * Draws a horizontally scrolling strip by tiling one decoded bitmap across the view and shifting
 * it left on each frame. show starts a redraw loop that reschedules itself every mSpeed
 * milliseconds. stop ends the loop after one last frame. releaseResource frees the bitmap, after
 * which onDraw draws nothing.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.R;

public class LoadingBar extends AppCompatImageView {
    private float mOffset;
    private int mSpeed = 25;
    private float mEveryStepMoved;
    private boolean isStarted;
    private Bitmap mBitmap;
    private Rect clipBounds = new Rect();

    public LoadingBar(Context context) {
        super(context);
    }

    public LoadingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas == null || mBitmap == null || mBitmap.isRecycled()) return;
        canvas.getClipBounds(clipBounds);
        // Keeps the offset in (-width, 0]; e.g. width 100 and offset -250 becomes -150, then -50.
        while (mOffset <= -mBitmap.getWidth()) {
            mOffset += mBitmap.getWidth();
        }

        float offsetLoop = mOffset;
        int count = 0;
        // Tiles copies until the clip is covered: a clip 300 wide starting from -50 draws at -50,
        // 50, 150 and 250.
        while (offsetLoop < clipBounds.width()) {
            int width = mBitmap.getWidth();
            canvas.drawBitmap(mBitmap, offsetLoop, 0, null);
            offsetLoop += width;
            count++;
        }

        // Moves the strip and schedules the next frame only while started and visible, so stop or
        // hiding ends the loop.
        if (isStarted && getVisibility() == VISIBLE) {
            mOffset -= mEveryStepMoved;
            postInvalidateDelayed(mSpeed);
        }
    }

    private void init() {
        // Per-frame step: with mSpeed 25, (1000/25)/10 is 4 in integer math, so the step is
        // dp2Px(20)/40; at 40 frames per second that is 20 dp per second.
        mEveryStepMoved = ((float)ScreenUtils.dp2Px(20)) / ((1000 / mSpeed) / 10) / 10;
        try {
            mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.live_connecting);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Runtime.getRuntime().gc();
        }
    }

    public void show(int delay) {
        setVisibility(View.VISIBLE);
        if (!isStarted) {
            isStarted = true;
            // The first frame waits at least one frame interval.
            postInvalidateDelayed(delay > mSpeed ? delay: mSpeed);
        }
    }

    public void stop() {
        if (isStarted) {
            isStarted = false;
            // Redraws once, so the final frame is drawn without scheduling another.
            invalidate();
        }
    }

    public void hide() {
        stop();
        setVisibility(View.GONE);
    }

    public void releaseResource() {
        hide();
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    // speed: dp moved per second
    public void setSpeed(int speed) {
        // Same formula with the given rate, e.g. 40 gives dp2Px(40)/40 per frame.
        mEveryStepMoved = ((float)ScreenUtils.dp2Px(speed)) / ((1000 / mSpeed) / 10) / 10;
        if (isStarted) {
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postInvalidate();
    }
}
