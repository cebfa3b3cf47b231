/*
 * Keeps one ImageView per page. setDotCount rebuilds them, and setSelectedDot gives every dot new
 * layout params and a drawable. The drawable and size setters therefore take effect only at the
 * next call to either of these.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.AppHelper;

/**
 * Page indicator: one dot per page. Normal dots are dotHeight square; the selected dot is dotWide
 * by dotHeight and uses the selected drawable.
 */
public class DotView extends LinearLayout {
    private int mNormalRes = R.drawable.banner_dot_normal;
    private int mSelectedRes = R.drawable.banner_dot_selected;
    private int mLeftMargin = AppHelper.dp2Int(3);
    private int mDotHeight = AppHelper.dp2Int(6);
    private int mDotWide = AppHelper.dp2Int(6);
    /**
     * Selected index. setDotCount reuses it, so rebuilding keeps the selection while it still
     * fits.
     */
    private int mSelected;

    public DotView(Context context) {
        this(context, null);
    }

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setDotNormal(int resId) {
        mNormalRes = resId;
    }

    public void setDotSelected(int resId) {
        mSelectedRes = resId;
    }

    public void setLeftMargin(int px) {
        mLeftMargin = px;
    }

    public void setDotHeight(int px) {
        mDotHeight = px;
    }

    public void setDotWide(int px) {
        mDotWide = px;
    }

    public void setDotCount(int count) {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            addView(new ImageView(getContext()));
        }
        // A selection beyond the new count falls back to 0. For example, selected 4 with count 3
        // selects dot 0. With count 0 there are no children to update.
        setSelectedDot(mSelected < count ? mSelected : 0);
    }

    public void setSelectedDot(int index) {
        mSelected = index;
        for (int i = 0; i < getChildCount(); i++) {
            ImageView dot = (ImageView) getChildAt(i);
            // An index outside 0..count-1 leaves every dot in the normal state.
            boolean selected = i == index;
            LayoutParams lp = new LayoutParams(selected ? mDotWide : mDotHeight, mDotHeight);
            // Only the gaps between dots get a margin. With 6 dp dots, 3 dp margins and 5 dots,
            // the row is 4*6 + 6 + 4*3 = 42 dp wide.
            lp.leftMargin = i == 0 ? 0 : mLeftMargin;
            dot.setLayoutParams(lp);
            // FIT_XY stretches the drawable to the selected dot's wider box.
            dot.setScaleType(ImageView.ScaleType.FIT_XY);
            dot.setImageResource(selected ? mSelectedRes : mNormalRes);
        }
    }
}
