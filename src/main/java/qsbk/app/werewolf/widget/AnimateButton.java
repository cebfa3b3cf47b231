/*
 * Button that shrinks while pressed and springs back on release, and draws its label twice so it
 * looks outlined. An internal touch listener first passes each event to an optional extra
 * listener. It then starts a shrink on ACTION_DOWN, or a bounce-back on release, cancel or
 * outside. It returns false, so normal click handling still runs. Every animation start cancels
 * and clears both animator sets, so only one runs at a time, and onDraw switches the text colour
 * through reflection between its two passes.
 */
package qsbk.app.werewolf.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import java.lang.reflect.Field;

public class AnimateButton extends AppCompatButton {
    private final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    private final TimeInterpolator BOUNCE_INTERPOLATOR = new BounceInterpolator();
    /**
     * Scale both axes reach at the end of a press; 0.95 shrinks a 200 px wide button to 190 px.
     */
    private final float DEFAULT_SCALE_DOWN				= 0.95f;
    private float 		mDownScale 						= DEFAULT_SCALE_DOWN;
    private AnimatorSet mUpScaleAnimatorSet;
    private AnimatorSet mDownScaleAnimatorSet;
    private TextPaint	 mTextPaint;
    /**
     * Holds a single extra listener; a later addOnTouchListener replaces it, and its return value
     * is ignored, so it cannot consume events.
     */
    private View.OnTouchListener mOnTouchListener;

    public AnimateButton(Context context) {
        this(context, null);
    }

    public AnimateButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Keeps the view's own paint, so the style changes made in onDraw are the ones
        // super.onDraw draws with.
        mTextPaint = getPaint();
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(mOnTouchListener != null) {
                    mOnTouchListener.onTouch(v,event);
                }
                // ACTION_MOVE and other actions leave the scale untouched.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    tryDown();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    tryUp();
                }
                return false;
            }
        });
    }


    /**
     * First pass draws black, stroked, fake-bold text with a small downward shadow; the second
     * draws plain white text over it, so the white label keeps a dark rim. The second pass also
     * puts the paint back to plain settings before the next frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The colour is written both to TextView's private current-colour field and to the paint,
        // so the pass draws black whichever of the two super.onDraw reads.
        setTextColorUseReflection(Color.BLACK);
        // Stroke width 2 with FILL_AND_STROKE widens each glyph, forming the rim that the white
        // pass leaves visible.
        mTextPaint.setStrokeWidth(2);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setShadowLayer(1,0,2, Color.BLACK);
        super.onDraw(canvas);

        setTextColorUseReflection(Color.WHITE);
        mTextPaint.setStrokeWidth(0);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setFakeBoldText(false);
        mTextPaint.setShadowLayer(0,0,0, Color.TRANSPARENT);
        super.onDraw(canvas);
    }

    /**
     * Writes TextView's private mCurTextColor by reflection instead of calling setTextColor. If
     * the field is missing or access fails, the stack trace is printed and only the paint colour
     * changes.
     */
    private void setTextColorUseReflection(int color) {
        Field textColor;
        try {
            textColor = TextView.class.getDeclaredField("mCurTextColor");
            textColor.setAccessible(true);
            textColor.set(this,color);
            textColor.setAccessible(false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        mTextPaint.setColor(color);
    }

    public float getDownScale() {
        return mDownScale;
    }

    /**
     * Affects only animations started afterwards; a running one keeps its old target.
     */
    public void setDownScale(float downScale) {
        mDownScale = downScale;
    }

    /**
     * Cancels and drops both sets, so the next press or release always builds a fresh set.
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
     * Animates scaleX and scaleY linearly from 1 to mDownScale in 200 ms. It always starts from 1,
     * so a press during the bounce-back first jumps to full size.
     */
    public void tryDown() {
        cancelAnimation();
        mDownScaleAnimatorSet = new AnimatorSet();
        final ObjectAnimator xa = ObjectAnimator.ofFloat(this, "scaleX", 1.f, mDownScale);
        final ObjectAnimator ya = ObjectAnimator.ofFloat(this, "scaleY", 1.f, mDownScale);

        // setAutoCancel exists from API 18; when these start, it stops other ObjectAnimators on
        // the same target and properties.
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
     * Starts from mDownScale, not from the current scale, so a release before the 200 ms shrink
     * finishes snaps to the full shrink and then bounces to 1 over 200 ms.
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
     * Clears compound drawables, stops any scale animation and drops the extra listener. The
     * internal touch listener stays, so later touches still animate.
     */
    public void release() {
        setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        cancelAnimation();
        mOnTouchListener = null;
    }
}
