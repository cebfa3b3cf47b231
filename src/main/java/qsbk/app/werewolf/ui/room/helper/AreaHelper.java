/*
 * Builds a two-page area picker, with the match page first and the private page second, and keeps
 * the two tab views' selected state in step with the ViewPager. Area changes arrive either from
 * page swipes or from socket messages through handleMessage. Each path writes the new area to the
 * activity, and a group master's switch is also sent over the socket. bindView must run first,
 * because it creates the fragments, adapter and listeners that every other method reads.
 */
package qsbk.app.werewolf.ui.room.helper;

import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.BaseMessage;
import qsbk.app.werewolf.model.PrivateRoomAreaChangeMessage;
import qsbk.app.werewolf.model.PrivateRoomInfoMessage;
import qsbk.app.werewolf.ui.room.RoomAreaFragment;
import qsbk.app.werewolf.ui.room.RoomIndexActivity;
import qsbk.app.werewolf.utils.GameConfigCache;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.LogicalSocketClient;
import qsbk.app.werewolf.widget.SoundClickListener;

public class AreaHelper extends BaseHelper {

    private PagerAdapter mFragmentAdapter;
    /**
     * Index 0 is the match fragment and index 1 the private fragment; getFistIndexArea,
     * setIsMaster and onPageSelected all rely on this order.
     */
    private List<Fragment> mFragments = new ArrayList<>();
    private ViewPager mViewPager;
    private View mUp;
    private View mTabMatch;
    private View mTabPrivate;

    public AreaHelper(RoomIndexActivity activity) {
        super(activity);
    }

    @Override
    public void bindView(View rootView) {
        super.bindView(rootView);
        mTabMatch = $(R.id.area_tab_match);
        mTabPrivate = $(R.id.area_tab_private);
        mUp = $(R.id.area_up);
        mViewPager = (ViewPager) $(R.id.area_view_pager);
        initData();
        mTabMatch.setOnClickListener(mListener);
        mTabPrivate.setOnClickListener(mListener);
        mUp.setOnClickListener(mListener);
    }

    private void initData() {
        mFragments.add(RoomAreaFragment.newInstance(GameConfigCache.getInstance().getMatchAreas(), "match"));
        mFragments.add(RoomAreaFragment.newInstance(GameConfigCache.getInstance().getPrivateAreas(), "private"));
        mFragmentAdapter = new TabFragmentAdapter(mActivity.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }

            @Override
            protected String makeFragmentName(int viewId, long id) {
                return "android:switcher_area:" + viewId + ":" + id;
            }
        };
        mViewPager.setAdapter(mFragmentAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The match page is any position other than 1, so position 0 takes the else
                // branch.
                if (position == 1) {//私人的
                    mTabMatch.setSelected(false);
                    mTabPrivate.setSelected(true);

                    if (mActivity != null) {
                        String firstPrivateArea = GameConfigCache.getInstance().getFirstPrivateArea();
                        // A group id of 0 means no group here, so only the local area is set and
                        // no message is sent; the group-master block below needs a group id above
                        // 0, so the two blocks never both change the area.
                        if (mActivity.getGroupId() == 0) {
                            mActivity.setArea(firstPrivateArea);
                            mActivity.showGroupLayout(1);
                        }

                        if (mActivity.isGroupMaster()) {//在群中切换到私人的时候
                            // A message is sent only when the current area is not already private,
                            // so swiping back and forth between private areas does not resend it.
                            if (!GameRoleAreaUtils.isPrivateArea(mActivity.getArea()) && mActivity.getGroupId() > 0) {//切换群
                                mActivity.setArea(firstPrivateArea);
                                LogicalSocketClient.getInstance().sendMessage(PrivateRoomAreaChangeMessage.createChangeMsg(firstPrivateArea));
                            }
                        }
                    }
                } else {//公开的
                    String firstMatchArea = GameConfigCache.getInstance().getFirstMatchArea();
                    mTabMatch.setSelected(true);
                    mTabPrivate.setSelected(false);

                    if (mActivity != null) {
                        // Mirrors the private branch: a master in a group whose area is private is
                        // moved to the first match area, and the change is broadcast.
                        if (mActivity.isGroupMaster() && GameRoleAreaUtils.isPrivateArea(mActivity.getArea()) && mActivity.getGroupId() > 0) {//切换群
                            mActivity.setArea(firstMatchArea);
                            LogicalSocketClient.getInstance().sendMessage(PrivateRoomAreaChangeMessage.createChangeMsg(firstMatchArea));
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Starts on the match page with its tab highlighted; the tabs are set directly as well as
        // through the pager.
        mViewPager.setCurrentItem(0);
        mTabMatch.setSelected(true);
        mTabPrivate.setSelected(false);
    }

    @Override
    public void handleMessage(BaseMessage baseMessage) {
        switch (baseMessage.type) {
            // Types 1015 and 1024 are cast to PrivateRoomInfoMessage; a null or empty area is
            // ignored.
            case 1015:
            case 1024:
                PrivateRoomInfoMessage msg = (PrivateRoomInfoMessage) baseMessage;
                String area = msg.area;
                if (!TextUtils.isEmpty(area)) {
                    PrivateRoomAreaChangeMessage change = new PrivateRoomAreaChangeMessage();
                    // An area equal to "C" is replaced by the first private area, and any other
                    // value passes through unchanged; both then go through the same path as type
                    // 1033.
                    change.area = TextUtils.equals(area, "C") ? GameConfigCache.getInstance().getFirstPrivateArea() : area;
                    doChangePrivateRoomArea(change);
                }
                break;
            case 1033:
                doChangePrivateRoomArea((PrivateRoomAreaChangeMessage) baseMessage);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first-item rect of the fragment whose tab is selected, judged by the tab view
     * and not by the pager's current item; returns null unless exactly two fragments exist.
     */
    public Rect getFistIndexArea() {
        RoomAreaFragment fragment = null;
        if (mFragments != null && mFragments.size() == 2) {
            if (mTabMatch.isSelected()) {
                fragment = (RoomAreaFragment) mFragments.get(0);
            } else {
                fragment = (RoomAreaFragment) mFragments.get(1);
            }
            if (fragment != null) {
                return fragment.getFirstIndexRect();
            }
        }
        return null;
    }

    private void doChangePrivateRoomArea(PrivateRoomAreaChangeMessage baseMessage) {

        // The activity's area is set before the page checks below run.
        mActivity.setArea(baseMessage.area);

        // Changing the page fires onPageSelected above, which updates the tab highlight and runs
        // its group-master checks against the area just set.
        if (mActivity.isPrivateArea() && mViewPager.getCurrentItem() == 0) {
            mViewPager.setCurrentItem(1);
        } else if (!mActivity.isPrivateArea() && (mViewPager.getCurrentItem() == 1)) {
            mViewPager.setCurrentItem(0);
        }

        // Every fragment gets the new area, not only the visible one.
        for (Fragment fragment : mFragments) {
            ((RoomAreaFragment) fragment).notifyDataChange(baseMessage.area);
        }
    }

    /**
     * Only the match fragment at index 0 receives the master flag.
     */
    public void setIsMaster(boolean isMaster) {
        if (mFragments != null && !mFragments.isEmpty()) {
            ((RoomAreaFragment) mFragments.get(0)).setIsMaster(isMaster);
        }
    }

    public View getTabView() {
        return mRootView.findViewById(R.id.tab_view);
    }

    private View.OnClickListener mListener = new SoundClickListener() {
        @Override
        public void onClicked(View v) {
            switch (v.getId()) {
                case R.id.area_up:
                    // The back control either asks the activity to show a confirmation or finishes
                    // it at once, depending on needConfirm.
                    if (mActivity.needConfirm()) {
                        mActivity.showConfirm();
                    } else {
                        mActivity.finish();
                    }
                    break;
                case R.id.area_tab_match:
                    // The page moves only when the pager has at least one child, but the tab
                    // highlight below is set in either case.
                    if (mViewPager != null && mViewPager.getChildCount() > 0) {
                        mViewPager.setCurrentItem(0);
                    }

                    mTabMatch.setSelected(true);
                    mTabPrivate.setSelected(false);
                    break;
                case R.id.area_tab_private:
                    // Needs at least two children before moving to page 1; the highlight is again
                    // set regardless.
                    if (mViewPager != null && mViewPager.getChildCount() > 1) {
                        mViewPager.setCurrentItem(1);
                    }

                    mTabMatch.setSelected(false);
                    mTabPrivate.setSelected(true);
                    break;
                default:
                    break;
            }
        }
    };

}
