/*
 * Drives a particle's scale over time. The scale holds at the initial value before the start time
 * and at the final value after the end time, and is eased by an Interpolator in between. Duration
 * and total change are worked out once in the constructor, so each apply call does only one
 * division and one interpolation.
 */
package qsbk.app.werewolf.leonids.modifier;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import qsbk.app.werewolf.leonids.Particle;

/**
 * 缩放修饰器
 */
public class ScaleModifier implements TimedModifier {
    private float mInitialValue;
    private float mFinalValue;

    private long mStartTime; // 开始时间

    private long mEndTime; // 结束时间

    private long mDuration;

    private float mValueIncrement;

    private Interpolator mInterpolator;

    public ScaleModifier(float initialValue, float finalValue, long startTime, long endTime, Interpolator interpolator) {
        mInitialValue = initialValue;
        mFinalValue = finalValue;
        mStartTime = startTime;
        mEndTime = endTime;
        mDuration = mEndTime - mStartTime;
        mValueIncrement = mFinalValue - mInitialValue;
        mInterpolator = interpolator;
    }

    /**
     * Defaults to linear easing, so the scale changes at a constant rate across the window.
     */
    public ScaleModifier(float initialValue, float finalValue, long startTime, long endTime) {
        this(initialValue, finalValue, startTime, endTime, new LinearInterpolator());
    }

    @Override
    public void apply(Particle particle, long miliseconds) {
        // A time exactly equal to the start or end falls through to the interpolated branch,
        // giving a fraction of 0 or 1.
        if (miliseconds < mStartTime) {
            particle.mScale = mInitialValue;
        } else if (miliseconds > mEndTime) {
            particle.mScale = mFinalValue;
        } else {
            // Example: initial 1, final 0, window 0 to 1000 ms and time 250 give 0.25 done; with
            // linear easing the scale is 1 + 0.25 × -1 = 0.75.
            float percentDone = ((miliseconds - mStartTime) * 1f) / mDuration;
            float interpolatedPercentDone = mInterpolator.getInterpolation(percentDone);
            particle.mScale = mInitialValue + interpolatedPercentDone * mValueIncrement;
        }
    }
}
