/*
 * Draws a small badge bitmap over the top-right corner of an image view. The badge image, its
 * initial visibility and its inset come from attributes. The bitmap is decoded once in the
 * constructor. showRedPoint and hideRedPoint toggle the flag that onDraw checks, and they redraw
 * only when the flag changes.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;

import qsbk.app.werewolf.R;

public class RedPointImageView extends AppCompatImageView {
    private int mRedPointSize;
    private Bitmap mCachedBitmap;
    private Paint mPaint;
    private boolean mShowRedPoint;
    private int mRedPadding;

    public RedPointImageView(Context context) {
        this(context, null);
    }

    public RedPointImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RedPointImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RedPointImageView, defStyleAttr, 0);
        mShowRedPoint = a.getBoolean(0, false);
        int resId = a.getResourceId(1, 0);
        mRedPadding = a.getDimensionPixelSize(2, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()));
        a.recycle();
        // Without a resource id no bitmap is decoded, so onDraw never draws the badge.
        if (resId > 0) {
            mCachedBitmap = BitmapFactory.decodeResource(getResources(), resId);
        }

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mRedPointSize = dp2Int(8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws only when the view is wider and taller than the badge and both the bitmap and the
        // flag are set.
        if (getWidth() <= mRedPointSize || getHeight() <= mRedPointSize || mCachedBitmap == null || !mShowRedPoint) {
            return;
        }
        // The badge is an mRedPointSize square inset by mRedPadding from the top and right edges,
        // and the bitmap is scaled into it.
        Rect rect = new Rect(getWidth() - mRedPointSize - mRedPadding, mRedPadding, getWidth() - mRedPadding, mRedPointSize + mRedPadding);
        canvas.drawBitmap(mCachedBitmap, null, rect, mPaint);
    }

    public void showRedPoint() {
        if (!mShowRedPoint) {
            mShowRedPoint = true;
            postInvalidate();
        }
    }

    public void hideRedPoint() {
        if (mShowRedPoint) {
            mShowRedPoint = false;
            postInvalidate();
        }
    }

    public int dp2Int(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 makes the cast round to nearest: density 1.33 with 8dp gives 10.64 + 0.5 =
        // 11.14, so 11.
        return (int) (density * dp + 0.5f);
    }
}
