package qsbk.app.werewolf.widget;

import android.graphics.Canvas;

/**
 * Overlay of a player who is not ready yet: the ring plus a translucent cover that dims the
 * avatar inside it.
 */
public class UnreadyAvatarOverlayDrawable extends AvatarStrokeDrawable {
    private final int mCoverColor;

    public UnreadyAvatarOverlayDrawable(int outerSize, int innerSize, int strokeColor, int coverColor) {
        super(outerSize, innerSize, strokeColor);
        mCoverColor = coverColor;
    }

    @Override
    public void draw(Canvas canvas) {
        drawDisc(canvas, mInnerSize, mCoverColor);
        super.draw(canvas);
    }
}
