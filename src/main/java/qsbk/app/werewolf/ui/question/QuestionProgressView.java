/*
 * Draws a segmented progress bar: mTotal segments separated by dark vertical dividers. The first
 * mProgress segments use the foreground colour and the rest the background colour, framed by bands
 * of divider height along the top and bottom. onMeasure stores the size that onDraw uses, and
 * setTotal and setProgress store values and request a redraw.
 */
package qsbk.app.werewolf.ui.question;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class QuestionProgressView extends View {
    private int mWidth;
    private int mHeight;

    private int mForeGroundColor;
    private int mBackgroundColor;
    private int mVerticalDividerColor;
    /**
     * Width in pixels of each divider, also used as the height of the top and bottom bands.
     */
    private int mDividerWidth;

    private int mTotal;

    private int mProgress;

    private int mProgressWidth;

    private Paint mPaint;


    public QuestionProgressView(Context context) {
        this(context, null);
    }

    public QuestionProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public QuestionProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mBackgroundColor = 0xFF162559;
        mVerticalDividerColor = 0xFF111D46;
        mForeGroundColor = 0xFF318CD5;

        mTotal = 5;
        mProgress = 0;

        mDividerWidth = 6;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // An exact spec size is used as given; otherwise the size already measured by
        // super.onMeasure is kept.
        if (widthMode == MeasureSpec.EXACTLY)
            mWidth = widthSize;
        else
            mWidth = getMeasuredWidth();
        if (heightMode == MeasureSpec.EXACTLY)
            mHeight = heightSize;
        else
            mHeight = getMeasuredHeight();

        setMeasuredDimension(mWidth, mHeight);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before the view has a size, or when progress exceeds total, which can
        // only happen if setTotal lowers the total after setProgress.
        if (mWidth == 0 || mHeight == 0 || mProgress > mTotal) return;

        // Integer division drops the remainder, and the last segment stretches to mWidth to take
        // it: width 320, total 5 and divider 6 give (320 - 24) / 5 = 59, so four 59-pixel segments
        // and a last one of 60.
        mProgressWidth = ((mWidth - (mTotal - 1) * mDividerWidth) / mTotal);

        Rect rect = new Rect();
        rect.left = 0;
        rect.top = mDividerWidth;
        rect.right = 0;
        rect.bottom = mHeight - mDividerWidth;
        for (int i = 0; i < mTotal; i++) {
            rect.left = rect.right;
            rect.right = ((i + 1) == mTotal) ? mWidth : (rect.right + mProgressWidth);
            // Segment i is filled once progress reaches i + 1, so progress 0 leaves all segments
            // empty and progress equal to total fills them all.
            if (mProgress >= (i + 1)) {
                mPaint.setColor(mForeGroundColor);
            } else {
                mPaint.setColor(mBackgroundColor);
            }
            canvas.drawRect(rect, mPaint);

            //画线
            if (((i + 1) != mTotal)) {
                rect.left = rect.right;
                rect.right = rect.right + mDividerWidth;
                mPaint.setColor(mVerticalDividerColor);
                canvas.drawRect(rect, mPaint);
            }
        }
        //画上边线
        mPaint.setColor(0xFF101C44);
        // The segment rect was inset by mDividerWidth at top and bottom, so these bands fill
        // exactly the strips left above and below it.
        canvas.drawRect(0, 0, mWidth, mDividerWidth, mPaint);

        mPaint.setColor(0xFF303B63);
        canvas.drawRect(0, mHeight - mDividerWidth, mWidth, mHeight, mPaint);
    }

    public void setTotal(int total) {
        this.mTotal = total;
        postInvalidate();
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
        // Clamping keeps the bar full rather than blank when a caller passes one past the end;
        // postInvalidate lets this be called off the UI thread.
        if (mProgress > mTotal) {
            mProgress = mTotal;
        }
        postInvalidate();
    }
}
