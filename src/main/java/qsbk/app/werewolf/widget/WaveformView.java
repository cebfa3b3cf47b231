package qsbk.app.werewolf.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Voice level waves: three sine lines across the view that move while started. Their height
 * follows the last amplitude given (0 is flat, 1 fills the view), eased from frame to frame.
 */
public class WaveformView extends View {
    private static final int WAVES = 3;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private float mTarget = 0.1f;
    private float mAmplitude = 0.1f;
    private float mPhase;
    private boolean mRunning;

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);
        mPaint.setColor(0xFFFFFFFF);
    }

    public void start() {
        mRunning = true;
        invalidate();
    }

    public void stop() {
        mRunning = false;
        mTarget = mAmplitude = 0.1f;
        invalidate();
    }

    /**
     * Values outside 0..1 are clamped.
     */
    public void updateAmplitude(float amplitude) {
        mTarget = Math.max(0f, Math.min(1f, amplitude));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        float mid = getHeight() / 2f;
        mAmplitude += (mTarget - mAmplitude) * 0.2f;
        for (int w = 0; w < WAVES; w++) {
            float scale = (WAVES - w) / (float) WAVES;
            mPaint.setAlpha(w == 0 ? 255 : 255 * (WAVES - w) / WAVES / 2);
            mPath.reset();
            for (int x = 0; x <= width; x += 4) {
                float t = x / (float) width;
                // the envelope keeps both ends of every line at the middle
                float y = mid + (float) (Math.sin(2 * Math.PI * 1.5 * t + mPhase + w) * Math.sin(Math.PI * t)) * mid * mAmplitude * scale;
                if (x == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
            }
            canvas.drawPath(mPath, mPaint);
        }
        if (mRunning) {
            mPhase -= 0.25f;
            postInvalidateOnAnimation();
        }
    }
}
