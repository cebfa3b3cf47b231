/*
 * Shows a ranked player list with week, month and season tabs in two scopes: the current period,
 * in a header-wrapped list under a collapsible panel of the previous period's top three, or the
 * previous period as a plain list. Tab selection and the last-period button go through loadData,
 * which fills the shared users and simpleUsers lists from the per-tag first-page cache in userMap
 * and calls refresh when nothing is cached. fetchData picks one of six paged requests from tag,
 * and the single baseSubscriber writes results back into userMap, users and simpleUsers.
 */
package qsbk.app.werewolf.rank;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.RankMultiTypeAdapter;
import qsbk.app.werewolf.adapter.SimpleRankAdapter;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.dialog.UserInfoDialog;
import qsbk.app.werewolf.model.CompeteRankResponse;
import qsbk.app.werewolf.model.RankInfo;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ImageLoader;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.EmptyView;
import qsbk.app.werewolf.widget.SoundClickListener;
import qsbk.app.werewolf.widget.TabLayout;
import qsbk.app.werewolf.dialog.base.BaseDialog;

public class CompeteRankDialog extends BaseDialog {

    private SwipeRefreshLayoutBoth mSwipeRefreshLayout;

    private TabLayout mTabLayout;
    private FrameLayout mLastRankLayout;
    private TextView mLastRankTitle;
    private RecyclerView mRankSimpleUserRv;
    private RecyclerView mRankUserRv;
    private EmptyView mEmptyTips1;
    private EmptyView mEmptyTips2;
    private TextView mLastWeekRankBtn;

    /**
     * At most three previous-period entries, shown in mRankSimpleUserRv inside the collapsible
     * panel.
     */
    private List<RankInfo> simpleUsers;
    /**
     * Backing list of the main list, used by both rankUserAdapter and, in the THIS scope, the
     * header wrapper around it.
     */
    private List<RankInfo> users;
    private SelectableAdapter rankSimpleUserAdapter;
    private RankMultiTypeAdapter rankUserAdapter;
    private View mHeaderView;
    private LinearLayoutManager mLinearLayoutManager;
    private com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper headerAndFooterWrapper;


    private static final int PAGE_COUNT = 20;

    private static final String TAG_THIS_WEEK = "this_week";
    private static final String TAG_LAST_WEEK = "last_week";
    private static final String TAG_LAST_MONTH = "last_month";
    private static final String TAG_THIS_MONTH = "this_month";
    private static final String TAG_LAST_SEASON = "last_season";
    private static final String TAG_THIS_SEASON = "this_season";

    private static final int TAB_WEEK_POS = 0;
    private static final int TAB_MONTH_POS = 1;
    private static final int TAB_SEASON_POS = 2;

    /**
     * Next page to request: refresh sets it to 1, and onSuccess increments it after each non-empty
     * page.
     */
    private int page;
    /**
     * Selects the request in fetchData and the userMap entry in onSuccess; it stays null until
     * setDataSource runs.
     */
    private String tag;
    /**
     * Vertical scroll added up since the last reset, which drives the panel's height in the THIS
     * scope.
     */
    private int totalDy;

    /**
     * THIS shows the current period with the header and panel; LAST shows the previous period
     * without them.
     */
    private RankScope rankSign = RankScope.THIS;

    /**
     * In dp; converted with AppHelper.dp2Int wherever it is compared with pixel values.
     */
    private static final int LAST_WEEK_LAYOUT_HEIGHT = 110;

    /**
     * Caches only the first page of each tag, so tab switches can redraw without a request;
     * dismiss empties it.
     */
    private Map<String, List<RankInfo>> userMap = new HashMap<>();

    private enum RankScope {
        THIS, LAST
    }


    public CompeteRankDialog(Fragment mFragment) {
        super(mFragment);
        // initData uses mFragment for the context and as the parent of each UserInfoDialog.
        this.mFragment = mFragment;
    }

    public CompeteRankDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_compete_rank;
    }

    @Override
    protected void initView() {
        super.initView();
        setBack(R.drawable.btn_back, new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                onReBackPressed();
            }
        });
        mLastRankLayout = (FrameLayout) findViewById(R.id.last_rank_layout);
        mLastRankTitle = (TextView) findViewById(R.id.last_rank_title);
        mRankSimpleUserRv = (RecyclerView) findViewById(R.id.rank_simple_user_rv);
        mSwipeRefreshLayout = (SwipeRefreshLayoutBoth) findViewById(R.id.refresher);
        mRankUserRv = (RecyclerView) findViewById(R.id.rank_user_rv);
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mTabLayout.setWidth(ScreenUtils.getScreenWidth() - ScreenUtils.dp2Px(34));
        mTabLayout.addTab("周榜", R.layout.tab_fix_item);
        mTabLayout.addTab("月榜", R.layout.tab_fix_item);
        mTabLayout.addTab("季榜", R.layout.tab_fix_item);
        // The week tab starts selected; loadData and getLastRankTitle treat the tab whose
        // isEnabled returns false as the current one.
        mTabLayout.setSelect(TAB_WEEK_POS);
        mLastRankTitle.setTypeface(FontCache.getMFTongXinFont());
        mEmptyTips1 = (EmptyView) findViewById(R.id.empty_tips1);
        mEmptyTips2 = (EmptyView) findViewById(R.id.empty_tips2);
        mEmptyTips1.setContent("（暂无排名）",null,null);
        mEmptyTips2.setContent("（暂无排名）",null,null);
        mLastWeekRankBtn = (TextView) findViewById(R.id.last_week_rank_btn);
        initListener();
    }


    @Override
    protected void initData() {
        simpleUsers = new ArrayList<>();
        users = new ArrayList<>();
        // Every tag gets a list up front, so the userMap.get calls in loadData and onSuccess find
        // one to clear or copy.
        userMap.put(TAG_THIS_WEEK,new ArrayList<RankInfo>());
        userMap.put(TAG_LAST_WEEK,new ArrayList<RankInfo>());
        userMap.put(TAG_LAST_MONTH,new ArrayList<RankInfo>());
        userMap.put(TAG_THIS_MONTH,new ArrayList<RankInfo>());
        userMap.put(TAG_LAST_SEASON,new ArrayList<RankInfo>());
        userMap.put(TAG_THIS_SEASON,new ArrayList<RankInfo>());
        rankSimpleUserAdapter = new SimpleRankAdapter(mFragment.getContext(), simpleUsers);
        rankSimpleUserAdapter.setOnItemClickListener(new com.zhy.adapter.recyclerview.MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                if (position >= 0 && position < simpleUsers.size()) {
                    RankInfo clickInfo = simpleUsers.get(position);
                    new UserInfoDialog(mFragment, clickInfo).show();
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        mRankSimpleUserRv.setLayoutManager(new LinearLayoutManager(mFragment.getContext(), LinearLayoutManager.VERTICAL, false));
        mRankSimpleUserRv.setAdapter(rankSimpleUserAdapter);
        rankSimpleUserAdapter.notifyDataSetChanged();

        rankUserAdapter = new RankMultiTypeAdapter(mFragment.getContext(), users);
        rankUserAdapter.setOnItemClickListener(new com.zhy.adapter.recyclerview.MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // In the THIS scope the header wrapper puts one header row first, so position 1 is
                // users index 0; in LAST the unwrapped adapter needs no shift.
                if (rankSign == RankScope.THIS) {
                    position--;
                }
                if (position >= 0 && position < users.size()) {
                    RankInfo clickInfo = users.get(position);
                    new UserInfoDialog(mFragment, clickInfo).show();
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        mLinearLayoutManager = new LinearLayoutManager(mFragment.getContext(), LinearLayoutManager.VERTICAL, false);
        mRankUserRv.setLayoutManager(mLinearLayoutManager);
        headerAndFooterWrapper = new com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper(rankUserAdapter);
        mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.item_rank_header, null);
        headerAndFooterWrapper.addHeaderView(mHeaderView);
        // The wrapper is the adapter for the THIS scope; the last-period button swaps in
        // rankUserAdapter, and the back handler puts the wrapper back.
        mRankUserRv.setAdapter(headerAndFooterWrapper);
        headerAndFooterWrapper.notifyDataSetChanged();
        mLastRankTitle.setText(getLastRankTitle());
        // Clicks the week tab so the first list loads through the tab listener.
        mTabLayout.performClick(0);
    }

    @Override
    public String getMessage() {
        return "排行榜";
    }

    @Override
    protected boolean showEnterAnim() {
        return true;
    }

    @Override
    protected boolean showDialogContentBg() {
        return false;
    }

    private void initListener() {

        mLastWeekRankBtn.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                mLastRankLayout.setVisibility(View.GONE);
                rankUserAdapter.setShowUpDown(false);
                // The scope must change before loadData, which uses it to choose the last-period
                // tag and page 1.
                rankSign = RankScope.LAST;
                // The plain adapter drops the header row, which matches the unshifted click
                // positions for LAST.
                mRankUserRv.setAdapter(rankUserAdapter);
                loadData();
                // loadData already refreshes when the list is empty; when cached rows were shown,
                // this re-fetches page 1 for them.
                if (!users.isEmpty()) {
                    refresh();
                }
            }
        });

        mTabLayout.setListener(new TabLayout.ItemSelectListener() {
            @Override
            public void onItemSelect(final View view, int pos) {
                // All three cases are the same; loadData reads the newly selected tab, and only
                // the THIS scope returns the list and panel to the top.
                switch (pos) {
                    case TAB_WEEK_POS: {
                        loadData();
                        if (rankSign == RankScope.THIS) {
                            resetState();
                        }
                    }
                    break;
                    case TAB_MONTH_POS: {
                        loadData();
                        if (rankSign == RankScope.THIS) {
                            resetState();
                        }
                    }
                    break;
                    case TAB_SEASON_POS: {
                        loadData();
                        if (rankSign == RankScope.THIS) {
                            resetState();
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        });

        mRankUserRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // In LAST the panel stays hidden, so scrolling does not resize it.
                if (rankSign == RankScope.THIS) {
                    boolean isHide;
                    totalDy += dy;
                    ViewGroup.LayoutParams layoutParams = mLastRankLayout.getLayoutParams();
                    // The panel shrinks by the scrolled distance, e.g. with 40dp scrolled it is
                    // 70dp tall; past 110dp it goes back to full height while staying GONE.
                    layoutParams.height = totalDy > AppHelper.dp2Int(LAST_WEEK_LAYOUT_HEIGHT) ? AppHelper.dp2Int(LAST_WEEK_LAYOUT_HEIGHT) : AppHelper.dp2Int(LAST_WEEK_LAYOUT_HEIGHT) - totalDy;
                    mLastRankLayout.setLayoutParams(layoutParams);
                    // Hides the panel 3dp before it would reach zero height, so it never shows as
                    // a thin strip.
                    isHide = totalDy > AppHelper.dp2Int(LAST_WEEK_LAYOUT_HEIGHT - 3);
                    mLastRankLayout.setVisibility(isHide ? View.GONE : View.VISIBLE);
                }
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                // A pull from the top reloads page 1; a pull from the bottom fetches the next
                // page.
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    refresh();

                } else if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                    loadMore();
                }
            }
        });
    }

    private void resetState() {
        // Zeroed with the scroll to position 0 so the listener's running total starts from the top
        // again.
        totalDy = 0;
        mRankUserRv.stopScroll();
        resetLastWeekLayout();
        // Up and down markers return for the current-period list; the last-period button turns
        // them off.
        rankUserAdapter.setShowUpDown(true);
        mRankUserRv.scrollToPosition(0);
    }

    private void resetLastWeekLayout() {
        totalDy = 0;
        // In the LAST scope only the height is restored, so the panel stays hidden.
        if (rankSign == RankScope.THIS) {
            mLastRankLayout.setVisibility(View.VISIBLE);
        }
        ViewGroup.LayoutParams layoutParams = mLastRankLayout.getLayoutParams();
        layoutParams.height = AppHelper.dp2Int(LAST_WEEK_LAYOUT_HEIGHT);
        mLastRankLayout.setLayoutParams(layoutParams);
    }

    private void refresh() {
        // Page 1 makes onSuccess replace the cache and the list instead of appending to them.
        page = 1;
        if (rankSign == RankScope.THIS) {
            totalDy = 0;
            resetLastWeekLayout();
            fetchData();
        } else {
            fetchData();
        }
    }

    private void loadMore() {
        // Requests whatever page onSuccess left; e.g. after a cached first page loadData sets 2,
        // so a pull fetches rows 21–40.
        fetchData();
    }

    /**
     * All six requests report to the same baseSubscriber, which reads tag and page when the reply
     * comes back.
     */
    private void fetchData() {
        if (TAG_THIS_WEEK.equals(tag)) {
            this.wrapRequest(ApiManager.getInstance().getGameLoader().getWeekRankTop(page, PAGE_COUNT))
                    .subscribe(baseSubscriber);

        } else if (TAG_THIS_MONTH.equals(tag)) {
            this.wrapRequest(ApiManager.getInstance().getGameLoader().getMonthRankTop(page, PAGE_COUNT))
                    .subscribe(baseSubscriber);

        } else if (TAG_THIS_SEASON.equals(tag)) {
            this.wrapRequest(ApiManager.getInstance().getGameLoader().getSeasonRankTop(page, PAGE_COUNT))
                    .subscribe(baseSubscriber);

        } else if (TAG_LAST_WEEK.equals(tag)) {
            this.wrapRequest(ApiManager.getInstance().getGameLoader().getLastWeekRankTop(page, PAGE_COUNT))
                    .subscribe(baseSubscriber);

        } else if (TAG_LAST_MONTH.equals(tag)) {
            this.wrapRequest(ApiManager.getInstance().getGameLoader().getLastMonthRankTop(page, PAGE_COUNT))
                    .subscribe(baseSubscriber);

        } else if (TAG_LAST_SEASON.equals(tag)) {
            this.wrapRequest(ApiManager.getInstance().getGameLoader().getLastSeasonRankTop(page, PAGE_COUNT))
                    .subscribe(baseSubscriber);

        } else {
            // With no known tag there is no request, so the spinner is stopped here.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void setDataSource(int page, String tag) {
        this.page = page;
        this.tag = tag;
    }

    /**
     * Picks the tag from the selected tab and the scope, fills the lists from the cache, then
     * refreshes if nothing is cached.
     */
    private void loadData() {
        if (rankSign == RankScope.THIS) {
            if (!mTabLayout.isEnabled(TAB_WEEK_POS)) {
                List<RankInfo> rankInfos = userMap.get(TAG_LAST_WEEK);
                simpleUsers.clear();
                if (rankInfos != null && rankInfos.size() > 0)
                   simpleUsers.addAll(rankInfos.subList(0,rankInfos.size() <=3 ?rankInfos.size():3));
                mLastRankTitle.setText(getLastRankTitle());
                rankSimpleUserAdapter.notifyDataSetChanged();
                // Page 2 because the cached list is already page 1, so a pull-up continues after
                // it.
                setDataSource(2, TAG_THIS_WEEK);
                users.clear();
                users.addAll(userMap.get(TAG_THIS_WEEK));
                // Notifies the wrapper, because it is the adapter attached in this scope and it
                // shifts positions for the header.
                headerAndFooterWrapper.notifyDataSetChanged();
            } else if (!mTabLayout.isEnabled(TAB_MONTH_POS)) {
                List<RankInfo> rankInfos = userMap.get(TAG_LAST_MONTH);
                simpleUsers.clear();
                if (rankInfos != null && rankInfos.size() > 0)
                    simpleUsers.addAll(rankInfos.subList(0,rankInfos.size() <=3 ?rankInfos.size():3));
                mLastRankTitle.setText(getLastRankTitle());
                rankSimpleUserAdapter.notifyDataSetChanged();
                setDataSource(2, TAG_THIS_MONTH);
                users.clear();
                users.addAll(userMap.get(TAG_THIS_MONTH));
                headerAndFooterWrapper.notifyDataSetChanged();
            } else {
                List<RankInfo> rankInfos = userMap.get(TAG_LAST_SEASON);
                simpleUsers.clear();
                if (rankInfos != null && rankInfos.size() > 0)
                    simpleUsers.addAll(rankInfos.subList(0, rankInfos.size() <= 3 ? rankInfos.size() : 3));
                mLastRankTitle.setText(getLastRankTitle());
                rankSimpleUserAdapter.notifyDataSetChanged();
                setDataSource(2, TAG_THIS_SEASON);
                users.clear();
                users.addAll(userMap.get(TAG_THIS_SEASON));
                headerAndFooterWrapper.notifyDataSetChanged();
            }
        } else {
            if (!mTabLayout.isEnabled(TAB_WEEK_POS)) {
                // LAST uses page 1 even with cached data, so a bottom pull reloads page 1 and
                // replaces the list.
                setDataSource(1, TAG_LAST_WEEK);
                users.clear();
                users.addAll(userMap.get(TAG_LAST_WEEK));
                rankUserAdapter.notifyDataSetChanged();
            } else if (!mTabLayout.isEnabled(TAB_MONTH_POS)) {
                setDataSource(1, TAG_LAST_MONTH);
                users.clear();
                users.addAll(userMap.get(TAG_LAST_MONTH));
                rankUserAdapter.notifyDataSetChanged();
            } else {
                setDataSource(1, TAG_LAST_SEASON);
                users.clear();
                users.addAll(userMap.get(TAG_LAST_SEASON));
                rankUserAdapter.notifyDataSetChanged();
            }
        }
        // Each empty view shows only for its own list: the first for the panel, the second for the
        // main list.
        mEmptyTips1.setVisibility(simpleUsers.isEmpty() ? View.VISIBLE : View.GONE);
        mEmptyTips2.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
        if (users.isEmpty()) {
            refresh();
        }
    }

    private ApiObserver baseSubscriber = new ApiObserver() {

        @Override
        protected void onPreExecute() {
            mSwipeRefreshLayout.setRefreshing(true);
            // Hidden while loading; onSuccess shows it again if the list is still empty.
            mEmptyTips2.setVisibility(View.GONE);
        }

        @Override
        protected void onSuccess(JSONObject object) {

            CompeteRankResponse competeRankResponse = JsonUtils.fromJson(object.toString(), new TypeToken<CompeteRankResponse>() {
            });
            List<RankInfo> lastRankInfos = competeRankResponse.last_rank;
            if (lastRankInfos != null && lastRankInfos.size() > 0) {
                // Maps the request's tag to its previous period's key, e.g. "this_week" becomes
                // "last_week"; a tag already starting with "last" stays the same.
                String tag = CompeteRankDialog.this.tag.replace("this", "last");
                for (RankInfo rankInfo : lastRankInfos) {
                    rankInfo.avatar = ImageLoader.formatAvatar(competeRankResponse.avatar_template, rankInfo.avatar);
                }
                // The previous-period cache is replaced, not merged, each time a reply carries
                // last_rank.
                userMap.get(tag).clear();
                userMap.get(tag).addAll(lastRankInfos);
                simpleUsers.clear();
                // Takes at most three entries of last_rank, as loadData does.
                simpleUsers.addAll(lastRankInfos.subList(0, lastRankInfos.size() <= 3 ? lastRankInfos.size() : 3));
                mEmptyTips1.setVisibility(simpleUsers.isEmpty() ? View.VISIBLE : View.GONE);
                rankSimpleUserAdapter.notifyDataSetChanged();
            }
            List<RankInfo> rankInfos = competeRankResponse.rank;
            if (rankInfos != null && rankInfos.size() > 0) {
                // Only the first page is cached in userMap. Every page's avatars go through
                // formatAvatar, and later pages are appended.
                if (!TextUtils.isEmpty(competeRankResponse.avatar_template)) {
                    for (int i = 0; i < rankInfos.size(); i++) {
                        RankInfo rankInfo = rankInfos.get(i);
                        rankInfo.avatar = ImageLoader.formatAvatar(competeRankResponse.avatar_template, rankInfo.avatar);
                    }
                }
                // On page 1 the reply replaces both the cache and the shown list; later pages are
                // only added to users.
                if (page == 1) {
                    userMap.get(CompeteRankDialog.this.tag).clear();
                    userMap.get(CompeteRankDialog.this.tag).addAll(rankInfos);
                    users.clear();
                }
                users.addAll(rankInfos);
                page++;
            } else {
                // An empty first page shows no toast; the empty view below covers that case.
                if (page > 1)
                    ToastUtils.show("没有更多数据了");
            }

            // Notifies whichever adapter is attached to mRankUserRv in the current scope.
            if (rankSign == RankScope.THIS) {
                headerAndFooterWrapper.notifyDataSetChanged();
            } else {
                rankUserAdapter.notifyDataSetChanged();
            }

            mEmptyTips2.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void onFinished() {
            // Stops the spinner after each request, so callers of fetchData do not have to.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    };

    private OnCloseListener onCloseListener;

    public interface OnCloseListener {
        void close();
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    @Override
    protected void onCloseClick() {
        // The listener is called before the base class handles the close.
        if (onCloseListener != null) {
            onCloseListener.close();
        }
        super.onCloseClick();
    }


    private String getLastRankTitle() {
        // Checks week first, then month, and uses the season title otherwise, the same order
        // loadData uses.
        return !mTabLayout.isEnabled(TAB_WEEK_POS) ? AppHelper.getString(R.string.last_week_rank) :
                !mTabLayout.isEnabled(TAB_MONTH_POS) ? AppHelper.getString(R.string.last_month_rank) : AppHelper.getString(R.string.last_season_rank);
    }

    private boolean onReBackPressed() {
        boolean isConsume;
        // 本轮榜单界面且上轮榜单被隐藏或收起：恢复上轮榜单并消耗返回事件
        // 上轮榜单界面：切回本轮榜单并消耗返回事件
        // 其余情况：关闭对话框，不消耗返回事件

        if (rankSign == RankScope.THIS && (mLastRankLayout.getVisibility() == View.GONE || mLastRankLayout.getHeight() < AppHelper.dp2Int(LAST_WEEK_LAYOUT_HEIGHT)) ) {
            mLastRankLayout.setVisibility(View.VISIBLE);
            resetState();
            isConsume =  true;
        } else if (mLastRankLayout.getVisibility() == View.GONE) {
            mLastRankLayout.setVisibility(View.VISIBLE);
            mRankUserRv.setAdapter(headerAndFooterWrapper);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mSwipeRefreshLayout.getLayoutParams();
            // Sets the refresh layout's top margin back to 0 when returning to the current-period
            // view.
            layoutParams.topMargin = 0;
            mSwipeRefreshLayout.setLayoutParams(layoutParams);
            // The scope changes before loadData so the current-period tag and the cached top three
            // are loaded.
            rankSign = RankScope.THIS;
            loadData();
            resetState();
            isConsume = true;
        } else {
            // Returns false so onKeyDown also passes the back key to the base class.
            dismiss();
            isConsume = false;
        }
        return isConsume;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Empties the caches, so a reopened dialog fetches again.
        userMap.clear();
        users.clear();
        simpleUsers.clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean isConsume;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first back event goes through onReBackPressed; repeats from a held key
                // go straight to the base class.
                if(event.getRepeatCount() == 0){
                    // The base class gets the key only when onReBackPressed closed the dialog and
                    // returned false.
                    isConsume = onReBackPressed() || super.onKeyDown(keyCode, event);
                }else {
                    isConsume = super.onKeyDown(keyCode, event);
                }
                break;
            default:
                isConsume = super.onKeyDown(keyCode, event);
                break;
        }
        return isConsume;
    }

}
