/*
 * Draws a rounded horizontal progress bar with an optional current/total label. Sizes, colours and
 * flags come from the ProgressView styleable attributes in the constructor. onMeasure then
 * replaces the width and height with the measured values when those are non-zero. setProgress
 * stores the values and requests a redraw. onDraw fills the bar in the first foreground colour,
 * lays a strip in the second colour over its upper half, and writes the label with an optional
 * outline.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.FontCache;

/**
 * 进度条控件的自定义View
 */

public class ProgressView extends View {
    private int mWidth;
    private int mHeight;
    /**
     * onDraw draws only when this is non-zero and no smaller than mProgressCurrent, and otherwise
     * draws nothing.
     */
    private int mProgressTotal;
    private int mProgressCurrent;
    private int mProgressRadius;                //进度条进度两端的圆角半径
    private int mProgressStrokeColor;           //进度条描边的颜色
    private int mProgressStrokeWidth;           //进度条描边的宽度
    private int mProgressForegroundColor1;      //进度条前景色1
    private int mProgressForegroundColor2;      //进度条前景色2
    private int mProgressTextSize;              //进度值数字大小
    private int mProgressTextColor;             //进度值文字颜色
    private int mShowText;                      //是否显示进度数字 默认不显示
    private int mProgressPadding;               //进度条距离外围的距离
    private Paint mPaint;
    private TextPaint mTextPaint;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressView, defStyleAttr, 0);
        // Defaults when an attribute is absent are a 4dp corner radius, 1dp padding, 14sp white
        // text, black outline colour with zero outline width, and blue for both foreground
        // colours.
        mProgressRadius = a.getDimensionPixelSize(4, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        mWidth = a.getDimensionPixelSize(6, 0);
        mHeight = a.getDimensionPixelSize(7, 0);
        mProgressPadding = a.getDimensionPixelSize(5, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        mProgressTextSize = a.getDimensionPixelSize(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        mProgressTextColor = a.getColor(0, Color.WHITE);
        mProgressStrokeColor = a.getColor(2, Color.BLACK);
        mProgressStrokeWidth = a.getDimensionPixelSize(3, 0);
        mProgressForegroundColor1 = a.getColor(9, Color.BLUE);
        mProgressForegroundColor2 = a.getColor(10, Color.BLUE);
        mShowText = a.getInt(8, 0);
        a.recycle();

        // The text paint exists only when mShowText is 1. onDraw checks the same value before
        // using it, and nothing changes the flag after construction.
        if (mShowText == 1) {
            mTextPaint = new TextPaint();
            mTextPaint.setAntiAlias(true);
            mTextPaint.setTextSize(mProgressTextSize);
            mTextPaint.setColor(mProgressTextColor);
            mTextPaint.setStyle(Paint.Style.FILL);
            mTextPaint.setTypeface(FontCache.getBloggerSanMediumFont());
        }
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reads the size this pass measured. A zero size keeps the attribute sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getMeasuredWidth() != 0) mWidth = getMeasuredWidth();
        if (getMeasuredHeight() != 0) mHeight = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //确保所有值都存在才绘制进度条
        if (mProgressTotal == 0 || mProgressTotal < mProgressCurrent || mWidth == 0 || mHeight == 0) {
            return;
        }
        RectF rect = new RectF();
        mPaint.setColor(mProgressForegroundColor1);     //前景色1
        if(mProgressCurrent == mProgressTotal){         //进度已满时画一个圆角矩形
            rect.left = mProgressPadding;
            rect.top = mProgressPadding;
            rect.right = mWidth - mProgressPadding;
            rect.bottom = mHeight - mProgressPadding;
            canvas.drawRoundRect(rect, mProgressRadius, mProgressRadius, mPaint);
        }else{
            rect.left = mProgressPadding;
            rect.top = mProgressPadding;
            // This is integer arithmetic. With width 100, padding 1, current 3 and total 10, (98 *
            // 3) / 10 = 29, so the right edge is 30.
            rect.right = rect.left + (mWidth - 2 * mProgressPadding) * mProgressCurrent / mProgressTotal;
            rect.bottom = mHeight - mProgressPadding;
            canvas.drawRoundRect(rect, mProgressRadius, mProgressRadius, mPaint);       //画一个圆角矩形
            //如果当前进度与两端都相差超过2个圆角半径，再在其右侧画一个直角矩形，使右端为直角
            if(rect.right > mProgressPadding + 2*mProgressRadius && rect.right < mWidth - mProgressPadding - 2*mProgressRadius){
                canvas.drawRect(rect.right - mProgressRadius, rect.top, rect.right, rect.bottom, mPaint);
            }
        }

        // Uses rect as either branch left it. The strip is inset by the padding on the left, top
        // and right and ends at half the view height, so with padding 1 and height 20 it spans y 2
        // to 10.
        if (rect.right - rect.left > 2 * mProgressPadding) {        //进度宽度大于两倍填充值时，用前景色2在上半部分再画一个内缩的圆角矩形
            mPaint.setColor(mProgressForegroundColor2);
            rect.left = rect.left + mProgressPadding;
            rect.top = rect.top + mProgressPadding;
            rect.right = rect.right - mProgressPadding;
            rect.bottom = mHeight /2;
            canvas.drawRoundRect(rect, mProgressRadius, mProgressRadius, mPaint);
        }

        if (mShowText == 1) {
            String text = mProgressCurrent + "/" + mProgressTotal;
            Rect textRect = new Rect();
            mTextPaint.getTextBounds(text, 0, text.length(), textRect);
            // The outline pass draws the text as a stroke with a shadow below it, and the fill
            // pass then draws over it.
            if (mProgressStrokeWidth > 0) {
                mTextPaint.setStrokeWidth(mProgressStrokeWidth);
                mTextPaint.setColor(mProgressStrokeColor);
                mTextPaint.setStyle(Paint.Style.STROKE);
                mTextPaint.setShadowLayer(1f, 0, mProgressStrokeWidth, mProgressStrokeColor);

                canvas.drawText(text, (mWidth - textRect.width()) / 2, (mHeight + textRect.height()) / 2 - mProgressStrokeWidth, mTextPaint);
            }
            // Resets stroke, style and shadow so that the fill pass, and the next onDraw, start
            // from plain filled text.
            mTextPaint.setColor(mProgressTextColor);
            mTextPaint.setStrokeWidth(0f);
            mTextPaint.setStyle(Paint.Style.FILL);
            mTextPaint.setShadowLayer(0f, 0, 0f, 0);

            // Both passes centre the text on its measured bounds and raise it by the outline
            // width.
            canvas.drawText(text, (mWidth - textRect.width()) / 2, (mHeight + textRect.height()) / 2 - mProgressStrokeWidth, mTextPaint);
        }
    }

    public void setProgress(int progress, int max){
        this.mProgressCurrent = progress;
        this.mProgressTotal = max;
        // Always redraws, even when the values are unchanged, and postInvalidate may be called off
        // the UI thread.
        postInvalidate();
    }

    public void setMax(int max){
        // Does not redraw, so the new total appears only at the next invalidate, such as one from
        // a changed setProgress.
        this.mProgressTotal = max;
    }

    public void setProgress(int progress){
        // Skips the redraw when the value is unchanged.
        if(mProgressCurrent != progress) {
            this.mProgressCurrent = progress;
            postInvalidate();
        }
    }

    public int getProgress() {
        return this.mProgressCurrent;
    }
}
