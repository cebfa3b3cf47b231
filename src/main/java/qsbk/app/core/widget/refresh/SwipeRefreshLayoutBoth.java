/*
 * Lets a refresh come from either end of the layout: the parent's own pull-down is relayed as TOP,
 * and a quick upward drag released while the last child cannot scroll further down is reported as
 * BOTTOM. Both paths go through notifyRefresh, which records the direction before calling the one
 * listener.
 */
package qsbk.app.core.widget.refresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A SwipeRefreshLayout that also refreshes from the bottom: pulling up past the end of the list
 * asks for more (BOTTOM), the usual pull down at the top refreshes (TOP).
 */
public class SwipeRefreshLayoutBoth extends SwipeRefreshLayout {
    public enum SwipeRefreshLayoutDirection {
        TOP, BOTTOM
    }

    public interface OnRefreshListener {
        void onRefresh(SwipeRefreshLayoutDirection direction);
    }

    /**
     * Scaled system touch slop; an upward drag must go further than three times this to count as a
     * pull from the bottom.
     */
    private final int mTouchSlop;
    private OnRefreshListener mListener;
    private SwipeRefreshLayoutDirection mDirection = SwipeRefreshLayoutDirection.TOP;
    private float mDownY;

    public SwipeRefreshLayoutBoth(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayoutBoth(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Registered once here; setOnRefreshListener below is an overload taking the two-direction
        // listener, so it only stores that listener and the parent keeps reporting to
        // notifyRefresh.
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                notifyRefresh(SwipeRefreshLayoutDirection.TOP);
            }
        });
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** Where the current or last refresh was pulled from. */
    public SwipeRefreshLayoutDirection getDirection() {
        return mDirection;
    }

    private void notifyRefresh(SwipeRefreshLayoutDirection direction) {
        // Stored before the listener runs, so getDirection already gives the right value inside
        // the callback.
        mDirection = direction;
        if (mListener != null) mListener.onRefresh(direction);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && isEnabled() && !isRefreshing()
                && mDownY - ev.getY() > mTouchSlop * 3 && !canContentScrollDown()) {
            // Reached on release when the layout is enabled, not already refreshing, the finger
            // ended more than three slops above where it went down (slop 8 px needs over 24 px)
            // and the content is at its end. Setting refreshing first stops a second release from
            // firing again.
            setRefreshing(true);
            notifyRefresh(SwipeRefreshLayoutDirection.BOTTOM);
        }
        // The event always goes on to the parent, so normal touch handling and the top pull keep
        // working.
        return super.dispatchTouchEvent(ev);
    }

    private boolean canContentScrollDown() {
        // The last child is taken as the scrolling content; with no child this returns false,
        // which lets a bottom pull through.
        View content = getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
        return content != null && content.canScrollVertically(1);
    }
}
