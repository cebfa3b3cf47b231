/*
 * Drives an invite panel with friend and followed pages, a selection of at most 20 users, a
 * confirm button, share and group-horn actions, and a horn countdown. Taps in either fragment go
 * to the activity's doSelectFriend rather than straight to this class's method. Confirm passes the
 * list to the activity and then resets it. The panel slides in from above through showView and out
 * through hideView. bindView must run before any other method, because the views and mRootView are
 * set there.
 */
package qsbk.app.werewolf.ui.room.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.ui.friend.BaseFriendFragment;
import qsbk.app.werewolf.ui.friend.select.FollowedSelectFragment;
import qsbk.app.werewolf.ui.friend.select.FriendSelectFragment;
import qsbk.app.werewolf.ui.friend.select.FriendSelectListener;
import qsbk.app.werewolf.ui.room.RoomIndexActivity;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.SoundClickListener;

public class FriendInviteHelper extends BaseHelper {
    /**
     * Cap checked in doSelectFriend before a user is added; the limit also appears in the toast
     * text.
     */
    private static final int MAX_SELECT = 20;
    private View mClose;
    private ViewPager mViewPager;
    private View mTabFriend;
    private View mTabFollow;
    private PagerAdapter mFragmentAdapter;
    private List<Fragment> mFragments = new ArrayList<>();
    private TextView mTvInviteAll;
    private View mShareBtn;
    private View mGroupHornBtn;
    private LinearLayout mLlHornConainer;
    private TextView mSelectNumber;
    private View mConfirmBtn;
    private TextView mTvHornCountDown;
    /**
     * Users currently chosen for invitation; this helper owns the list, clears it after confirm,
     * and isSelected reads it.
     */
    private List<WUser> mSelectedUsers = new ArrayList<>();

    public FriendInviteHelper(RoomIndexActivity activity) {
        super(activity);
    }

    @Override
    public void bindView(View rootView) {
        super.bindView(rootView);
        mTabFriend = $(R.id.friend_tab_friend);
        mTabFollow = $(R.id.friend_tab_follow);
        mClose = $(R.id.friend_close);
        mViewPager = (ViewPager) $(R.id.friend_view_pager);
        mShareBtn = $(R.id.friend_share_btn);
        mGroupHornBtn = $(R.id.friend_group_horn_btn);
        mTvInviteAll = (TextView) $(R.id.friend_tv_invite_all);
        mLlHornConainer = (LinearLayout) $(R.id.friend_ll_group_horn_container);
        mTvHornCountDown = (TextView) $(R.id.friend_tv_horn_countdown);
        mConfirmBtn = $(R.id.friend_confirm_btn);
        mSelectNumber = (TextView) $(R.id.friend_select_number);
        mSelectNumber.setTypeface(FontCache.getBloggerSanBoldFont());
        mTvHornCountDown.setTypeface(FontCache.getBloggerSanBoldFont());
        initData();
        mTabFriend.setOnClickListener(mListener);
        mTabFollow.setOnClickListener(mListener);
        mClose.setOnClickListener(mListener);
        mShareBtn.setOnClickListener(mListener);
        mGroupHornBtn.setOnClickListener(mListener);
        mConfirmBtn.setOnClickListener(mListener);
        showView();
    }

    private void initData() {
        // The confirm button's selected state marks an empty selection, so it is selected when
        // nothing is chosen.
        mConfirmBtn.setSelected(mSelectedUsers.isEmpty());
        // The guard keeps a second bindView from adding duplicate fragments or replacing the
        // adapter, though the page and tabs below are still reset to the friend tab.
        if (mFragments.isEmpty()) {
            mFragments.add(new FriendSelectFragment());
            mFragments.add(new FollowedSelectFragment());
            for (Fragment fragment : mFragments) {
                ((BaseFriendFragment) fragment).setFriendSelectListener(new FriendSelectListener() {
                    @Override
                    public void onFriendSelect(WUser user) {
                        if (mActivity != null) {
                            mActivity.doSelectFriend(user, true);
                        }
                    }
                });
            }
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
                    // Prefix differs from the area pager's "android:switcher_area:" name, so the
                    // names built for the two pagers differ.
                    return "android:switcher_friend:" + viewId + ":" + id;
                }
            };
            mViewPager.setAdapter(mFragmentAdapter);
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    if (position == 1) {
                        mTabFriend.setSelected(false);
                        mTabFollow.setSelected(true);
                    } else {
                        mTabFriend.setSelected(true);
                        mTabFollow.setSelected(false);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
        mViewPager.setCurrentItem(0);
        mTabFriend.setSelected(true);
        mTabFollow.setSelected(false);
    }

    public boolean isSelected(WUser user) {
        // contains relies on WUser's equals, so equal users count as selected even when they are
        // different instances.
        return !mSelectedUsers.isEmpty() && mSelectedUsers.contains(user);
    }

    public void doSelectFriend(WUser user, boolean isClick) {

        // Trace: with 20 users selected, a new user shows the toast and returns before the count
        // is refreshed; a user already in the list is removed only when isClick is true, otherwise
        // the list stays the same and only the count text is rewritten.
        if (!mSelectedUsers.contains(user)) {
            if (mSelectedUsers.size() >= MAX_SELECT) {
                ToastUtils.show("每次最多选择 " + MAX_SELECT + " 位用户");
                return;
            }
            mSelectedUsers.add(user);
        } else if (isClick) {
            mSelectedUsers.remove(user);
        }

        // Keeps the counter text and the confirm button's empty state in step with the list after
        // every change.
        if (mSelectedUsers.isEmpty()) {
            mSelectNumber.setText("0");
            mConfirmBtn.setSelected(true);
        } else {
            mConfirmBtn.setSelected(false);
            mSelectNumber.setText(String.valueOf(mSelectedUsers.size()));
        }
    }

    @Override
    public void showView() {
        // Becomes visible before animating. Unlike the base version it does not check mRootView
        // for null, and bindView calls it, so binding also slides the panel in.
        mRootView.setVisibility(View.VISIBLE);
        // Starts at dp2Int(246) minus the screen height and moves to 0 over 300 ms; for example,
        // if dp2Int(246) returns 738 and the screen is 1920 px tall, the panel starts 1182 px
        // above its place.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mRootView, "translationY", AppHelper.dp2Int(246) - ScreenUtils.getScreenHeight(), 0);
        objectAnimator.setDuration(300);
        objectAnimator.start();
    }

    @Override
    public void hideView() {
        // The exact reverse of showView's offsets.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mRootView, "translationY", 0, AppHelper.dp2Int(246) - ScreenUtils.getScreenHeight());
        objectAnimator.setDuration(300);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE is applied only when the animation ends, so the panel stays visible while
                // it slides out.
                mRootView.setVisibility(View.GONE);
            }
        });
        objectAnimator.start();
    }

    private View.OnClickListener mListener = new SoundClickListener() {
        @Override
        public void onClicked(View v) {
            switch (v.getId()) {
                case R.id.friend_group_horn_btn:
                    if (mActivity != null) {
                        mActivity.sendHornMessage();
                    }
                    break;
                case R.id.friend_share_btn:
                    mActivity.doShare();
                    break;
                case R.id.friend_confirm_btn:
                    // With nothing chosen, a toast is shown and no invite is made.
                    if (mSelectedUsers.isEmpty()) {
                        ToastUtils.show("请选择要邀请的好友...");
                        break;
                    }
                    // The list passed to doInvite is this helper's own list, and it is cleared
                    // right after the call.
                    mActivity.doInvite(mSelectedUsers);
                    mSelectedUsers.clear();
                    // The fragments are refreshed after the selection is cleared.
                    if (!mFragments.isEmpty()) {
                        for (Fragment fragment : mFragments) {
                            ((BaseFriendFragment) fragment).notifyDataSetChanged();
                        }
                    }
                    mSelectNumber.setText("0");
                    mConfirmBtn.setSelected(true);
                    break;
                case R.id.friend_tab_friend:
                    // Unlike AreaHelper, the tab highlight changes only when the pager has enough
                    // children for the page.
                    if (mViewPager.getChildCount() > 0) {
                        mViewPager.setCurrentItem(0);
                        mTabFriend.setSelected(true);
                        mTabFollow.setSelected(false);
                    }
                    break;
                case R.id.friend_tab_follow:
                    if (mViewPager.getChildCount() > 1) {
                        mViewPager.setCurrentItem(1);
                        mTabFriend.setSelected(false);
                        mTabFollow.setSelected(true);
                    }
                    break;
                case R.id.friend_close:
                    hideView();
                    break;
                default:
                    break;
            }
        }
    };

    public void setCountDown(long secondsLeft) {
        // While secondsLeft is positive, the horn button is marked selected and "N s" shows in place of the
        // horn container. At zero or below, the container returns and the countdown hides. The
        // invite-all text is visible in both cases.
        if (secondsLeft > 0) {
            mTvInviteAll.setVisibility(View.VISIBLE);
            mLlHornConainer.setVisibility(View.GONE);
            mTvHornCountDown.setVisibility(View.VISIBLE);
            mGroupHornBtn.setSelected(true);
            mTvHornCountDown.setText(secondsLeft + " s");
        } else {
            mTvInviteAll.setVisibility(View.VISIBLE);
            mLlHornConainer.setVisibility(View.VISIBLE);
            mTvHornCountDown.setVisibility(View.GONE);
            mGroupHornBtn.setSelected(false);
        }
    }
}
