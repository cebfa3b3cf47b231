/*
 * Scrolls a tiled background downward in a loop. createRepeater stacks the rocket_bg resource
 * enough times to cover the view once scaled to its width, and onDraw paints that strip twice, at
 * firstY and secondY. A Handler message with what == 1 moves the strips every SPEED_TIME ms,
 * invalidates the view, and posts itself again. show starts the loop after a delay. clear stops
 * it, hides the view, resets both positions and recycles the strip, which onDraw rebuilds on the
 * next draw.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.R;

/**
 * 火箭序章背景
 */
public class RocketBackground extends AppCompatImageView {
    /**
     * 绘制原图
     */
    private Bitmap mBitmap;

    /**
     * 两张循环图的绘制起点
     */
    private float firstY = 0;
    private float secondY = 0;
    /**
     * The step interval in milliseconds: 25 ms gives 40 steps per second.
     */
    private final int SPEED_TIME = 25;
    /**
     * Pixels moved per step: dp2Px(2000) / 40, which is 50 dp. At 40 steps per second that is 2000
     * dp per second.
     */
    private float mOffset;

    private Handler mHandler;

    /**
     * Height of one whole strip on screen, scaled to the view width.
     */
    private float mDrawLength;

    public RocketBackground(Context context) {
        this(context, null);
    }

    public RocketBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();

        if (width <= 0 || height <= 0) {
            return;
        }
        if (mBitmap == null) {
            mBitmap = createRepeater(width, height);
            if (mBitmap != null) {
                // Recomputed from the built bitmap's own size, since the strip is stored at the
                // source's resolution.
                mDrawLength = width * mBitmap.getHeight()/mBitmap.getWidth();
            }
        }

        if (mBitmap != null) {
            //将绘制的区域限制在view的范围内
            canvas.clipRect(0, 0, width, height);
            srcRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            destRect.set(0, (int) firstY, (int) width, (int) (firstY + mDrawLength));
            destRect2.set(0, (int) secondY, (int) width, (int) (secondY + mDrawLength));
            canvas.drawBitmap(mBitmap, srcRect, destRect, null);
            canvas.drawBitmap(mBitmap, srcRect, destRect2, null);

        }
    }

    private void init() {
        mOffset = ScreenUtils.dp2Px(2000) / 4.0f / 10.0f;
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Any pending step is cleared before a new one is posted, so only one loop runs at
                // a time.
                mHandler.removeMessages(1);
                switch (msg.what) {
                case 1:
                    // The view is made visible on every step, so the check below always passes.
                    // The loop ends only when clear or show removes the pending message.
                    setVisibility(View.VISIBLE);
                    // firstY moves down by mOffset and wraps to -mDrawLength once it passes
                    // mDrawLength. secondY sits one strip below it, or one strip above if that
                    // would be past mDrawLength. Example: with a length of 1000, firstY 400 gives
                    // secondY 1400, which becomes -600.
                    firstY = firstY + mOffset;
                    if (firstY > mDrawLength) {
                        firstY = -mDrawLength;
                    }
                    secondY = firstY + mDrawLength;
                    if (secondY > mDrawLength) {
                        secondY = firstY - mDrawLength;
                    }
                    if (getVisibility() == View.VISIBLE) {
                        mHandler.sendEmptyMessageDelayed(1, SPEED_TIME);
                        postInvalidate();
                    }
                    break;
                }
            }
        };
    }

    Rect srcRect = new Rect();
    Rect destRect = new Rect();
    Rect destRect2 = new Rect();

    /**
     * 创建复用bitmap
     */
    public Bitmap createRepeater(float width, float height) {
        Bitmap result = null;
        try {
            Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.rocket_bg);
            if (source != null) {
                // Worked example: a 720×1280 source in a 1080×2400 view scales to 1920 px tall.
                // (1920 + 2399) / 1920 truncates to 2 tiles, and the remainder 2400 % 1920 = 480
                // raises this to 3. A view shorter than one tile gets 1 tile.
                int bitmapZoomHeight = (int) width * source.getHeight() / source.getWidth();
                int maxCount = (int) ((bitmapZoomHeight + height - 1) / bitmapZoomHeight);
                if (bitmapZoomHeight < height && ((int) height % bitmapZoomHeight != 0)) {
                    maxCount++;
                }
                int bitmapHeight = source.getHeight();
                int bitmapOffsetHeight = bitmapHeight * maxCount;
                mDrawLength =  bitmapZoomHeight * maxCount;
                // Only when both positions are equal, as on first use or after clear, is the
                // second strip placed one length above the first.
                if (secondY == firstY) {
                    secondY = firstY - mDrawLength;
                    if (secondY < -mDrawLength) {
                        secondY = firstY + mDrawLength;
                    }
                }
                // The strip keeps the source's pixel size and is scaled only when drawn.
                result = Bitmap.createBitmap(source.getWidth(), bitmapOffsetHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                for (int i = 0; i < maxCount; i++) {
                    canvas.drawBitmap(source, 0, i * bitmapHeight, null);
                }
                // The source is recycled once it has been copied into the strip.
                source.recycle();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }
        return result;
    }

    /**
     *
     * @param delay
     *            多久之后开始动画
     */
    public void show(int delay) {
        // Restarting cancels any pending step, so the delay counts from this call.
        mHandler.removeMessages(1);
        mHandler.sendEmptyMessageDelayed(1, delay);
    }

    /**
     * 清除相关信息
     */
    public void clear() {
        mHandler.removeMessages(1);
        setVisibility(View.GONE);
        firstY = 0;
        secondY = 0;
        if (mBitmap != null) {
            // mBitmap is set to null after recycling so that onDraw builds a new strip and never
            // draws the recycled one.
            mBitmap.recycle();
            mBitmap = null;
        }
    }

}
