/*
 * Renders a floating bubble that the user can drag around the screen and tap to open the room
 * screen. The touch listener records where the finger went down inside the view and tracks raw
 * screen coordinates. It hands a clamped top-left position to FlowViewListener.updateViewLayout,
 * so the listener does the actual moving. A tap launches RoomActivity in a new task and then asks
 * the listener to close the bubble. Two animations run at the same time: an overlay that spins
 * forever while the view is attached, and a star that keeps replaying a pop-in and pop-out with
 * random tilt.
 */
package qsbk.app.werewolf.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.Random;

import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.ui.room.RoomActivity;

public class FlowView extends FrameLayout {

    private FlowViewListener flowViewListener;
    private ImageView runningStar, flowOverlay;
    private View rootView;
    private float mTouchStartX, mTouchStartY;
    /**
     * Last raw touch position; rawY has the status bar height subtracted, so it is measured from
     * below the status bar.
     */
    private float x, rawY;
    private float mDownRawX, mDownRawY;
    /**
     * Becomes true once a move exceeds the touch slop, and stays true until the next ACTION_DOWN.
     */
    private boolean mDragged;
    private ObjectAnimator rotateAnim;

    public FlowView(Context context) {
        this(context, null);
    }

    public FlowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // These are updated on every event before the switch, so updateLocation always
                // sees the latest finger position.
                x = event.getRawX();
                rawY = event.getRawY() - ScreenUtils.getStatusBarHeight();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // These are offsets inside the view, which keeps the view from jumping so
                        // that its corner lands under the finger.
                        mTouchStartX = event.getX();
                        mTouchStartY = event.getY();
                        mDownRawX = event.getRawX();
                        mDownRawY = event.getRawY();
                        mDragged = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                        if (Math.abs(event.getRawX() - mDownRawX) > slop || Math.abs(event.getRawY() - mDownRawY) > slop) {
                            mDragged = true;
                        }
                        updateLocation();
                        break;
                    case MotionEvent.ACTION_UP:
                        updateLocation();
                        mTouchStartX = mTouchStartY = 0;
                        if (mDragged) {
                            event.setAction(MotionEvent.ACTION_CANCEL);
                        }
                        break;
                }
                // Returning false lets the click listener still run. A drag ends as a cancel
                // instead, so only a tap counts as a click.
                return false;
            }
        });
        setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                Intent intent = new Intent(getContext(), RoomActivity.class);

                // NEW_TASK is needed because the context may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, 0);
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // If the PendingIntent was cancelled, the activity is started directly with
                    // the same intent instead.
                    getContext().startActivity(intent);
                    e.printStackTrace();
                }
                if (null != flowViewListener) {
                    flowViewListener.close();
                }
            }
        });
    }

    private void initView(Context context) {
        removeAllViews();
        LayoutInflater inflate = LayoutInflater.from(context);
        rootView = inflate.inflate(R.layout.float_view, null);
        runningStar = (ImageView) rootView.findViewById(R.id.running_star);
        flowOverlay = (ImageView) rootView.findViewById(R.id.flow_overlay);
        // WRAP_CONTENT (-2) on both axes, so the measured size used for clamping is the inflated
        // content's size.
        addView(rootView, new LayoutParams(-2, -2));
        startStarAnim(runningStar);
        // One full turn per second, repeated forever. It starts here and is restarted in
        // onAttachedToWindow after a detach cancels it.
        rotateAnim = ObjectAnimator.ofFloat(flowOverlay, View.ROTATION, 0, 360f);
        rotateAnim.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnim.setDuration(1000);
        rotateAnim.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (rotateAnim != null && !rotateAnim.isStarted()) {
            rotateAnim.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (rotateAnim != null) {
            rotateAnim.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * The position is clamped to the screen. For example, with a 1080 px screen, a 120 px wide
     * view and a touch at x 40 inside it, a raw x of 500 gives left 460. A raw x of 1100 gives
     * 1060, and 1060 + 120 > 1080, so left becomes 960. Top follows the same rule with the height.
     * Nothing moves when no listener is set.
     */
    private void updateLocation() {
        if (flowViewListener != null) {
            int left = (int) (x - mTouchStartX);
            if (left < 0) {
                left = 0;
            } else if (left + getMeasuredWidth() > ScreenUtils.getScreenWidth()) {
                left = ScreenUtils.getScreenWidth() - getMeasuredWidth();
            }
            int top = (int) (rawY - mTouchStartY);
            if (top < 0) {
                top = 0;
            } else if (top + getMeasuredHeight() > ScreenUtils.getScreenHeight()) {
                top = ScreenUtils.getScreenHeight() - getMeasuredHeight();
            }
            flowViewListener.updateViewLayout(left, top);
        }
    }

    private void startStarAnim(final ImageView targetView) {
        final Random random = new Random(System.currentTimeMillis());
        float[] degreeRange = new float[5];
        for (int i = 0; i < degreeRange.length; i++) {
            // Java's % keeps the sign, so each tilt falls between -29 and 29 degrees.
            degreeRange[i] = random.nextInt() % 30;
        }
        Logger.d("anim", "star anim random values " + Arrays.toString(degreeRange));
        ObjectAnimator degreeAnim = ObjectAnimator.ofFloat(targetView, View.ROTATION, degreeRange);
        // The 16 keyframes grow the star from 0 to 1.2, settle it at 1 for most of the run, then
        // pop it to 1.2 and shrink it back to 0.
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(targetView, View.SCALE_X, 0, 1.2f, 0.8f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1.2f, 0);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(targetView, View.SCALE_Y, 0, 1.2f, 0.8f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1.2f, 0);
        // Each run lasts 2720 ms plus a 320 ms pause, about 3 s a cycle. Each cycle calls
        // startStarAnim again, so the tilt values are drawn anew every time.
        startCommonAnim(targetView, degreeAnim, scaleXAnim, scaleYAnim, 2720, new Runnable() {
            @Override
            public void run() {
                startStarAnim(targetView);
            }
        });
    }

    private void startCommonAnim(final View targetView, ObjectAnimator degreeAnim,
                                 ObjectAnimator scaleXAnim, ObjectAnimator scaleYAnim, long animDuration, final Runnable nextAnimCallback) {
        // The view is kept hidden until the set actually starts, and hidden again during the gap
        // between cycles.
        targetView.setVisibility(INVISIBLE);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(degreeAnim, scaleXAnim, scaleYAnim);
        animatorSet.setInterpolator(new LinearInterpolator());
        // A duration set on the AnimatorSet overrides the children's own durations, so all three
        // animations run together for the full length.
        animatorSet.setDuration(animDuration);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                targetView.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                targetView.setVisibility(INVISIBLE);
                targetView.postDelayed(nextAnimCallback, 320);
            }
        });
        animatorSet.start();
    }

    public void setFloatViewListener(FlowViewListener flowViewListener) {
        this.flowViewListener = flowViewListener;
    }

    /**
     * updateViewLayout receives coordinates that are already clamped to the screen. close is
     * called after a tap has launched the room.
     */
    public interface FlowViewListener {
        void updateViewLayout(int left, int top);

        void close();
    }
}
