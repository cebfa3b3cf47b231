/*
 * Item decoration that sets spacing around RecyclerView items according to the layout manager. In
 * a grid, items with a span size of 1 get column-aware offsets and any wider item gets none; in a
 * linear list each item gets half the space above and below.
 */
package qsbk.app.werewolf.widget;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import qsbk.app.core.utils.ScreenUtils;

/**
 * RecyclerView的EqualSpacingItemDecoration
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private static final String TAG = SpacingItemDecoration.class.getSimpleName();
    /**
     * Spacing in pixels; the constructors without a space argument use 8 dp converted by
     * ScreenUtils.
     */
    private int mSpace;
    /**
     * Defaults to true, and the single-int constructor keeps that default.
     */
    private boolean mHasOutsideBorder = true;

    public SpacingItemDecoration() {
        mSpace = ScreenUtils.dp2Px(8);
    }

    public SpacingItemDecoration(boolean hasOutsideBorder) {
        this.mHasOutsideBorder = hasOutsideBorder;
        mSpace = ScreenUtils.dp2Px(8);
    }

    public SpacingItemDecoration(int space, boolean hasOutsideBorder) {
        this.mSpace = space;
        this.mHasOutsideBorder = hasOutsideBorder;
    }

    public SpacingItemDecoration(int space) {
        this.mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        //主要是针对GridLayoutManager
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) parent.getLayoutManager();
            GridLayoutManager.SpanSizeLookup lookup = gridLayoutManager.getSpanSizeLookup();
            // Any span size other than 1 counts as full width, so a 2-span item in a 3-column grid
            // also gets zero offsets.
            boolean isFullSpan = lookup.getSpanSize(position) == 1 ? false : true;
            //如果占满整行
            if (isFullSpan) {
                outRect.set(0, 0, 0, 0);
            } else {
                int spanCount = gridLayoutManager.getSpanCount();
                int i = lookup.getSpanIndex(position, spanCount);
                //整个item的外侧是否需要边距
                if (mHasOutsideBorder) {
                    if (i == 0) {
                        // With an outside border, the first column gets the full space on its left
                        // and mSpace / spanCount on its right. Every other column's offsets are
                        // spread so each column gets the same total. With mSpace 16 the outer edges
                        // are 16 and two neighbours share a 16 gap.
                        outRect.set(mSpace, mSpace, mSpace / spanCount, 0);
                    } else {
                        // Example with mSpace 12 and spanCount 3: column 1 gets left 8 and right
                        // 8, and column 2 gets left 4 and right 12, so every column totals 16 and
                        // each inner gap is 4+8 or 8+4 = 12.
                        outRect.set(mSpace - i * mSpace / spanCount, mSpace, (i + 1) * mSpace / spanCount, 0);
                    }
                } else {//中间item距离是相等的
                      /*
                      第一行时,上边距为0，否则上边距为mSpace
                       */
                    int top = position < spanCount ? 0 : mSpace;
                    // Half the space on each side puts neighbours mSpace apart but leaves only
                    // mSpace / 2 at the outer edges; mSpace 16 gives 8 on each side.
                    outRect.set(mSpace / 2, top, mSpace / 2, 0);
                }

            }
        } else if (layoutManager instanceof LinearLayoutManager) {
            // Vertical halves only: with mSpace 16 each item gets 8 above and 8 below, so
            // neighbours are 16 apart. Other layout managers keep the offsets that super set.
            outRect.set(0, mSpace / 2, 0, mSpace / 2);
        }
    }

}
