/*
 * Draws a volume level as a row of bars and hides itself two seconds after the last change;
 * setVolume stores the values and shows the view, and onDraw paints one bar per step of the
 * maximum.
 */
package qsbk.app.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Shows the volume level as a row of bars for two seconds after each change. */
public class VolumeControllerView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mVolume;
    private int mMax;
    /**
     * Posted by setVolume and run on the UI thread; because each setVolume removes the earlier
     * post first, only the newest one is pending.
     */
    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public VolumeControllerView(Context context) {
        this(context, null);
    }

    public VolumeControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** direction is the change just made: 1 up, -1 down. */
    public void setVolume(int volume, int max, int direction) {
        mVolume = volume;
        mMax = max;
        setVisibility(VISIBLE);
        invalidate();
        // Removing the pending hide first means a burst of changes keeps the view up until two
        // seconds after the last one.
        removeCallbacks(mHide);
        postDelayed(mHide, 2000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A max of zero or less would make the slot width a division by zero, so nothing is drawn
        // until setVolume gives a positive max.
        if (mMax <= 0) return;
        // Each step gets an equal slot, with an eighth of it left empty on each side; e.g. width
        // 300 and max 15 give 20 px slots and bars 15 px wide.
        float slot = (float) getWidth() / mMax;
        for (int i = 0; i < mMax; i++) {
            // Steps below mVolume are white and the rest grey, so volume 0 shows all grey bars and
            // volume at max shows all white ones.
            mPaint.setColor(i < mVolume ? Color.WHITE : Color.GRAY);
            canvas.drawRect(i * slot + slot / 8, 0, (i + 1) * slot - slot / 8, getHeight(), mPaint);
        }
    }
}
