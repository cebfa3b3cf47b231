/*
 * Hosts three ranking pages (last week, this week, all-time) in a ViewPager that opens on this
 * week. The adapter's instantiateItem writes whatever fragment the FragmentManager supplies back
 * into the list and fields, so after a restore they refer to the attached pages rather than the
 * ones built in initData. EventBus maps whose "type" is -1007, -1008 or -1009 switch to the
 * matching page and refresh it. The subscription starts in initData and ends in onDestroy.
 */
package qsbk.app.werewolf.ui.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.rx_support.RxSupportFragment;
import qsbk.app.werewolf.ui.rank.RankTabFragment;

public class HomeRankFragment extends RxSupportFragment {

    private ViewPager mViewPager;
    protected List<Fragment> mFragments = new ArrayList<>();
    protected FragmentPagerAdapter mFragmentAdapter;

    /**
     * These three fields are kept in step with mFragments by instantiateItem and are used by
     * onMessageEvent.
     */
    private RankTabFragment mLastWeekFragment; //上周排行
    private RankTabFragment mThisWeekFragment; //本周排行
    private RankTabFragment mTotalFragment;   //总排行


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_rank;
    }

    @Override
    protected void initView() {
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
    }

    @Override
    protected void initData() {
        // Events posted before initData runs are not received; onDestroy removes the registration.
        EventBus.getDefault().register(this);
        mLastWeekFragment = RankTabFragment.newInstance(RankTabFragment.RANGE_TYPE_LAST_WEEK);
        mThisWeekFragment = RankTabFragment.newInstance(RankTabFragment.RANGE_TYPE_THIS_WEEK);
        mTotalFragment = RankTabFragment.newInstance(RankTabFragment.RANGE_TYPE_TOTAL);
        mFragments.add(mLastWeekFragment);
        mFragments.add(mThisWeekFragment);
        mFragments.add(mTotalFragment);

        // FragmentPagerAdapter calls getItem only when its FragmentManager has no fragment for
        // that position; otherwise it reuses the existing one, which instantiateItem below picks
        // up.
        mFragmentAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                RankTabFragment fragment = (RankTabFragment) super.instantiateItem(container, position);
                // Writing the supplied fragment back keeps the list and fields on the attached
                // instance, e.g. a restored page 2 instead of the unattached one made in initData.
                mFragments.set(position, fragment);
                if (position == 0) {
                    mLastWeekFragment = fragment;
                } else if (position == 1) {
                    mThisWeekFragment = fragment;
                } else {
                    mTotalFragment = fragment;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }
        };
        // An offscreen limit equal to the page count (3) keeps every page alive, so all three are
        // instantiated and their fields set.
        mViewPager.setOffscreenPageLimit(mFragments.size());
        mViewPager.setAdapter(mFragmentAdapter);
        // Page 1 is this week's ranking.
        mViewPager.setCurrentItem(1);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Map<String, Object> eventMap) {
        Object object = eventMap.get("type");
        if (null != object) {
            // The value is unboxed as an int: -1007 goes to page 0 (last week), -1008 to page 1
            // (this week), -1009 to page 2 (total); any other type code is ignored.
            switch ((int) object) {
                case -1007:
                    mViewPager.setCurrentItem(0);
                    mLastWeekFragment.refreshCurrent();
                    break;
                case -1008:
                    mViewPager.setCurrentItem(1);
                    mThisWeekFragment.refreshCurrent();
                    break;
                case -1009:
                    mViewPager.setCurrentItem(2);
                    mTotalFragment.refreshCurrent();
                    break;
            }
        }

    }


    @Override
    public void onDestroy() {
        // Unregistered before the base teardown so no further events reach this fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
