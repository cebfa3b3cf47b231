/*
 * Container that gives press feedback by scaling itself, in one of two modes fixed in the
 * constructor from styled attribute index 0, which defaults to true. In continuous mode each
 * ACTION_DOWN plays a single 300 ms shrink-and-return pulse. Otherwise a press shrinks the view
 * and plays a press sound through WerewolfMusicManager, and release, cancel or outside bounces it
 * back. The touch listener returns false, so children and click handling still receive events.
 */
package qsbk.app.werewolf.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.WerewolfMusicManager;

public class AnimateFrameLayout extends FrameLayout {

	private final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
	private final TimeInterpolator BOUNCE_INTERPOLATOR = new BounceInterpolator();
	/**
	 * 0.96 shrinks a 300 px wide layout to 288 px.
	 */
	private final float DEFAULT_SCALE_DOWN				= 0.96f;
	private float 		mDownScale 						= DEFAULT_SCALE_DOWN;
	private AnimatorSet mUpScaleAnimatorSet;
	private AnimatorSet mDownScaleAnimatorSet;
    /**
     * Chooses the touch mode; it is not changed after construction.
     */
    private boolean mContinuous = true;

	public AnimateFrameLayout(Context context) {
		this(context, null);
	}

	public AnimateFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnimateFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
        // The styled array must be recycled once the value is read, as done two lines below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnimateFrameLayout, defStyleAttr, 0);
        mContinuous = a.getBoolean(0, true);
        a.recycle();
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                // Continuous mode reacts only to ACTION_DOWN; a release does nothing because the
                // pulse returns to 1 by itself.
                if(mContinuous){
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        animator();
                    }
                } else{
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        tryDown();
                        WerewolfMusicManager.getInstance().playGameAreaPressMusic();
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE){
                        tryUp();
                    }
                }
				return false;
			}
		});
	}

	/**
	 * Cancels both sets but keeps the references; each start method then replaces them with new
	 * sets.
	 */
	private void cancelAnimation(){
		if (mDownScaleAnimatorSet != null) {
			mDownScaleAnimatorSet.cancel();
		}
		if (mUpScaleAnimatorSet != null) {
			mUpScaleAnimatorSet.cancel();
		}
	}

	/**
	 * Three keyframes, 1 → mDownScale → 1, are spread evenly over 300 ms, so the smallest size is
	 * reached at 150 ms.
	 */
	protected void animator() {
		cancelAnimation();
		mDownScaleAnimatorSet = new AnimatorSet();
        final ObjectAnimator xa = ObjectAnimator.ofFloat(this, "scaleX", 1.f, mDownScale, 1.f);
        final ObjectAnimator ya = ObjectAnimator.ofFloat(this, "scaleY", 1.f, mDownScale, 1.f);

        // On API 18 and later, starting these cancels other ObjectAnimators on the same properties
        // of this view.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            xa.setAutoCancel(true);
            ya.setAutoCancel(true);
        }

        mDownScaleAnimatorSet.setInterpolator(LINEAR_INTERPOLATOR);
        mDownScaleAnimatorSet.setDuration(300);

        mDownScaleAnimatorSet.playTogether(xa, ya);
        mDownScaleAnimatorSet.start();
	}

    private void tryDown() {
        cancelAnimation();
        mDownScaleAnimatorSet = new AnimatorSet();
        // Linear shrink from 1 to mDownScale over 200 ms, used only in non-continuous mode.
        final ObjectAnimator xa = ObjectAnimator.ofFloat(this, "scaleX", 1.f, mDownScale);
        final ObjectAnimator ya = ObjectAnimator.ofFloat(this, "scaleY", 1.f, mDownScale);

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
     * Bounces from mDownScale back to 1 in 200 ms, starting at mDownScale even if the shrink was
     * cut short.
     */
    private void tryUp() {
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
}
