package qsbk.app.werewolf.widget;

import android.graphics.Canvas;

/**
 * Border of a player who is ready in the match list: an outer ring in the ready color and a thin
 * inner ring in the gap color between it and the avatar.
 */
public class PreparedAvatarBorderDrawable extends AvatarStrokeDrawable {
    private final int mMiddleSize;
    private final int mGapColor;

    public PreparedAvatarBorderDrawable(int outerSize, int middleSize, int innerSize, int borderColor, int gapColor) {
        super(outerSize, innerSize, borderColor);
        mMiddleSize = middleSize;
        mGapColor = gapColor;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawRing(canvas, mMiddleSize, mInnerSize, mGapColor);
    }
}
