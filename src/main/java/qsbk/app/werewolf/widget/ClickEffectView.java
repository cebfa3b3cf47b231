/*
 * Draws a single white ring centered in the view. innerRadius is the radius of the stroke's center
 * line and thickness is the stroke width. Both setters redraw only when the value actually
 * changes.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 点击效果
 */
public class ClickEffectView extends View {
    private Paint mPaint;
    private int innerRadius;
    private int thickness;

    public ClickEffectView(Context context) {
        this(context, null);
    }

    public ClickEffectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickEffectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        innerRadius = 45;
        thickness = 10;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Enforces a minimum of twice innerRadius + thickness on each side, 110 px with the
        // defaults. The setters do not request a new layout, so a changed size applies this
        // minimum only at the next measure pass.
        setMeasuredDimension(Math.max(getMeasuredWidth(), (innerRadius + thickness) * 2),
                Math.max(getMeasuredHeight(), (innerRadius + thickness) * 2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        mPaint.setStrokeWidth(thickness);
        //以内半径在中心绘制圆环
        canvas.drawCircle(width / 2, height / 2, innerRadius, mPaint);

    }

    public void setThickness(int thickness) {
        if (this.thickness != thickness) {
            this.thickness = thickness;
            // postInvalidate lets these setters be called off the UI thread.
            postInvalidate();
        }
    }

    public void setInnerRadius(int innerRadius) {
        if (this.innerRadius != innerRadius) {
            this.innerRadius = innerRadius;
            postInvalidate();
        }
    }
}
