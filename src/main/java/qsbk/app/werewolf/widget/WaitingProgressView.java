package qsbk.app.werewolf.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.werewolf.utils.AppHelper;

/**
 * Round waiting indicator that moves one step every STEP_MS. Without a listener it spins as a
 * loading sign for as long as it runs. With a listener it is a countdown of STEPS steps (one
 * minute): the ring fills up, progressing(tag) gets the whole seconds passed at each new second,
 * and onProgressDone() comes when the minute is full.
 */
public class WaitingProgressView extends View {
    private static final int STEP_MS = 100;
    private static final int STEPS = 600;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private ProgressListener mListener;
    private int mStep;
    private boolean mRunning;

    public interface ProgressListener {
        void onProgressDone();

        void progressing(int tag);
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            mStep++;
            if (mListener != null) {
                if (mStep >= STEPS) {
                    stopLoading();
                    mListener.onProgressDone();
                    return;
                }
                if (mStep % (1000 / STEP_MS) == 0) {
                    mListener.progressing(mStep * STEP_MS / 1000);
                }
            }
            invalidate();
            postDelayed(this, STEP_MS);
        }
    };

    public WaitingProgressView(Context context) {
        this(context, null);
    }

    public WaitingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(AppHelper.dp2Int(3));
        mPaint.setColor(0xFFFFFFFF);
    }

    public void setListener(ProgressListener listener) {
        mListener = listener;
    }

    /**
     * Goes on from the step where it stopped.
     */
    public void startLoading() {
        removeCallbacks(mTick);
        mRunning = true;
        postDelayed(mTick, STEP_MS);
    }

    /**
     * Starts over from the given step.
     */
    public void startLoading(int step) {
        mStep = step;
        startLoading();
    }

    public void stopLoading() {
        mRunning = false;
        removeCallbacks(mTick);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopLoading();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        mOval.set(inset, inset, size - inset, size - inset);
        if (mListener != null) {
            canvas.drawArc(mOval, -90, 360f * mStep / STEPS, false, mPaint);
        } else {
            canvas.drawArc(mOval, mStep * 30 % 360, 90, false, mPaint);
        }
    }
}
