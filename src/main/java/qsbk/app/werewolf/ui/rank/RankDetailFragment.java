/*
 * Shows one leaderboard, chosen by a rank type and a time range from the arguments bundle, as a
 * podium of the first three entries above a paged list of the rest. Pull-down reloads page 1 and
 * pull-up asks for the next page of PAGE_COUNT. Both go through one shared ApiObserver whose
 * callbacks set a busy flag, split the response into the three top slots and the list, and redraw
 * the podium when the request ends. The caller's own entry from each response goes to an optional
 * listener. Each success restarts a RefreshTimer, which limits automatic reloads on resume or late
 * init to stale or never-loaded data.
 */
package qsbk.app.werewolf.ui.rank;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.RefreshTimer;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.RankDetailAdapter;
import qsbk.app.werewolf.dialog.UserInfoDialog;
import qsbk.app.werewolf.model.CompeteRankResponse;
import qsbk.app.werewolf.model.RankInfo;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.ImageLoader;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.EmptyView;
import qsbk.app.werewolf.widget.SoundClickListener;

/**
 * 排行榜详情界面
 */
public class RankDetailFragment extends LazyFragment {

    /**
     * Overwritten in onCreate from the arguments; it picks the label icons, the adapter's type and
     * the request's rank parameter.
     */
    private int                               mRankType  = RANK_TYPE_COMPETE;
    /**
     * Compared with RankTabFragment's range constants in getRangeTypeParam; any other value is
     * sent as last_week.
     */
    private int                               mRangeType;
    public static final  int                  RANK_TYPE_COMPETE = 0;
    public static final  int                  RANK_TYPE_POPULAR = 1;
    public static final  int                  RANK_TYPE_RICH    = 2;
    public static final  int                  RANK_TYPE_LEVEL   = 3;
    /**
     * 5 * 60 * 1000 = 300000, five minutes counted in milliseconds; older data is reloaded on
     * resume or late init.
     */
    private static final int                  REFRESH_LIMIT     = 5 * 60 * 1000;
    /**
     * Page size sent with every request; page 1 therefore fills the podium plus up to 47 list
     * rows.
     */
    private static final int                  PAGE_COUNT        = 50;
    /**
     * Null until the first successful response, which makes the first resume or late init always
     * fetch.
     */
    private              RefreshTimer         mRefreshTime;
    private              SimpleDraweeView     mFirstAvatar;
    private              SimpleDraweeView     mSecondAvatar;
    private              SimpleDraweeView     mThirdAvatar;
    private              TextView             mTvFirstName;
    private              TextView             mTvSecondName;
    private              TextView             mTvThirdName;
    private              ImageView            mIvFirstLabel;
    private              ImageView            mIvSecondLabel;
    private              ImageView            mIvThirdLabel;
    private              TextView             mTvFirstCount;
    private              TextView             mTvSecondCount;
    private              TextView             mTvThirdCount;
    private              RecyclerView         mRecyclerView;
    private              SwipeRefreshLayoutBoth mRefreshLayout;
    private              RankDetailAdapter    mRankAdapter;
    private              View                 mRankLayout;
    private              EmptyView            mEmptyView;
    private              ImageView            mIvFirstMark;
    private              OnMyRankLoadedListener     mListener;
    /**
     * Next page to request: reset to 1 by refresh and advanced only after a response that had
     * entries, so an empty or failed load-more asks for the same page again.
     */
    private int page = 1;
    /**
     * Passed to the adapter in initData and only cleared or appended afterwards, never reassigned;
     * it holds page 1 entries from the fourth on plus every later page.
     */
    List<RankInfo> mRankInfoList = new ArrayList<>();
    /**
     * Podium slots, replaced only by a non-empty page-1 response; a null slot shows the default
     * avatar and empty texts.
     */
    RankInfo       mTopOneRankInfo   = null;
    RankInfo       mTopTwoRankInfo   = null;
    RankInfo       mTopThreeRankInfo = null;
    /**
     * Replaced on every success, so a response without self_rank leaves it null.
     */
    protected RankInfo myRankInfo;

    public void setOnMyRankLoadedListener(OnMyRankLoadedListener listener) {
        this.mListener = listener;
    }

    /**
     * The two keys written here are read back in onCreate; building the fragment another way
     * leaves them unset.
     */
    public static RankDetailFragment newInstance(int type, int rangeType) {
        Bundle args = new Bundle();
        args.putInt("rank_type", type);
        args.putInt("range_type", rangeType);
        RankDetailFragment fragment = new RankDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt returns 0 for a missing key, which is RANK_TYPE_COMPETE.
        mRankType = getArguments().getInt("rank_type");
        mRangeType = getArguments().getInt("range_type");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_rank_detail;
    }

    @Override
    protected void initView() {
        mFirstAvatar = (SimpleDraweeView) findViewById(R.id.first_avatar);
        mSecondAvatar = (SimpleDraweeView) findViewById(R.id.second_avatar);
        mThirdAvatar = (SimpleDraweeView) findViewById(R.id.third_avatar);
        mTvFirstName = (TextView) findViewById(R.id.tv_first_name);
        mTvSecondName = (TextView) findViewById(R.id.tv_second_name);
        mTvThirdName = (TextView) findViewById(R.id.tv_third_name);
        mIvFirstLabel = (ImageView) findViewById(R.id.iv_first_label);
        mIvSecondLabel = (ImageView) findViewById(R.id.iv_second_label);
        mIvThirdLabel = (ImageView) findViewById(R.id.iv_third_label);
        mTvFirstCount = (TextView) findViewById(R.id.tv_first_count);
        mTvSecondCount = (TextView) findViewById(R.id.tv_second_count);
        mTvThirdCount = (TextView) findViewById(R.id.tv_third_count);
        mIvFirstMark = (ImageView) findViewById(R.id.iv_first_mark);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRefreshLayout = (SwipeRefreshLayoutBoth) findViewById(R.id.refresh_layout);
        mRankLayout = findViewById(R.id.ll_rank_layout);
        mEmptyView = (EmptyView) findViewById(R.id.empty_view);
    }

    @Override
    protected void initData() {
        // The adapter gets the same list object that onSuccess later clears and appends to before
        // notifyDataSetChanged.
        mRankAdapter = new RankDetailAdapter(getContext(), mRankInfoList, mRankType);
        mRankAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Guards against a click position outside the current list, such as one reported
                // while the list is being replaced.
                if (position >= 0 && position < mRankInfoList.size()) {
                    RankInfo rankInfo = mRankInfoList.get(position);
                    UserInfoDialog infoDialog = new UserInfoDialog(RankDetailFragment.this, rankInfo);
                    infoDialog.show();
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(mRankAdapter);

        //设置不同类型默认排行标志
        switch (mRankType) {
            // Only the popular and rich types show the first-place mark; a type outside these four
            // cases matches no branch and leaves the layout's default images.
            case RANK_TYPE_COMPETE:
                mIvFirstMark.setVisibility(View.GONE);
                mIvFirstLabel.setImageResource(R.drawable.ic_cup);
                mIvSecondLabel.setImageResource(R.drawable.ic_cup);
                mIvThirdLabel.setImageResource(R.drawable.ic_cup);
                break;
            case RANK_TYPE_POPULAR:
                mIvFirstMark.setVisibility(View.VISIBLE);
                mIvFirstMark.setImageResource(R.drawable.bg_most_popular);
                mIvFirstLabel.setImageResource(R.drawable.ic_rank_label_rose);
                mIvSecondLabel.setImageResource(R.drawable.ic_rank_label_rose);
                mIvThirdLabel.setImageResource(R.drawable.ic_rank_label_rose);
                break;
            case RANK_TYPE_RICH:
                mIvFirstMark.setVisibility(View.VISIBLE);
                mIvFirstMark.setImageResource(R.drawable.bg_most_rich);
                mIvFirstLabel.setImageResource(R.drawable.ic_diamond);
                mIvSecondLabel.setImageResource(R.drawable.ic_diamond);
                mIvThirdLabel.setImageResource(R.drawable.ic_diamond);
                break;
            case RANK_TYPE_LEVEL:
                mIvFirstMark.setVisibility(View.GONE);
                mIvFirstLabel.setImageResource(R.drawable.ic_rank_label_level);
                mIvSecondLabel.setImageResource(R.drawable.ic_rank_label_level);
                mIvThirdLabel.setImageResource(R.drawable.ic_rank_label_level);
                break;
        }
        // Top-edge pulls restart from page 1, bottom-edge pulls append the next page; both are
        // ignored while a request is in flight.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    refresh();
                } else if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                    loadMore();
                }
            }
        });

        // Each podium avatar opens the profile dialog only when its slot holds an entry.
        mFirstAvatar.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (mTopOneRankInfo != null) {
                    UserInfoDialog infoDialog = new UserInfoDialog(RankDetailFragment.this, mTopOneRankInfo);
                    infoDialog.show();
                }
            }
        });
        mSecondAvatar.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (mTopTwoRankInfo != null) {
                    UserInfoDialog infoDialog = new UserInfoDialog(RankDetailFragment.this, mTopTwoRankInfo);
                    infoDialog.show();
                }
            }
        });
        mThirdAvatar.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (mTopThreeRankInfo != null) {
                    UserInfoDialog infoDialog = new UserInfoDialog(RankDetailFragment.this, mTopThreeRankInfo);
                    infoDialog.show();
                }
            }
        });
    }

    /**
     * Resets page before fetching; skipped while busy so an in-flight load-more is not mixed with
     * a restart.
     */
    private void refresh() {
        if (!isRefreshing) {
            page = 1;
            fetchData();
        }
    }

    /**
     * Uses the current page, which onSuccess has already moved past the last page loaded.
     */
    private void loadMore() {
        if (!isRefreshing) {
            fetchData();
        }
    }

    private void fetchData() {
        // Builds the request from page, PAGE_COUNT and the two string parameters and subscribes
        // the single shared baseSubscriber, so every fetch reports to the same callbacks.
        wrapRequest(ApiManager.getInstance().getGameLoader().getRankTop(page, PAGE_COUNT, getRankTypeParam(), getRangeTypeParam()))
                .subscribe(baseSubscriber);
    }

    /**
     * Set in onPreExecute and cleared in onFinished; refresh and loadMore check it to avoid
     * overlapping requests.
     */
    private boolean isRefreshing = false;

    /**
     * One instance serves all requests, so its callbacks read the current page and write the
     * shared list and slots.
     */
    private ApiObserver baseSubscriber = new ApiObserver() {
        @Override
        protected void onPreExecute() {
            isRefreshing = true;
            mRefreshLayout.setRefreshing(true);
        }

        @Override
        protected void onSuccess(JSONObject jsonResult) {
            CompeteRankResponse rankResponse = JsonUtils.fromJson(jsonResult.toString(), new TypeToken<CompeteRankResponse>() {
            });
            List<RankInfo> rankList = rankResponse.rank;
            myRankInfo = rankResponse.self_rank;

            if (rankList != null && rankList.size() > 0) {
                // Page 1 replaces everything: with 50 entries, indexes 0 to 2 fill the podium and
                // 3 to 49 become the list; with 2 entries the third slot becomes null and the list
                // ends empty.
                if (page == 1) {
                    mEmptyView.setVisibility(View.GONE);
                    mRankLayout.setVisibility(View.VISIBLE);
                    mRankInfoList.clear();
                    mTopOneRankInfo = rankList.size() > 0 ? rankList.get(0) : null;
                    mTopTwoRankInfo = rankList.size() > 1 ? rankList.get(1) : null;
                    mTopThreeRankInfo = rankList.size() > 2 ? rankList.get(2) : null;
                    if (rankList.size() > 3) {
                        // subList view is copied into the list by addAll, so later changes to
                        // rankList do not reach the adapter.
                        mRankInfoList.addAll(rankList.subList(3, rankList.size()));
                    }
                } else {
                    mRankInfoList.addAll(rankList);
                }
                // Advanced only here, so the next loadMore requests the page after this one.
                page++;
            } else {
                // An empty later page only shows a toast and keeps the loaded rows; an empty first
                // page shows the "暂无排名" placeholder and hides the podium and list.
                if (page > 1) {
                    ToastUtils.show("没有更多数据了");
                } else {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mEmptyView.showPlaceHolder();
                    mEmptyView.setContent("暂无排名", null, null);
                    mRankLayout.setVisibility(View.GONE);
                }
            }

            if (mRankInfoList != null) {
                mRankAdapter.notifyDataSetChanged();
            }
            // The listener hears only responses that carry the caller's own entry.
            if (myRankInfo != null && mListener != null) {
                mListener.loadMyRank(myRankInfo);
            }

            // Restarted on every success, including empty results, so the staleness check in
            // onResume and lateInitData counts from the last answer.
            mRefreshTime = new RefreshTimer();
        }

        // Any failure, even on a later page, hides the rank layout and shows the placeholder; page
        // stays unchanged so the next attempt repeats the same request.
        @Override
        public void onError(Throwable e) {
            super.onError(e);
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.showPlaceHolder();
            mEmptyView.setContent("暂无排名", null, null);
            mRankLayout.setVisibility(View.GONE);
        }

        // Redraws the podium from whatever the slots hold, then clears the busy flag and the
        // spinner.
        @Override
        protected void onFinished() {
            showTopThree();
            isRefreshing = false;
            mRefreshLayout.setRefreshing(false);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on return only when the inherited isPrepared and isVisible flags are both set
        // and data is missing or older than REFRESH_LIMIT.
        if ((mRefreshTime == null || mRefreshTime.getDelta() > REFRESH_LIMIT) && isPrepared && isVisible) {
            refresh();
        }
    }

    /**
     * Same staleness check as onResume but without the visibility flags.
     */
    @Override
    protected void lateInitData() {
        if (mRefreshTime == null || mRefreshTime.getDelta() > REFRESH_LIMIT) {
            refresh();
        }
    }

    /**
     * Avatars always load, with a null url falling back to the default image. Name and count are
     * written for filled slots and cleared for empty ones.
     */
    private void showTopThree() {
        //top 1
        ImageLoader.getInstance().loadAvatar(mFirstAvatar,
                mTopOneRankInfo != null ? mTopOneRankInfo.avatar : null,
                null,
                AppHelper.getDrawable(R.drawable.ic_avatar_default));
        ImageLoader.getInstance().loadAvatar(mSecondAvatar,
                mTopTwoRankInfo != null ? mTopTwoRankInfo.avatar : null,
                null,
                AppHelper.getDrawable(R.drawable.ic_avatar_default));
        ImageLoader.getInstance().loadAvatar(mThirdAvatar,
                mTopThreeRankInfo != null ? mTopThreeRankInfo.avatar : null,
                null,
                AppHelper.getDrawable(R.drawable.ic_avatar_default));
        // value is shown as its decimal string, whatever the rank type measures.
        if (mTopOneRankInfo != null) {
            mTvFirstName.setText(mTopOneRankInfo.name);
            mTvFirstCount.setText(String.valueOf(mTopOneRankInfo.value));
        } else {
            mTvFirstName.setText("");
            mTvFirstCount.setText("");
        }
        if (mTopTwoRankInfo != null) {
            //top 2
            mTvSecondName.setText(mTopTwoRankInfo.name);
            mTvSecondCount.setText(String.valueOf(mTopTwoRankInfo.value));
        } else {
            mTvSecondName.setText("");
            mTvSecondCount.setText("");
        }
        if (mTopThreeRankInfo != null) {
            //top 3
            mTvThirdName.setText(mTopThreeRankInfo.name);
            mTvThirdCount.setText(String.valueOf(mTopThreeRankInfo.value));
        } else {
            mTvThirdName.setText("");
            mTvThirdCount.setText("");
        }
    }

    /**
     * Maps the rank type to the server's name, e.g. RANK_TYPE_RICH (2) gives "most_rich_rank"; an
     * unknown type falls back to "cup_rank", the same as compete.
     */
    private String getRankTypeParam() {
        return mRankType == RANK_TYPE_COMPETE ? "cup_rank" :
                (mRankType == RANK_TYPE_POPULAR ? "most_popular_rank" :
                        (mRankType == RANK_TYPE_RICH ? "most_rich_rank" :
                                (mRankType == RANK_TYPE_LEVEL ? "level_rank" : "cup_rank")
                        )
                );
    }

    /**
     * Maps the range type to "last_week", "this_week" or "total"; any other value falls back to
     * "last_week".
     */
    private String getRangeTypeParam() {
        return mRangeType == RankTabFragment.RANGE_TYPE_LAST_WEEK ? "last_week" :
                (mRangeType == RankTabFragment.RANGE_TYPE_THIS_WEEK ? "this_week" :
                        (mRangeType == RankTabFragment.RANGE_TYPE_TOTAL ? "total" : "last_week"));
    }

    /**
     * Receives the caller's own entry after each successful response that carries one.
     */
    public interface OnMyRankLoadedListener {

        void loadMyRank(RankInfo myRankInfo);
    }
}
