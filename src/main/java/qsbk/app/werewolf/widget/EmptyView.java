/*
 * Shows the empty state of a list: a tip text, an optional action link and a placeholder view. The
 * constructor inflates the layout, applies the custom font to the tip and stretches the content to
 * fill this view. Callers then fill it through setContent and may recolour the tip or reveal the
 * placeholder.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.FontCache;

public class EmptyView extends FrameLayout {
    private TextView emptyTips;
    private TextView emptyAction;
    private View emptyPlaceholder;

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated without a parent, then added below with explicit MATCH_PARENT
        // (-1) params so it fills this view.
        View v = inflater.inflate(R.layout.empty_view, null);
        emptyTips = (TextView) v.findViewById(R.id.empty_tips);
        emptyTips.setTypeface(FontCache.getMFTongXinFont());
        emptyAction = (TextView) v.findViewById(R.id.empty_action);
        emptyPlaceholder = v.findViewById(R.id.empty_placeholder);

        if (getChildCount() > 0) removeAllViews();
        addView(v, new LayoutParams(-1, -1));
    }

    /**
     * A null or empty tip hides the tip text. The action shows only when it has both non-empty
     * text and a non-null listener; otherwise it is hidden, so a tappable link never appears
     * without a handler.
     */
    public void setContent(String tips, String action, OnClickListener actionClickListener) {
        if (!TextUtils.isEmpty(tips)) {
            emptyTips.setText(tips);
            emptyTips.setVisibility(VISIBLE);
        } else {
            emptyTips.setVisibility(GONE);
        }

        if (!TextUtils.isEmpty(action) && actionClickListener != null) {
            emptyAction.setText(action);
            emptyAction.setOnClickListener(actionClickListener);
            emptyAction.setVisibility(VISIBLE);
        } else {
            emptyAction.setVisibility(GONE);
        }
    }

    public void setTextColor(int color) {
        emptyTips.setTextColor(color);
    }

    /**
     * Nothing in this class hides the placeholder again once it is shown.
     */
    public void showPlaceHolder() {
        emptyPlaceholder.setVisibility(VISIBLE);
    }
}
