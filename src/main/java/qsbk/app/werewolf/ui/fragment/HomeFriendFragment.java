/*
 * Builds the friends home tab from four child pages (friends, following, followers, search) on top
 * of TabFragment. It opens on the followers page when the stored "followUnread" count is positive.
 * A local broadcast with action "to_followed_list" can switch to that page later; the receiver is
 * registered in onCreate and unregistered in onDestroy. toFollowedTab selects the page, then on a
 * later UI pass asks it to lazily load.
 */
package qsbk.app.werewolf.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.ui.friend.BaseFriendFragment;
import qsbk.app.werewolf.ui.friend.FollowFragment;
import qsbk.app.werewolf.ui.friend.FollowedFragment;
import qsbk.app.werewolf.ui.friend.FriendFragment;
import qsbk.app.werewolf.ui.friend.SearchFragment;

/**
 * 好友tab
 */
public class HomeFriendFragment extends TabFragment {

    /**
     * Index of the followers page in the order built by initData (0 friends, 1 following, 2
     * followers, 3 search); reordering the pages or titles there would make this point at another
     * page.
     */
    private static final int TAB_FOLLOWED = 2;

    private BroadcastReceiver mToFollowedList = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "to_followed_list")) {
                // Reads the same preference as initData; a missing or zero count makes
                // toFollowedTab do nothing.
                int unreadFollow = PreferenceUtils.instance().getInt("followUnread", 0);
                toFollowedTab(unreadFollow);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the local broadcast manager of the application context from JsonUtils;
        // onDestroy unregisters from the same manager so the anonymous receiver does not keep
        // acting on a destroyed fragment.
        LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).registerReceiver(mToFollowedList, new IntentFilter("to_followed_list"));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tab;
    }

    @Override
    protected void initData() {
        // Clearing first keeps repeated initData calls from duplicating pages; page order here
        // must match the addTab order below, since both are addressed by position.
        mFragments.clear();
        mFragments.add(new FriendFragment());
        mFragments.add(new FollowFragment());
        mFragments.add(new FollowedFragment());
        mFragments.add(new SearchFragment());

        mTabLayout.addTab("好友");
        mTabLayout.addTab("关注");
        mTabLayout.addTab("粉丝");
        mTabLayout.addTab("搜索");

        // Pages and titles are added before the base setup runs, and the initial tab is chosen
        // only after it.
        super.initData();

        int unreadFollow = PreferenceUtils.instance().getInt("followUnread", 0);
        // For example, followUnread 3 selects tab 2 (followers), while 0 selects tab 0 (friends).
        int tab = unreadFollow > 0 ? TAB_FOLLOWED : 0;
        setSelectTabPosition(tab);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).unregisterReceiver(mToFollowedList);
        super.onDestroy();
    }

    public void toFollowedTab(int unreadFollow) {
        if (unreadFollow > 0) {
            setSelectTabPosition(TAB_FOLLOWED);
            // The load is deferred to a later pass of the UI thread instead of running inside the
            // selection call; pages that are not BaseFriendFragment are skipped by the instanceof
            // check.
            mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    Fragment fragment = mFragments.get(TAB_FOLLOWED);
                    if(fragment instanceof BaseFriendFragment) {
                        ((BaseFriendFragment) fragment).lazyLoad();
                    }
                }
            });
        }
    }
}
