/*
 * Draws a stroked rounded rectangle whose alpha and shadow radius both scale with mGlow.
 * setIndeterminate creates or drops a repeating animator that moves mGlow and redraws on each
 * frame. Detaching cancels the animator but keeps it, and attaching starts it again, so a box that
 * leaves the screen while shining resumes when it returns.
 */
package qsbk.app.werewolf.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.werewolf.utils.AppHelper;

/**
 * Highlight frame around a selected item. While indeterminate it shines: the frame's glow pulses
 * without end; otherwise the frame stays still.
 */
public class ShiningBox extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private ValueAnimator mAnimator;
    /**
     * Glow factor between 0.3 and 1. It is 1 while still, which gives full alpha and the full
     * shadow.
     */
    private float mGlow = 1f;

    public ShiningBox(Context context) {
        this(context, null);
    }

    public ShiningBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xFFFFD54F);
        mPaint.setStrokeWidth(AppHelper.dp2Int(2));
    }

    public void setIndeterminate(boolean indeterminate) {
        // A second true while shining keeps the running animator.
        if (indeterminate && mAnimator == null) {
            mAnimator = ValueAnimator.ofFloat(0.3f, 1f);
            mAnimator.setDuration(600);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            // Repeating in reverse runs 0.3 up to 1 in 600 ms and back down, so one full pulse
            // takes 1.2 s.
            mAnimator.setRepeatMode(ValueAnimator.REVERSE);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mGlow = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            mAnimator.start();
        } else if (!indeterminate && mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
            // Restores full glow so the still frame is drawn at full strength.
            mGlow = 1f;
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The isStarted check avoids restarting an animator that is already running.
        if (mAnimator != null && !mAnimator.isStarted()) {
            mAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            // Only cancelled, not cleared, so onAttachedToWindow can start the same animator
            // again.
            mAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = mPaint.getStrokeWidth() / 2;
        // Insetting by half the stroke keeps the whole stroke inside the view. A 2 dp stroke gives
        // a 1 dp inset on each side.
        mRect.set(half, half, getWidth() - half, getHeight() - half);
        float radius = AppHelper.dp2Int(6);
        // For example, mGlow 0.3 gives alpha 76 and a shadow radius of 0.3 × 6 dp.
        mPaint.setAlpha((int) (255 * mGlow));
        mPaint.setShadowLayer(radius * mGlow, 0, 0, Color.YELLOW);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
    }
}
