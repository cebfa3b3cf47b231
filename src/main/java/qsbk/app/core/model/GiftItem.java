package qsbk.app.core.model;

import android.animation.AnimatorSet;

/** A gift of the gift list: gd id, gn name, ig image, pr price, cb combo-able, ga animations. */
public class GiftItem {
    public long gd;
    public String gn;
    public String ig;
    public long pr;
    public boolean cb;
    public GiftAnimation[] ga;
    public transient boolean selected;
    public transient AnimatorSet mAnimator;
}
