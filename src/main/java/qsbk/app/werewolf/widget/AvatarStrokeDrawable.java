package qsbk.app.werewolf.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Avatar overlay: a ring around the round avatar. Sizes are the outer and inner diameters the
 * design gives (in px); they are scaled to the drawable's bounds, so the ring keeps its share of
 * the avatar at any size. With two colors the ring fades from the first (top) to the second
 * (bottom).
 */
public class AvatarStrokeDrawable extends Drawable {
    protected final int mOuterSize;
    protected final int mInnerSize;
    private final int mStartColor;
    private final int mEndColor;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mAlpha = 255;

    public AvatarStrokeDrawable(int outerSize, int innerSize, int color) {
        this(outerSize, innerSize, color, color);
    }

    public AvatarStrokeDrawable(int outerSize, int innerSize, int startColor, int endColor) {
        mOuterSize = outerSize;
        mInnerSize = innerSize;
        mStartColor = startColor;
        mEndColor = endColor;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        mPaint.setShader(mStartColor == mEndColor ? null
                : new LinearGradient(0, b.top, 0, b.bottom, mStartColor, mEndColor, Shader.TileMode.CLAMP));
        drawRing(canvas, mOuterSize, mInnerSize, mStartColor);
    }

    /**
     * Draws the ring between two design diameters, centred in the bounds.
     */
    protected void drawRing(Canvas canvas, int outer, int inner, int color) {
        Rect b = getBounds();
        float scale = Math.min(b.width(), b.height()) / (float) mOuterSize;
        mPaint.setColor(color);
        mPaint.setAlpha(Color.alpha(color) * mAlpha / 255);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth((outer - inner) / 2f * scale);
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), (outer + inner) / 4f * scale, mPaint);
    }

    /**
     * Fills the disc of the given design diameter, centred in the bounds.
     */
    protected void drawDisc(Canvas canvas, int diameter, int color) {
        Rect b = getBounds();
        float scale = Math.min(b.width(), b.height()) / (float) mOuterSize;
        mPaint.setShader(null);
        mPaint.setColor(color);
        mPaint.setAlpha(Color.alpha(color) * mAlpha / 255);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), diameter / 2f * scale, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
