/*
 * Moves only where the image is drawn, never the view itself. A ValueAnimator drives mFraction
 * from 0 to 1 on enter, or from 1 to 0 on exit. On each frame, onDraw places the drawable at the
 * point between mPreBounds and mAfterBounds that mFraction gives. Both rects are in screen
 * coordinates and become view-local by subtracting the view's current screen position. Callers set
 * the pre bounds, the after bounds and the scale type before starting; exit can fall back to the
 * view's own rect when no after bounds were set.
 */
package qsbk.app.werewolf.widget.imageview;

import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Drawee view that moves its image between two on-screen rects: the enter animation goes from the
 * pre bounds (where the thumbnail was) to the after bounds, the exit animation back. Only the
 * image moves; the view and its background stay in place. During the move the image uses the pre
 * scale type.
 */
public class TransitionDraweeView extends SimpleDraweeView {
    /**
     * Length of every run in milliseconds; getAnimDuration hands the same value out.
     */
    private static final int DURATION = 300;
    /**
     * Screen coordinates; Rect.set copies the values, so later changes to the caller's Rect have
     * no effect here.
     */
    private final Rect mPreBounds = new Rect();
    private final Rect mAfterBounds = new Rect();
    /**
     * Reused on every frame for getLocationOnScreen, so drawing allocates nothing.
     */
    private final int[] mLocation = new int[2];
    private ScalingUtils.ScaleType mPreScaleType = ScalingUtils.ScaleType.CENTER_CROP;
    private AnimListener mEnterListener;
    private AnimListener mExitListener;
    /**
     * When set, alpha follows mFraction, so an exit ends fully transparent.
     */
    private boolean mFadeOut;
    /**
     * Tells onDraw to use the interpolated bounds; it stays true after an exit ends.
     */
    private boolean mAnimating;
    /**
     * 0 means the pre bounds and 1 the after bounds; it starts at 1.
     */
    private float mFraction = 1f;

    /**
     * Both listener kinds in one; override only what is needed.
     */
    public static abstract class AnimListener extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {
        /**
         * Empty default, so a subclass overrides only the callbacks it uses.
         */
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
        }
    }

    public TransitionDraweeView(Context context) {
        super(context);
    }

    public TransitionDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPreScaleType(ScalingUtils.ScaleType scaleType) {
        mPreScaleType = scaleType;
    }

    public void setPreBounds(Rect bounds) {
        mPreBounds.set(bounds);
    }

    public void setAfterBounds(Rect bounds) {
        mAfterBounds.set(bounds);
    }

    public void setOnEnterAnimListener(AnimListener listener) {
        mEnterListener = listener;
    }

    public void setOnExitAnimListener(AnimListener listener) {
        mExitListener = listener;
    }

    public void setFadeOut(boolean fadeOut) {
        mFadeOut = fadeOut;
    }

    public int getAnimDuration() {
        return DURATION;
    }

    public void startEnterAnim() {
        animate(0f, 1f, mEnterListener);
    }

    public void startExitAnim() {
        // isEmpty is true for a never-set, all-zero rect; the view's own screen rect then serves,
        // e.g. a 720x400 view at screen (0,200) gives (0,200,720,600).
        if (mAfterBounds.isEmpty()) {
            getLocationOnScreen(mLocation);
            mAfterBounds.set(mLocation[0], mLocation[1], mLocation[0] + getWidth(), mLocation[1] + getHeight());
        }
        animate(1f, 0f, mExitListener);
    }

    private void animate(float from, final float to, final AnimListener listener) {
        // Applied before each run and not restored when the run ends.
        getHierarchy().setActualImageScaleType(mPreScaleType);
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The cast holds because the animator was built with ofFloat.
                mFraction = (float) animation.getAnimatedValue();
                if (listener != null) {
                    listener.onAnimationUpdate(animation);
                }
                // The redraw makes onDraw read the new mFraction.
                invalidate();
            }
        });
        // This one listener also gets start, end and cancel through AnimatorListenerAdapter.
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // the exit leaves the image at the pre bounds until the view goes away
                mAnimating = to < 1f;
                invalidate();
            }
        });
        // Set before start, so even the first frame uses the interpolated bounds.
        mAnimating = true;
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable image = getTopLevelDrawable();
        if (image != null) {
            if (mAnimating) {
                // Read on each draw because the view may move on screen between frames.
                getLocationOnScreen(mLocation);
                float f = mFraction;
                // Each edge is pre + (after - pre) * f, e.g. pre left 100, after left 0, f 0.25
                // gives 75; with the view at screen x 0 the local left is 75.
                image.setBounds(
                        Math.round(mPreBounds.left + (mAfterBounds.left - mPreBounds.left) * f) - mLocation[0],
                        Math.round(mPreBounds.top + (mAfterBounds.top - mPreBounds.top) * f) - mLocation[1],
                        Math.round(mPreBounds.right + (mAfterBounds.right - mPreBounds.right) * f) - mLocation[0],
                        Math.round(mPreBounds.bottom + (mAfterBounds.bottom - mPreBounds.bottom) * f) - mLocation[1]);
                // With fading, f 0.5 gives Math.round(127.5) = 128.
                image.setAlpha(mFadeOut ? Math.round(255 * f) : 255);
            } else {
                // Outside a run the image fills the view again, at full alpha.
                image.setBounds(0, 0, getWidth(), getHeight());
                image.setAlpha(255);
            }
        }
        // The parent draws the drawable with the bounds just set.
        super.onDraw(canvas);
    }
}
