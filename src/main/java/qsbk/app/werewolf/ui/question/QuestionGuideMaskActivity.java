/*
 * Shows a full-screen guide mask that highlights a rectangle handed in by the caller. It makes a
 * strip at that rectangle's height clickable and shows a tapping-finger animation, then after a
 * delay a three-pulse ripple on ClickEffectView. A tap on the strip plays a sound and closes the
 * screen. The area string from the intent is kept in mArea.
 */
package qsbk.app.werewolf.ui.question;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.ui.common.ScreenShotListenActivity;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.widget.ClickEffectView;
import qsbk.app.werewolf.widget.GuideMaskView;
import qsbk.app.werewolf.widget.SoundClickListener;

public class QuestionGuideMaskActivity extends ScreenShotListenActivity {
    public static final String MASK_POSITION = "mask_position";
    public static final String MASK_AREA = "mask_area";
    private String mArea;

    /**
     * The Rect travels as a Parcelable extra, and AppHelper suppresses the transition animation.
     */
    public static void launch(Context context, Rect rect, String area) {
        Intent intent = new Intent(context, QuestionGuideMaskActivity.class);
        intent.putExtra(MASK_POSITION, rect);
        intent.putExtra(MASK_AREA, area);
        context.startActivity(intent);
        AppHelper.noOverridePendingTransition(context);
    }

    private GuideMaskView mMaskView;
    private FrameLayout mMaskClickArea;
    private ClickEffectView mClickEffect;
    private View mClickFinger;
    private AnimatorSet mAnimatorSet;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide_mask;
    }

    @Override
    protected void initView() {
        mMaskView = (GuideMaskView) findViewById(R.id.guide_mask);
        mMaskClickArea = (FrameLayout) findViewById(R.id.mask_click_area);
        mClickEffect = (ClickEffectView) findViewById(R.id.click_effect);
        mClickFinger = findViewById(R.id.click_finger);

        mMaskClickArea.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                WerewolfMusicManager.getInstance().playGameAreaPressMusic();
                // An empty or missing area falls back to a fixed code before the screen finishes.
                if (TextUtils.isEmpty(mArea)) {
                    mArea = "HG";
                }
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        Rect rect = getIntent().getParcelableExtra(MASK_POSITION);
        mArea = getIntent().getStringExtra(MASK_AREA);
        // Without a rect the click area is not resized or made visible here, and no animation
        // starts.
        if (rect != null) {
            mMaskView.setRect(rect);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mMaskClickArea.getLayoutParams();
            // The strip follows the rectangle vertically only: height and top margin come from
            // rect, while width stays as the layout sets it.
            params.height = rect.bottom - rect.top;
            params.topMargin = rect.top;
            mMaskClickArea.setLayoutParams(params);

            mMaskClickArea.setVisibility(View.VISIBLE);
            mClickFinger.startAnimation(AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.click));
            // The ripple starts 1440 ms after the finger animation begins.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAnimatorSet = new AnimatorSet();
                    // Both animators have 16 keyframes over 1960 ms with a linear interpolator, so
                    // each of the 15 steps lasts about 131 ms. Thickness peaks at the 2nd, 8th and
                    // 14th values while innerRadius runs 0, 45, 50 and back to 0 around each peak,
                    // giving three pulses.
                    ObjectAnimator thicknessAnimator = ObjectAnimator.ofInt(mClickEffect, "thickness",
                            0, 10, 0, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 10, 0, 0);

                    ObjectAnimator innerRadiusAnimator = ObjectAnimator.ofInt(mClickEffect, "innerRadius",
                            0, 45, 50, 0, 0, 0, 0, 45, 50, 0, 0, 0, 0, 45, 50, 0);

                    mAnimatorSet.playTogether(thicknessAnimator, innerRadiusAnimator);
                    mAnimatorSet.setInterpolator(new LinearInterpolator());
                    mAnimatorSet.setDuration(1960);
                    // The effect view is visible only while the set runs; onAnimationEnd also
                    // fires on cancel, so it is hidden either way.
                    mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            mClickEffect.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mClickEffect.setVisibility(View.GONE);
                        }
                    });
                    mAnimatorSet.start();
                }
            }, 1440);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the ripple when the screen closes while it is still running.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        super.onDestroy();
    }
}
