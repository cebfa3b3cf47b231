/*
 * Scales the layout down through its view property animator on touch down and back on up or
 * cancel. The event is always passed on to the normal dispatch afterwards, so children and click
 * listeners see it unchanged. Only a clickable layout animates.
 */
package qsbk.app.werewolf.widget;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

/**
 * Linear layout that shrinks a little while pressed and bounces back on release. Clicks are
 * handled as usual.
 */
public class AnimateLinearLayout extends LinearLayout {
    private static final float DOWN_SCALE = 0.95f;

    public AnimateLinearLayout(Context context) {
        this(context, null);
    }

    public AnimateLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (isClickable()) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                scaleTo(DOWN_SCALE, new LinearInterpolator());
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Cancel is included so a press that a parent takes over, such as a scroll, still
                // returns the layout to full size.
                scaleTo(1f, new BounceInterpolator());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private void scaleTo(float scale, TimeInterpolator interpolator) {
        // Dropping the running animation lets the new one start from whatever scale was reached so
        // far.
        animate().cancel();
        animate().scaleX(scale).scaleY(scale).setDuration(200).setInterpolator(interpolator).start();
    }
}
