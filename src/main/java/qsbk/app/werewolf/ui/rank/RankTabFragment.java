/*
 * Shows one rank range (last week, this week or total, read from the arguments) as three pager
 * pages of RankDetailFragment, plus a bar with the signed-in user's own rank on whichever page is
 * current. lateInitData builds the pages, reusing any the pager restored, and gives each page a
 * loaded callback so that only the visible page updates the bar. Page changes from swiping or tab
 * taps go through refreshMyRankData, which reads the matching page's myRankInfo. The third page is
 * the level board for the total range and the rich board otherwise, and the other
 * position-to-board mappings follow the same choice.
 */
package qsbk.app.werewolf.ui.rank;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.rank.RankHelperDialog;
import qsbk.app.werewolf.rank.RankRewardDialog;
import qsbk.app.werewolf.model.RankInfo;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.ImageLoader;
import qsbk.app.werewolf.widget.TabLayout;

public class RankTabFragment extends LazyTabFragment {
    /**
     * Range values passed to newInstance; only RANGE_TYPE_TOTAL is tested here, and any other
     * value gets the rich board and the reward button.
     */
    public static final int RANGE_TYPE_LAST_WEEK = 0;//上周榜单
    public static final int RANGE_TYPE_THIS_WEEK = 1;//周榜单
    public static final int RANGE_TYPE_TOTAL = 2;//总榜单

    /**
     * Last selected page position. It starts at 0, both the pager listener and the tab listener
     * keep it in sync, and lateInitData selects it first.
     */
    private int mCurrentItem = 0;
    private View mIvRankReward;
    private View mIvRankHelper;
    private View mSelfRankLayout;
    private TextView mTvRank;
    private SimpleDraweeView mAvatar;
    private TextView mTvValue;
    private ImageView mIvMyType;

    /**
     * All four boards are created and given listeners, but only three reach the pager: level for
     * the total range, rich otherwise. The unused one stays out of mFragments.
     */
    private RankDetailFragment mCompeteFragment;
    private RankDetailFragment mPopularFragment;
    private RankDetailFragment mRichFragment;
    private RankDetailFragment mLevelFragment;
    private int mRangeType;

    /**
     * The range travels in the arguments bundle under "range_type" so that onCreate can read it
     * back; an instance made without this factory has no arguments to read.
     */
    public static RankTabFragment newInstance(int rangeType) {
        Bundle bundle = new Bundle();
        bundle.putInt("range_type",rangeType);

        RankTabFragment fragment = new RankTabFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRangeType = getArguments().getInt("range_type");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_rank_tab;
    }

    @Override
    protected void initView() {
        super.initView();

        mIvRankReward = findViewById(R.id.iv_rank_reward);
        mIvRankHelper = findViewById(R.id.iv_rank_helper);
        mSelfRankLayout = findViewById(R.id.self_rank_layout);
        mTvRank = (TextView) findViewById(R.id.tv_my_rank);
        mAvatar = (SimpleDraweeView)findViewById(R.id.avatar);
        mTvValue = (TextView)findViewById(R.id.tv_my_value);
        mIvMyType = (ImageView)findViewById(R.id.iv_my_type);
    }

    /**
     * Data setup happens in lateInitData, which calls the base initData itself once the pages
     * exist.
     */
    @Override
    protected void initData() {
        //nothing to do
    }

    /**
     * Re-reads the rank cached by the page the pager shows now. lateInitData must have run first,
     * since the page fields are null before it.
     */
    public void refreshCurrent() {
        refreshMyRankData(mViewPager.getCurrentItem());
    }

    /**
     * Maps a pager position to its board and shows the bar only when that board already holds a
     * myRankInfo, hiding it otherwise. For example, position 2 with mRangeType 2 (total) reads the
     * level board, while position 2 with range 0 or 1 reads the rich board. Positions outside 0 to
     * 2 leave the bar as it is.
     */
    private void refreshMyRankData(int currentItem) {
        if(currentItem == 0){
            if(mCompeteFragment.myRankInfo != null){
                mSelfRankLayout.setVisibility(View.VISIBLE);

                refreshMyRank(RankDetailFragment.RANK_TYPE_COMPETE, mCompeteFragment.myRankInfo);
            }else{
                mSelfRankLayout.setVisibility(View.GONE);
            }
        }else if(currentItem == 1){
            if(mPopularFragment.myRankInfo != null){
                mSelfRankLayout.setVisibility(View.VISIBLE);

                refreshMyRank(RankDetailFragment.RANK_TYPE_POPULAR, mPopularFragment.myRankInfo);
            }else{
                mSelfRankLayout.setVisibility(View.GONE);
            }
        }else if (currentItem == 2) {
            if(mRangeType == RANGE_TYPE_TOTAL){
                if(mLevelFragment.myRankInfo != null){
                    mSelfRankLayout.setVisibility(View.VISIBLE);

                    refreshMyRank(RankDetailFragment.RANK_TYPE_LEVEL, mLevelFragment.myRankInfo);
                }else{
                    mSelfRankLayout.setVisibility(View.GONE);
                }
            }else{
                if(mRichFragment.myRankInfo != null){
                    mSelfRankLayout.setVisibility(View.VISIBLE);

                    refreshMyRank(RankDetailFragment.RANK_TYPE_RICH, mRichFragment.myRankInfo);
                }else{
                    mSelfRankLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fills the bar for one board and forces it visible even with a null myRankInfo. In that case
     * only the type icon and a signed-in user's avatar change, while the rank and value keep their
     * old text.
     */
    public void refreshMyRank(int type, RankInfo myRankInfo) {
        if(mSelfRankLayout.getVisibility() != View.VISIBLE){
            mSelfRankLayout.setVisibility(View.VISIBLE);
        }

        WUser user = AccountManager.getInstance().getUser();
        // The signed-in account's avatar wins over the one in the rank record; the record's avatar
        // is used only when there is no user or the user's avatar is empty.
        if(user != null && !TextUtils.isEmpty(user.avatar)) {
            ImageLoader.getInstance().loadAvatar(mAvatar, user.avatar,
                    ImageLoader.getInstance().getFriendOverlayDrawable());
        }else if(myRankInfo != null){
            ImageLoader.getInstance().loadAvatar(mAvatar, myRankInfo.avatar,
                    ImageLoader.getInstance().getFriendOverlayDrawable());
        }

        if(type == RankDetailFragment.RANK_TYPE_COMPETE) {
            mIvMyType.setImageResource(R.drawable.ic_cup);
        } else if(type == RankDetailFragment.RANK_TYPE_POPULAR) {
            mIvMyType.setImageResource(R.drawable.ic_rank_label_rose);
        } else if(type == RankDetailFragment.RANK_TYPE_RICH) {
            mIvMyType.setImageResource(R.drawable.ic_diamond);
        } else if(type == RankDetailFragment.RANK_TYPE_LEVEL) {
            mIvMyType.setImageResource(R.drawable.ic_rank_label_level);
        }

        if(myRankInfo != null) {
            // A rank of 0 means the user is not on this board, so the not-ranked label is shown
            // instead of the number 0.
            if(myRankInfo.rank == 0) {
                mTvRank.setText("未上榜");
            } else {
                mTvRank.setText(String.valueOf(myRankInfo.rank));
            }
            mTvValue.setText(String.valueOf(myRankInfo.value));
        }
    }

    /**
     * A recreated screen gets back its pages under the pager's tags, and the pager shows those, not
     * new instances; so the restored page is the one to hold and listen to.
     */
    private RankDetailFragment restoredOr(int position, RankDetailFragment fresh) {
        // The tag follows the format FragmentPagerAdapter gives its pages, built from the pager id
        // and position. A position of -1 matches no page, which makes the fresh instance the
        // result.
        Fragment page = getChildFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + position);
        return page instanceof RankDetailFragment ? (RankDetailFragment) page : fresh;
    }

    @Override
    protected void lateInitData() {
        mFragments.clear();

        mCompeteFragment = restoredOr(0, RankDetailFragment.newInstance(RankDetailFragment.RANK_TYPE_COMPETE, mRangeType));
        mCompeteFragment.setOnMyRankLoadedListener(new RankDetailFragment.OnMyRankLoadedListener() {
            @Override
            public void loadMyRank(RankInfo myRankInfo) {
                // Every page loads while kept offscreen, so each listener updates the bar only
                // when its own page is showing; otherwise the bar waits for refreshMyRankData on
                // the next selection.
                if(mViewPager.getCurrentItem() == 0) {
                    refreshMyRank(RankDetailFragment.RANK_TYPE_COMPETE, myRankInfo);
                }
            }
        });
        mPopularFragment = restoredOr(1, RankDetailFragment.newInstance(RankDetailFragment.RANK_TYPE_POPULAR, mRangeType));
        mPopularFragment.setOnMyRankLoadedListener(new RankDetailFragment.OnMyRankLoadedListener() {
            @Override
            public void loadMyRank(RankInfo myRankInfo) {
                if(mViewPager.getCurrentItem() == 1) {
                    refreshMyRank(RankDetailFragment.RANK_TYPE_POPULAR, myRankInfo);
                }
            }
        });
        // The level board is looked up at position 2 only for the total range; for other ranges,
        // -1 forces a new instance that never enters the pager.
        mLevelFragment = restoredOr(mRangeType == RANGE_TYPE_TOTAL ? 2 : -1, RankDetailFragment.newInstance(RankDetailFragment.RANK_TYPE_LEVEL, mRangeType));
        mLevelFragment.setOnMyRankLoadedListener(new RankDetailFragment.OnMyRankLoadedListener() {
            @Override
            public void loadMyRank(RankInfo myRankInfo) {
                // Both the range and the position are checked because position 2 belongs to the
                // rich board outside the total range.
                if(mRangeType == RANGE_TYPE_TOTAL && mViewPager.getCurrentItem() == 2) {
                    refreshMyRank(RankDetailFragment.RANK_TYPE_LEVEL, myRankInfo);
                }
            }
        });
        mRichFragment = restoredOr(mRangeType == RANGE_TYPE_TOTAL ? -1 : 2, RankDetailFragment.newInstance(RankDetailFragment.RANK_TYPE_RICH, mRangeType));
        mRichFragment.setOnMyRankLoadedListener(new RankDetailFragment.OnMyRankLoadedListener() {
            @Override
            public void loadMyRank(RankInfo myRankInfo) {
                if(mRangeType != RANGE_TYPE_TOTAL && mViewPager.getCurrentItem() == 2) {
                    refreshMyRank(RankDetailFragment.RANK_TYPE_RICH, myRankInfo);
                }
            }
        });

        // Insertion order fixes pager positions 0, 1 and 2, which refreshMyRankData, the listeners
        // and restoredOr all assume. The tab titles are added in the same order.
        mFragments.add(mCompeteFragment);
        mFragments.add(mPopularFragment);
        mTabLayout.addTab("排位榜");
        mTabLayout.addTab("人气榜");

        if(mRangeType == RANGE_TYPE_TOTAL){
            mFragments.add(mLevelFragment);
            mTabLayout.addTab("等级榜");
            mIvRankReward.setVisibility(View.GONE);
        }else{
            mFragments.add(mRichFragment);
            mTabLayout.addTab("土豪榜");
            mIvRankReward.setVisibility(View.VISIBLE);
        }

        // The base initData runs only here, after mFragments and the tabs are filled, which is why
        // initData above stays empty.
        super.initData();
        setSelectTabPosition(mCurrentItem);
        refreshMyRankData(mCurrentItem);

        //页面切换监听
        mViewPager.setOffscreenPageLimit(mFragments.size());
        // With the offscreen limit set to the page count, every board stays alive. On each
        // selection the bar switches to that board's cached rank, and then mCurrentItem is
        // updated.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                refreshMyRankData(position);

                mCurrentItem = position;
            }
        });

        mIvRankReward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RankRewardDialog dialog = null;
                int position = mViewPager.getCurrentItem();
                // The pager position is passed straight through as the dialog's argument, and
                // positions outside 0 to 2 show nothing. The button is visible only outside the
                // total range.
                if(position == 0){
                    dialog = new RankRewardDialog(getContext(), 0);
                }else if(position == 1){
                    dialog = new RankRewardDialog(getContext(), 1);
                }else if(position == 2 ){
                    dialog = new RankRewardDialog(getContext(), 2);
                }

                if(dialog != null){
                    dialog.show();
                }
            }
        });

        mIvRankHelper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RankHelperDialog helperDialog = new RankHelperDialog(getActivity());
                helperDialog.show();
            }
        });

        mTabLayout.setListener(new TabLayout.ItemSelectListener() {
            @Override
            public void onItemSelect(View itemView, int position) {
                // Taps on a tab index past the last page are ignored, so the pager and
                // mCurrentItem never get a position without a page.
                if(position < mFragments.size()){
                    mViewPager.setCurrentItem(position);
                    mCurrentItem = position;
                }
            }
        });
    }
}
