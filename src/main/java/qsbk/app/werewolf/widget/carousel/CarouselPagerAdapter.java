package qsbk.app.werewolf.widget.carousel;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Endless pager adapter: with more than one real item it reports a very large count and maps each
 * position onto the real items (position % count), and the pager starts in the middle so it can
 * be swiped either way.
 */
public abstract class CarouselPagerAdapter<T extends ViewPager> extends PagerAdapter {
    private static final int LOOP_COUNT = 10000;
    protected final T mViewPager;

    public CarouselPagerAdapter(T pager) {
        mViewPager = pager;
    }

    public abstract int getRealDataCount();

    public abstract Object instantiateRealItem(ViewGroup container, int position);

    @Override
    public int getCount() {
        int count = getRealDataCount();
        return count > 1 ? count * LOOP_COUNT : count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return instantiateRealItem(container, position % getRealDataCount());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Moves a pager that sits at the very start to the first real item in the middle of the range,
     * after the current layout pass.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        if (getRealDataCount() > 1 && mViewPager.getCurrentItem() == 0) {
            mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    int count = getRealDataCount();
                    if (count > 1 && mViewPager.getCurrentItem() == 0) {
                        mViewPager.setCurrentItem(count * LOOP_COUNT / 2, false);
                    }
                }
            });
        }
    }
}
