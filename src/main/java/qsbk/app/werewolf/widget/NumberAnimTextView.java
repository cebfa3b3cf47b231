/*
 * setNumberString stops any running count and parses both ends as longs. It then drives a float
 * animator from one to the other and writes the rounded value on each frame. The duration set
 * beforehand applies to the next count only.
 */
package qsbk.app.werewolf.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Text view that counts from one whole number to another over the set duration. Text that is not
 * a number is shown as it is.
 */
public class NumberAnimTextView extends AppCompatTextView {
    private long mDuration = 1000;
    private ValueAnimator mAnimator;

    public NumberAnimTextView(Context context) {
        this(context, null);
    }

    public NumberAnimTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setNumberString(String from, final String to) {
        if (mAnimator != null) {
            // Cancelling first keeps an earlier count from writing over the new text.
            mAnimator.cancel();
        }
        long start;
        long end;
        try {
            start = Long.parseLong(from.trim());
            end = Long.parseLong(to.trim());
        } catch (Exception e) {
            setText(to);
            return;
        }
        mAnimator = ValueAnimator.ofFloat(start, end);
        mAnimator.setDuration(mDuration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // On the last frame the passed string itself is written. The final text is then
                // exactly `to`, for example " 42" keeping its space, rather than a rounded float.
                setText(animation.getAnimatedFraction() >= 1f ? to : String.valueOf(Math.round((float) animation.getAnimatedValue())));
            }
        });
        mAnimator.start();
    }
}
