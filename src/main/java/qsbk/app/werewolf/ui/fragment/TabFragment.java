/*
 * Base for fragments that pair a custom TabLayout with a ViewPager over the pages in mFragments.
 * Subclasses fill mFragments and add tabs before calling initData, which wires tab taps to page
 * changes and page swipes back to the tab highlight.
 */
package qsbk.app.werewolf.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.rx_support.RxSupportFragment;
import qsbk.app.werewolf.widget.TabLayout;

public abstract class TabFragment extends RxSupportFragment {
    protected ViewPager mViewPager;
    protected TabLayout mTabLayout;
    protected List<Fragment> mFragments = new ArrayList<>();
    protected FragmentPagerAdapter mFragmentAdapter;

    @Override
    protected void initView() {

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
    }

    @Override
    protected void initData() {
        mTabLayout.setListener(new TabLayout.ItemSelectListener() {
            @Override
            public void onItemSelect(View v, int position) {
                // A tab index beyond the page count is ignored instead of being passed to the
                // pager.
                if (position < mFragments.size()) {
                    mViewPager.setCurrentItem(position);
                }
            }
        });


        // Reads mFragments directly, so the list's order fixes which page each position shows.
        mFragmentAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }
        };

        mViewPager.setAdapter(mFragmentAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab highlight in step when the user swipes between pages.
                mTabLayout.setSelect(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Sets the tab and the page together, so both show the same position without relying on either
     * listener.
     */
    protected void setSelectTabPosition(int pos) {
        mTabLayout.setSelect(pos);
        mViewPager.setCurrentItem(pos);
    }

}
