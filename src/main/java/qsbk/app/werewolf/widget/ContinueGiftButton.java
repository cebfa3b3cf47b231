/*
 * A gift button that slides in from the right, pops in with a slight overshoot, starts its wave
 * effect and hides itself 2 seconds later. A click on the inner button cancels that pending hide,
 * restarts the wave and forwards the click to the listener set through setOnClickListener. After a
 * click the view stays shown until hideView or another showView runs. hideView slides it back out
 * and marks both views GONE.
 */
package qsbk.app.werewolf.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.AppHelper;

public class ContinueGiftButton extends FrameLayout {
    private WaveView mWaveView;
    private Button mGiftBtn;
    private OnClickListener mListener;

    public ContinueGiftButton(Context context) {
        this(context, null);
    }

    public ContinueGiftButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContinueGiftButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_gift_continue, this);
        mWaveView = (WaveView) findViewById(R.id.wave_view);
        mGiftBtn = (Button) findViewById(R.id.gift_btn);
        mGiftBtn.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                // Cancelling the auto-hide keeps the button on screen while the user is tapping
                // repeatedly.
                removeCallbacks(mHideRunnable);
                mWaveView.startAnim();
                if (mListener != null) {
                    mListener.onClick(v);
                }
            }
        });
    }

    /**
     * The listener is stored instead of being attached to the frame, so only clicks on the inner
     * button reach it.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mListener = l;
    }

    public WaveView getWaveView() {
        return mWaveView;
    }

    public void showView() {
        clearAnimation();
        // The wave offset is reset so each appearance starts the wave from its initial state.
        mWaveView.setOffset(0);
        mGiftBtn.clearAnimation();
        // The frame starts 103 dp to the right and slides to its laid-out position.
        ObjectAnimator translationX = ObjectAnimator.ofFloat(this, "translationX", AppHelper.dp2Int(103), 0f);
        // The scale runs 0 → 0.8 → 1.01 → 1, which gives a small overshoot before settling.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mGiftBtn, "scaleX", 0f, 0.8f, 1.01f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mGiftBtn, "scaleY", 0f, 0.8f, 1.01f, 1f);
        translationX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                setVisibility(VISIBLE);
            }
        });
        scaleX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mGiftBtn.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mWaveView.startAnim();
                // The 2-second auto-hide is counted only after the pop-in finishes, not from when
                // showView is called.
                postDelayed(mHideRunnable, 2000);
            }
        });
        translationX.setDuration(250);
        scaleX.setDuration(250);
        scaleY.setDuration(250);
        // A 125 ms start delay makes the button pop in halfway through the 250 ms slide.
        scaleX.setStartDelay(125);
        scaleY.setStartDelay(125);
        translationX.start();
        scaleX.start();
        scaleY.start();
    }

    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideView();
        }
    };

    public void hideView() {
        clearAnimation();
        mGiftBtn.clearAnimation();
        ObjectAnimator translationX = ObjectAnimator.ofFloat(this, "translationX", 0f, AppHelper.dp2Int(103));
        translationX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Both the frame and the button end up GONE; showView makes each visible again
                // when its animation starts.
                setVisibility(GONE);
                mGiftBtn.setVisibility(GONE);
            }
        });
        translationX.setDuration(250);
        translationX.start();
    }
}
