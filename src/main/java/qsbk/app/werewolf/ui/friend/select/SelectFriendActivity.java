/*
 * Lets the user pick up to a set number of users from two pages, each a fragment in a ViewPager,
 * and returns them to the caller as a SelectUsers result. Each page reports a tapped user through
 * FriendSelectListener, which calls doSelectFriend to toggle that user in the shared selectUsers
 * list. The activity also implements SelectFriendCallback, exposing isSelected and doSelectFriend.
 * Tab taps move the pager and pager swipes move the tab. Every list change refreshes the confirm
 * button state and the count label, and confirm finishes with RESULT_OK only while the list is
 * non-empty.
 */
package qsbk.app.werewolf.ui.friend.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.SelectUsers;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.ui.common.ScreenShotListenActivity;
import qsbk.app.werewolf.ui.friend.BaseFriendFragment;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.SoundClickListener;
import qsbk.app.werewolf.widget.StrokeTextView;
import qsbk.app.werewolf.widget.TabLayout;

public class SelectFriendActivity extends ScreenShotListenActivity implements SelectFriendCallback {
    /**
     * Limit used when the caller passes no count, and the fallback when the "count" extra is
     * absent.
     */
    private static final int DEFAULT_SELECT_LIMIT_COUNT = 20;
    private TabLayout mTabLayout;
    private TextView mCancel;
    private TextView mConfirm;
    private View mWolfRightFoot;
    private StrokeTextView mSelectTitle;
    private StrokeTextView mSelectNumber;

    private ViewPager mViewPager;
    private List<Fragment> mFragments = new ArrayList<>();
    private FragmentPagerAdapter mFragmentAdapter;
    /**
     * Holds the chosen users; it is created in initData, so isSelected and doSelectFriend assume
     * initData has already run.
     */
    private SelectUsers selectUsers;
    private int maxSelectCount;

    public static void launchForResult(Context context, int requestCode) {
        launchForResult(context, DEFAULT_SELECT_LIMIT_COUNT, requestCode);
    }

    /**
     * The "count" extra is read back in initData. Only a BaseActivity context gets
     * startActivityForResult and the roll-up animation; any other context starts the screen with
     * startActivity, which delivers no result for requestCode.
     */
    public static void launchForResult(Context context, int maxSelectCount, int requestCode) {
        Intent intent = new Intent(context, SelectFriendActivity.class);
        intent.putExtra("count", maxSelectCount);
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).startActivityForResult(intent, requestCode);
            ((BaseActivity) context).overridePendingTransition(R.anim.roll_up, R.anim.still_when_up);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_friend;
    }

    @Override
    protected void initView() {
        mSelectTitle = (StrokeTextView) findViewById(R.id.tv_title);
        mSelectNumber = (StrokeTextView) findViewById(R.id.tv_select_number);
        mCancel = (TextView) findViewById(R.id.cancel_btn);
        mConfirm = (TextView) findViewById(R.id.confirm_btn);
        mWolfRightFoot = findViewById(R.id.iv_wolf_foot);
        mCancel.setOnClickListener(mListener);
        // The confirm button's selected state is inverted: it is true while nothing is chosen and
        // false once a user is picked. doSelectFriend keeps it that way and doConfirmSelect checks
        // it.
        mConfirm.setSelected(true);
        mConfirm.setOnClickListener(mListener);
        mSelectTitle.setTypeface(FontCache.getMFTongXinFont());
        mSelectNumber.setTypeface(FontCache.getMFTongXinFont());

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
    }

    @Override
    protected void initData() {
        maxSelectCount = getIntent().getIntExtra("count", DEFAULT_SELECT_LIMIT_COUNT);
        selectUsers = new SelectUsers();
        selectUsers.users = new ArrayList<>();

        // This order fixes the page indexes: 0 is the FriendSelectFragment page and 1 the
        // FollowedSelectFragment page, matching the two tabs added next.
        mFragments.add(new FriendSelectFragment());
        mFragments.add(new FollowedSelectFragment());

        // Each tab is a fixed 114 dp wide, converted to pixels.
        mTabLayout.addFixSizeTab("好友", ScreenUtils.dp2Px(114));
        mTabLayout.addFixSizeTab("粉丝", ScreenUtils.dp2Px(114));
        mTabLayout.setListener(new TabLayout.ItemSelectListener() {
            @Override
            public void onItemSelect(View view, int index) {
                // Ignores any tab index without a matching page, so only indexes 0 and 1 move the
                // pager.
                if (index < mFragments.size()) {
                    mViewPager.setCurrentItem(index);
                }
            }
        });

        // Every entry must be a BaseFriendFragment because of the cast. Each tap passes
        // needRemoveExists as true, so tapping a chosen user again deselects it.
        for (Fragment fragment : mFragments) {
            ((BaseFriendFragment) fragment).setFriendSelectListener(new FriendSelectListener() {
                @Override
                public void onFriendSelect(WUser user) {
                    doSelectFriend(user, true);
                }
            });
        }
        // Returns the pre-built fragment instances instead of creating a new one per position.
        mFragmentAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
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
                // Keeps the tab strip in step when the user swipes, mirroring the tab listener
                // above.
                mTabLayout.setSelect(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mTabLayout.setSelect(0);
        mViewPager.setCurrentItem(0);
    }

    @Override
    public boolean isSelected(WUser user) {
        // Membership uses List.contains, so it follows WUser.equals.
        if (!selectUsers.users.isEmpty()) {
            return selectUsers.users.contains(user);
        }
        return false;
    }

    @Override
    public void doSelectFriend(WUser user, boolean needRemoveExists) {
        // Adding is refused at the limit. With maxSelectCount 20 and 20 users chosen, a new user
        // triggers the toast and an early return, leaving the list and UI unchanged. A user
        // already in the list is removed only when needRemoveExists is true; otherwise the list
        // stays as it is and only the UI is refreshed.
        if (!selectUsers.users.contains(user)) {
            if (selectUsers.users.size() >= maxSelectCount) {
                ToastUtils.show("每次最多选择 " + maxSelectCount + " 位用户");
                return;
            }
            selectUsers.users.add(user);
        } else if (needRemoveExists) {
            selectUsers.users.remove(user);
        }
        // An empty list restores the inactive confirm state, hides the count and shows the
        // wolf-foot view. Otherwise the count label shows the list size.
        if (selectUsers.users.isEmpty()) {
            mConfirm.setSelected(true);
            mSelectNumber.setVisibility(View.GONE);
            mWolfRightFoot.setVisibility(View.VISIBLE);
        } else {
            mConfirm.setSelected(false);
            mWolfRightFoot.setVisibility(View.GONE);
            mSelectNumber.setVisibility(View.VISIBLE);
            mSelectNumber.setText("已选:" + selectUsers.users.size());
        }
    }

    private void doConfirmSelect() {
        // After any doSelectFriend call both checks agree, since the selected state is set from
        // list emptiness. An empty selection shows a toast and the screen stays open.
        if (!selectUsers.users.isEmpty() && !mConfirm.isSelected()) {
            Intent intent = new Intent();
            // The "users" extra carries the whole SelectUsers object to the caller's
            // onActivityResult.
            intent.putExtra("users", selectUsers);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            ToastUtils.show("请先选中好友，再点击邀请");
        }
    }

    private void doCancelSelect() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * One click handler serves both buttons, dispatching by view id and ignoring any other id.
     */
    private View.OnClickListener mListener = new SoundClickListener() {
        @Override
        public void onClicked(View v) {
            switch (v.getId()) {
                case R.id.cancel_btn:
                    doCancelSelect();
                    break;
                case R.id.confirm_btn:
                    doConfirmSelect();
                    break;
                default:
                    break;
            }
        }
    };
}
