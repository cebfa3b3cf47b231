/*
 * Covers the whole view with a translucent mask and leaves one rectangle uncovered, drawing a
 * round bitmap scaled into that rectangle. setRect stores the rectangle and schedules a redraw,
 * and onDraw then paints the mask around it. Until a rectangle is set, the whole view is masked.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.werewolf.R;

public class GuideMaskView extends View {

    private int mMaskColor;//遮罩层的颜色
    private Paint mPaint;//画笔

    private Rect mRect;//特定位置的矩形
    private Rect mBitmapRect;//这个是用来绘制bitmap的矩形

    private Bitmap mRoundBitmap;

    public GuideMaskView(Context context) {
        this(context, null);
    }

    public GuideMaskView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideMaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        //init bitmap and rect
        mRoundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mask_round);
        // Source bounds cover the whole bitmap, so drawBitmap scales the entire image into mRect.
        mBitmapRect = new Rect(0, 0, mRoundBitmap.getWidth(),
                mRoundBitmap.getHeight());

        //init mask color
        mMaskColor = 0xA60B0D29;

        //init Paint
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        //draw mask color 设置透明度
        mPaint.setColor(mMaskColor);
        mPaint.setStyle(Paint.Style.FILL);
        // With no rectangle the else branch fills the full view, so the view works as a plain
        // mask.
        if (mRect != null) {
            int rectLeft = mRect.left;
            int rectTop = mRect.top;
            int bottom = mRect.bottom;
            int rectRight = mRect.right;

            //draw rect mask 画矩形mask
            canvas.drawRect(0, rectTop, rectLeft, bottom, mPaint);
            canvas.drawRect(0, 0, width, rectTop, mPaint);
            canvas.drawRect(rectRight, rectTop, width, bottom, mPaint);
            canvas.drawRect(0, bottom, width, height, mPaint);

            //draw bitmap 画圆形
            canvas.drawBitmap(mRoundBitmap, mBitmapRect, mRect, mPaint);
        } else {
            canvas.drawRect(0, 0, width, height, mPaint);
        }
    }

    private Rect getOffsetRect() {
        return mRect;
    }

    public void setRect(Rect rect) {
        // The caller's Rect is kept by reference, so later changes to it show on the next draw.
        // postInvalidate can also be called from a non-UI thread.
        mRect = rect;
        postInvalidate();
    }
}
