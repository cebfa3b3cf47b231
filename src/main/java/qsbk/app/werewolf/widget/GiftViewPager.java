/*
 * setDatas slices the gift list into GiftGridView pages. Each page's click listener clears the
 * check on every other page and then forwards to the outer listener. An adapter over mPages shows
 * the pages. A linked DotView follows page changes through the page-change listener and is rebuilt
 * on every setDatas, so it can be linked before or after the data.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.model.GiftItem;

/**
 * Pages of gift grids, PAGE_SIZE gifts (two rows of four) a page, with an optional dot indicator.
 * Only one gift is checked at a time: a click on one page clears the check on the others.
 */
public class GiftViewPager extends ViewPager {
    private static final int PAGE_SIZE = 8;
    /**
     * Pages from the last setDatas. The adapter reads this list, and so does the cross-page
     * clearing in each click listener.
     */
    private final List<GiftGridView> mPages = new ArrayList<>();
    private GiftGridView.OnGiftItemClickListener mListener;
    private DotView mDotView;

    public GiftViewPager(Context context) {
        this(context, null);
    }

    public GiftViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mDotView != null) {
                    mDotView.setSelectedDot(position);
                }
            }
        });
    }

    public void setOnGiftItemClickListener(GiftGridView.OnGiftItemClickListener listener) {
        mListener = listener;
    }

    public void setDatas(List<GiftItem> gifts) {
        mPages.clear();
        // For example, 19 gifts give starts 0, 8 and 16, so pages of 8, 8 and 3. An empty list
        // gives no pages and an adapter count of 0.
        for (int start = 0; start < gifts.size(); start += PAGE_SIZE) {
            final GiftGridView page = new GiftGridView(getContext());
            page.setNumColumns(PAGE_SIZE / 2);
            // subList is a view of the caller's list. Copying it gives the page its own list.
            page.setData(new ArrayList<>(gifts.subList(start, Math.min(gifts.size(), start + PAGE_SIZE))));
            page.addOnGiftItemClickListener(new GiftGridView.OnGiftItemClickListener() {
                @Override
                public void onGiftItemClick(int index, GiftItem item) {
                    for (GiftGridView other : mPages) {
                        // Pages are compared by identity, and the clicked page is skipped so its
                        // new check stays.
                        if (other != page) {
                            other.clearGiftCheck();
                        }
                    }
                    if (mListener != null) {
                        mListener.onGiftItemClick(index, item);
                    }
                }
            });
            mPages.add(page);
        }
        // A fresh adapter on each call makes the pager drop the old pages and load the new ones.
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The page views themselves serve as the adapter's keys, so a view matches only
                // its own object.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(mPages.get(position));
                return mPages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Refreshes an already linked indicator to the new page count.
        setDotView(mDotView);
    }

    public void setDotView(DotView dotView) {
        mDotView = dotView;
        if (dotView != null) {
            dotView.setDotCount(mPages.size());
            dotView.setSelectedDot(getCurrentItem());
            // With one page or none the dots are hidden.
            dotView.setVisibility(mPages.size() > 1 ? VISIBLE : GONE);
        }
    }

    public void clearGiftCheck() {
        for (GiftGridView page : mPages) {
            page.clearGiftCheck();
        }
    }
}
