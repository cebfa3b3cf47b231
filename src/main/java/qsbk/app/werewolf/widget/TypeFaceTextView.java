/*
 * A TextView whose font is chosen once, at construction, from an integer XML attribute. Codes 1 to
 * 5 each load a different FontCache font, and 0 or any other value keeps the default typeface.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.FontCache;

public class TypeFaceTextView extends AppCompatTextView{
    private int mTypeface;
    public TypeFaceTextView(Context context) {
        this(context, null);
    }

    public TypeFaceTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TypeFaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypeFaceTextView, defStyleAttr, 0);
        mTypeface = a.getInt(0, 0);
        a.recycle();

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
}
