/*
 * Stroke text view with the same press-to-shrink, release-to-bounce feedback as the button widget.
 * When the inherited mUseDefault is 0, it calls setBtnStyle with white, black and 3 as a preset.
 * Touch events go first to an optional extra listener and then drive tryDown or tryUp. The
 * listener returns false, so click handling continues. Each animation start cancels and clears
 * both animator sets, so only one runs at a time.
 */
package qsbk.app.werewolf.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;

public class AnimateStrokeTextView extends StrokeTextView {
    private final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    private final TimeInterpolator BOUNCE_INTERPOLATOR = new BounceInterpolator();
    private final float DEFAULT_SCALE_DOWN				= 0.95f;
    private float 		mDownScale 						= DEFAULT_SCALE_DOWN;
    private AnimatorSet mUpScaleAnimatorSet;
    private AnimatorSet mDownScaleAnimatorSet;
    /**
     * Only one extra listener is kept; its return value is ignored.
     */
    private View.OnTouchListener mOnTouchListener;

    public AnimateStrokeTextView(Context context) {
        this(context, null);
    }

    public AnimateStrokeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimateStrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Any nonzero mUseDefault keeps the style the parent set up and skips the preset.
        if(mUseDefault == 0) {
            setBtnStyle(Color.WHITE, Color.BLACK, 3);
        }
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(mOnTouchListener != null) {
                    mOnTouchListener.onTouch(v,event);
                }
                // Moves and other actions leave the scale as it is.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    tryDown();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    tryUp();
                }
                return false;
            }
        });
    }

    public float getDownScale() {
        return mDownScale;
    }

    public void setDownScale(float downScale) {
        mDownScale = downScale;
    }

    /**
     * Nulling both sets after cancelling means the next start never touches a stale set.
     */
    private void cancelAnimation(){
        if (mDownScaleAnimatorSet != null) {
            mDownScaleAnimatorSet.cancel();
            mDownScaleAnimatorSet = null;
        }
        if (mUpScaleAnimatorSet != null) {
            mUpScaleAnimatorSet.cancel();
            mUpScaleAnimatorSet = null;
        }
    }

    /**
     * Linear 200 ms shrink of both axes from 1 to mDownScale; with 0.95, a view 40 px tall ends 38
     * px tall.
     */
    public void tryDown() {
        cancelAnimation();
        mDownScaleAnimatorSet = new AnimatorSet();
        final ObjectAnimator xa = ObjectAnimator.ofFloat(this, "scaleX", 1.f, mDownScale);
        final ObjectAnimator ya = ObjectAnimator.ofFloat(this, "scaleY", 1.f, mDownScale);

        // setAutoCancel needs API 18; it stops other ObjectAnimators on the same properties of
        // this view when these start.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            xa.setAutoCancel(true);
            ya.setAutoCancel(true);
        }

        mDownScaleAnimatorSet.setInterpolator(LINEAR_INTERPOLATOR);
        mDownScaleAnimatorSet.setDuration(200);

        mDownScaleAnimatorSet.playTogether(xa, ya);
        mDownScaleAnimatorSet.start();
    }

    /**
     * Bounces from mDownScale to 1 over 200 ms, starting from the full shrink even if the press
     * was shorter.
     */
    public void tryUp() {
        cancelAnimation();
        mUpScaleAnimatorSet = new AnimatorSet();
        final ObjectAnimator xa = ObjectAnimator.ofFloat(this, "scaleX", mDownScale, 1.f);
        final ObjectAnimator ya = ObjectAnimator.ofFloat(this, "scaleY", mDownScale, 1.f);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            xa.setAutoCancel(true);
            ya.setAutoCancel(true);
        }

        mUpScaleAnimatorSet.setInterpolator(BOUNCE_INTERPOLATOR);
        mUpScaleAnimatorSet.setDuration(200);

        mUpScaleAnimatorSet.playTogether(xa, ya);
        mUpScaleAnimatorSet.start();
    }

    public void addOnTouchListener(View.OnTouchListener onTouchListener) {
        mOnTouchListener = onTouchListener;
    }

    /**
     * Drops compound drawables, running animations and the extra listener; the internal listener
     * still animates later touches.
     */
    public void release() {
        setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        cancelAnimation();
        mOnTouchListener = null;
    }
}
