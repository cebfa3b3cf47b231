/*
 * Inflates the clock layout and replays clock_anim on the pointer view every 4 seconds through a
 * self-reposting runnable. startTimeAnim starts or restarts the cycle at once, while stopTimeAnim
 * or detaching from the window stops it.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.R;

public class ClockView extends FrameLayout {
    private View mPointer;

    public ClockView(Context context) {
        this(context, null);
    }

    public ClockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Clearing children first means only the inflated clock content is ever present.
        removeAllViews();
        LayoutInflater.from(context).inflate(R.layout.view_clock, this);
        mPointer = findViewById(R.id.time_pointer);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopTimeAnim();
        super.onDetachedFromWindow();
    }

    private Runnable mPointRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPointer != null) {
                // Clearing first restarts the pointer animation from its beginning on every cycle.
                mPointer.clearAnimation();
                mPointer.startAnimation(AnimationUtils.loadAnimation(JsonUtils.getInstance().getAppContext(), R.anim.clock_anim));
            }
            // The re-post is unconditional, so the loop runs until its callbacks are removed.
            postDelayed(this, 4000);
        }
    };

    public void startTimeAnim() {
        // Removing any pending run first keeps a second start from creating two parallel loops.
        removeCallbacks(mPointRunnable);
        post(mPointRunnable);
    }

    public void stopTimeAnim() {
        removeCallbacks(mPointRunnable);
    }
}
