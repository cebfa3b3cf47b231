/*
 * Flips a pair of views around their vertical axis like the two faces of a card. The view now
 * showing turns from 0 to 180 degrees and becomes transparent halfway through. The other view
 * turns from -180 to 0 degrees and becomes opaque at the same moment. Both animation sets start
 * together, so their timing lines up.
 */
package qsbk.app.werewolf.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public class CardFlipAnimator {
    public static void rotate(final View hidden, final View visibility, long duration) {
        if (hidden == null || visibility == null) return;
        AnimatorSet showAnimation = new AnimatorSet();
        ObjectAnimator rotate0 = ObjectAnimator.ofFloat(visibility, "rotationY", 0f, 180f);
        ObjectAnimator alpha0 = ObjectAnimator.ofFloat(visibility, "alpha", 1f, 0f);
        rotate0.setDuration(duration);
        alpha0.setDuration(0);
        // Half the duration is when the front is edge-on at 90 degrees, so it vanishes exactly
        // then; for example, 600 ms makes it vanish at 300 ms.
        alpha0.setStartDelay(duration / 2);
        showAnimation.playTogether(rotate0, alpha0);

        AnimatorSet hideAnimation = new AnimatorSet();
        ObjectAnimator alpha10 = ObjectAnimator.ofFloat(hidden, "alpha", 1f, 0f);
        ObjectAnimator rotate1 = ObjectAnimator.ofFloat(hidden, "rotationY", -180f, 0f);
        ObjectAnimator alpha11 = ObjectAnimator.ofFloat(hidden, "alpha", 1f, 1f);
        // Zero-length animators act as instant switches: the incoming view is hidden at once, then
        // alpha11 makes it opaque at the halfway point.
        alpha10.setDuration(0);
        rotate1.setDuration(duration);
        alpha11.setDuration(0);
        alpha11.setStartDelay(duration / 2);
        hideAnimation.playTogether(alpha10, rotate1, alpha11);

        // A large camera distance, scaled by screen density, keeps the perspective mild during the
        // turn; for example, a density of 2 gives 30000.
        float scale = 15000 * hidden.getContext().getResources().getDisplayMetrics().density;
        hidden.setCameraDistance(scale);
        visibility.setCameraDistance(scale);

        showAnimation.start();
        hideAnimation.start();
    }
}
