/*
 * Renders outlined text by letting TextView draw the same text twice per frame. The first pass
 * uses the stroke color, a FILL_AND_STROKE fake-bold paint and a small shadow. The second pass
 * draws the real text color with a plain fill on top. Before each pass the color is pushed into
 * TextView's private current-color field by reflection, and the paint ends each frame back in its
 * plain fill state. The color setters only store values for the next draw, and the XML typeface
 * code picks one of the FontCache fonts.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.lang.reflect.Field;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.FontCache;

/**
 * 带描边的textView
 */
public class StrokeTextView extends AppCompatTextView {
    /**
     * Typeface code from XML: 1 to 5 each select a FontCache font; any other value keeps the
     * default.
     */
    private int mTypeface;
    protected int mUseDefault;
    private int mStrokeColor;
    private int mTextColor;
    private int mStrokeWidth;
    private int mShadowDx;
    private int mShadowDy;
    private TextPaint mTextPaint;


    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView, defStyleAttr, 0);
        // Stroke width defaults to 1dp converted to pixels, for example 3 px on a density-3
        // screen.
        mStrokeWidth = a.getDimensionPixelSize(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        mStrokeColor = a.getColor(0, Color.BLACK);
        mTextColor = a.getColor(3, Color.WHITE);
        mShadowDx = a.getInt(4, 0);
        mShadowDy = a.getInt(5, 0);
        mTypeface = a.getInt(2, 0);
        mUseDefault = a.getInt(6, 0);
        a.recycle();

        mTextPaint = getPaint();

        if (mTypeface == 1) {
            setTypeface(FontCache.getMFTongXinFont());
        } else if (mTypeface == 2) {
            setTypeface(FontCache.getBloggerSanBoldFont());
        } else if (mTypeface == 3) {
            setTypeface(FontCache.getBloggerSanMediumFont());
        } else if (mTypeface == 4) {
            setTypeface(FontCache.getBloggerSanLightFont());
        }else if (mTypeface == 5) {
            setTypeface(FontCache.getBloggerSanBoldItalicFont());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 设置画笔宽度
        setTextColorUseReflection(mStrokeColor);
        // The stroke pass runs first so that the fill pass covers the inner half of the stroke.
        // Only an outline remains visible around each glyph.
        mTextPaint.setStrokeWidth(mStrokeWidth);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setFakeBoldText(true);

        //添加描边高光效果  阴影跟随的偏移量：dx 正数为右偏移 dy 正数为下偏移
        mTextPaint.setShadowLayer(1.0f, mShadowDx, mShadowDy, mStrokeColor);

        super.onDraw(canvas);

        //重置TextPaint设置
        setTextColorUseReflection(mTextColor);
        mTextPaint.setStrokeWidth(0);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setFakeBoldText(false);
        //取消高光效果
        mTextPaint.setShadowLayer(0, 0, 0, 0);

        super.onDraw(canvas);
    }

    /**
     * 利用反射，设置TextView mCurTextColor字体颜色
     *
     * @param color 颜色
     */
    private void setTextColorUseReflection(int color) {
        // TextView's own drawing takes its color from mCurTextColor, so setting only the paint
        // would be overridden. The field is therefore written reflectively. If the lookup fails,
        // the error is printed and only the paint color changes.
        Field textColorField = null;
        try {
            textColorField = TextView.class.getDeclaredField("mCurTextColor");
            textColorField.setAccessible(true);
            textColorField.set(this, color);
            textColorField.setAccessible(false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        mTextPaint.setColor(color);
    }

    /**
     * Only records the fill color used by the second pass in onDraw; nothing is redrawn here.
     */
    @Override
    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
    }

    /**
     * Button styling forces typeface code 1. When no vertical shadow offset was configured, it
     * also sets a 2-pixel downward offset. As with the other setters, the change shows on the next
     * draw.
     */
    protected void setBtnStyle(int textColor, int strokeColor, int borderWidth) {
        mTextColor = textColor;
        mStrokeColor = strokeColor;
        mStrokeWidth = borderWidth;
        if (mTypeface != 1) {
            mTypeface = 1;
            setTypeface(FontCache.getMFTongXinFont());
        }
        if (mShadowDy == 0) {
            mShadowDy = 2;
        }
    }

}
