package qsbk.app.werewolf.animation;

import android.content.Context;
import android.graphics.Canvas;

import qsbk.app.werewolf.model.GiftMessage;
import qsbk.app.werewolf.ui.gift.large.LargeGiftLayout;

/**
 * A large gift animation drawn natively on the LargeGiftLayout, for the one gift id it serves.
 * The layout attaches it, starts it with loadAnim and calls onDraw on every frame; the animation
 * ends its turn through the layout's onLargeAnimEnd and postNextAnim.
 */
public abstract class GiftAnimation {
    protected Context mContext;
    protected LargeGiftLayout mLayout;

    public abstract long getGiftId();

    public abstract void loadAnim(GiftMessage message);

    public void attach(Context context, LargeGiftLayout layout) {
        mContext = context;
        mLayout = layout;
    }

    public void onDraw(Canvas canvas) {
    }

    public void releaseResource() {
        mLayout = null;
    }
}
