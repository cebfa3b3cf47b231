/*
 * Shows the user's received-gift totals and a paged list of exchange records, and lets the user
 * exchange the available amount. loadData fetches the summary and enables or disables the exchange
 * button. refresh and loadMore fetch record pages through refreshExchangeRecord, which walks a
 * cursor made of lastTs and lastId. A top pull restarts the list; a bottom pull, or scrolling near
 * the end, appends the next page. isRefreshing stops these from starting a request while one is
 * marked in progress. A successful exchange updates the account balance and reloads both the
 * summary and the list.
 */
package qsbk.app.werewolf.ui.gift;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qiushibaike.core.app.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.ExchangeRecordAdapter;
import qsbk.app.werewolf.model.CoinTransaction;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.common.ScreenShotListenActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.EmptyView;
import qsbk.app.werewolf.widget.NumberAnimTextView;
import qsbk.app.werewolf.widget.SoundClickListener;

public class ReceivedGiftActivity extends ScreenShotListenActivity {
    private NumberAnimTextView mAnimTextView;
    private TextView mTvExchangeCount;
    private ImageView mBtnExchageCoin;
    private SwipeRefreshLayoutBoth mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;

    private ExchangeRecordAdapter mAdapter;
    private EmptyView mEmptyView;

    private List<CoinTransaction> mItems;

    /**
     * Paging cursor. "0" marks the first page, and onSuccess clears the list when it sees that
     * value; otherwise it holds the last_id of the last loaded record.
     */
    private String lastId = "0";
    /**
     * Timestamp half of the cursor, in seconds. refresh sets it to the current time, and each page
     * moves it to the last record's ts.
     */
    private long lastTs;

    /**
     * Set in onPreExecute and cleared in onFinished of a record request; while it is true, refresh
     * and loadMore do nothing.
     */
    private boolean isRefreshing = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_received_gift;
    }

    @Override
    protected void initView() {
        setTitle("礼物");
        ImageView ivClose = (ImageView) findViewById(R.id.iv_close);
        ivClose.setImageResource(R.drawable.btn_close);
        ivClose.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                finish();
            }
        });

        mTvExchangeCount = (TextView) findViewById(R.id.tv_exchange_count);
        mTvExchangeCount.setTypeface(FontCache.getBloggerSanMediumFont());
        mAnimTextView = (NumberAnimTextView) findViewById(R.id.tv_count);
        mAnimTextView.setTypeface(FontCache.getBloggerSanLightFont());
        mBtnExchageCoin = (ImageView) findViewById(R.id.btn_exchange_coin);
        mSwipeRefreshLayout = (SwipeRefreshLayoutBoth) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        mEmptyView = (EmptyView) findViewById(R.id.empty);
        mEmptyView.setTextColor(0xFF536ABB);
        mEmptyView.setContent("暂无兑换历史", null, null);

        mItems = new ArrayList<>();
        mAdapter = new ExchangeRecordAdapter(AppContext.getContext(), mItems);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(AppContext.getContext(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Loads automatically once three or fewer items remain below the last visible one.
                // With 20 items and last visible position 16, 20 - 17 = 3, so loadMore(true) runs.
                // This fires on every scroll callback and relies on isRefreshing to skip
                // overlapping requests.
                int lastPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (mItems.size() - (lastPosition + 1) <= 3) {
                    loadMore(true);
                }
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                // A top pull restarts from the first page. A bottom pull appends and passes auto
                // as false, so the spinner and the no-more-data toast apply.
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    refresh();
                } else if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                    loadMore(false);
                }
            }
        });
    }

    @Override
    protected void initData() {
        // The summary and the first record page are fetched as two separate requests.
        loadData();
        refresh();
    }

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, ReceivedGiftActivity.class);
        activity.startActivity(intent);
        // Zero animation resources turn off the enter and exit transitions.
        activity.overridePendingTransition(0, 0);
    }

    private void loadData() {
        wrapRequest(ApiManager.getInstance().getPayLoader().getUserCoupon(AccountManager.getInstance().getUserId()))
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        showProgressDialog("正在加载");
                    }

                    @Override
                    protected void onSuccess(JSONObject object) {
                        // optInt reads a missing key as 0, which also leaves the exchange button
                        // disabled.
                        int star = object.optInt("coupon_receive");
                        mAnimTextView.setText(String.valueOf(star));
                        int exchangeCoin = object.optInt("exchange_coin");
                        mTvExchangeCount.setText(String.valueOf(exchangeCoin));
                        // Only a positive exchangeable amount wires up the click listener;
                        // otherwise the listener is cleared so taps do nothing.
                        if (exchangeCoin > 0) {
                            mBtnExchageCoin.setImageResource(R.drawable.btn_exchange_coin);
                            mBtnExchageCoin.setOnClickListener(new SoundClickListener() {
                                @Override
                                public void onClicked(View v) {
                                    doExchangeCoin();
                                }
                            });
                        } else {
                            mBtnExchageCoin.setImageResource(R.drawable.btn_not_exchange_coin);
                            mBtnExchageCoin.setOnClickListener(null);
                        }

                    }

                    @Override
                    protected void onFinished() {
                        super.onFinished();
                        hideProgressDialog();
                    }
                });
    }

    /**
     * auto is true when scrolling triggered the load; such loads show no spinner and no
     * no-more-data toast.
     */
    private void loadMore(boolean auto) {
        if (!isRefreshing) {
            refreshExchangeRecord(auto);
        }
    }

    private void refresh() {
        if (!isRefreshing) {
            // Resetting lastId to "0" makes the next successful response replace the list instead
            // of appending to it.
            lastId = "0";
            lastTs = System.currentTimeMillis() / 1000;
            refreshExchangeRecord(false);
        }
    }

    private void refreshExchangeRecord(final boolean auto) {
        wrapRequest(ApiManager.getInstance().getPayLoader().getExchangeList(lastTs, lastId))
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        isRefreshing = true;
                        // Automatic loads keep the spinner hidden. The empty view is hidden while
                        // a request runs and re-evaluated in onFinished.
                        if (!auto) {
                            mSwipeRefreshLayout.setRefreshing(true);
                        }
                        mEmptyView.setVisibility(View.GONE);
                    }

                    @Override
                    protected void onSuccess(JSONObject object) {
                        // A first-page response, with the cursor still "0", replaces the list;
                        // later pages append to it.
                        if (TextUtils.equals("0", lastId)) {
                            mItems.clear();
                        }
                        int lastSize = mItems.size();

                        JSONArray array = object.optJSONArray("feeds");
                        List<CoinTransaction> items = JsonUtils.fromJson(array.toString(), new TypeToken<List<CoinTransaction>>() {
                        });
                        if (items != null && items.size() > 0) {
                            mItems.addAll(items);
                            // The cursor moves only when records arrive. An empty page leaves
                            // lastTs and lastId unchanged, so the next load asks for the same
                            // position.
                            lastId = String.valueOf(mItems.get(mItems.size() - 1).last_id);
                            lastTs = mItems.get(mItems.size() - 1).ts;
                        }

                        // lastSize > 0 skips the toast for an empty first page. With 10 items
                        // shown, a manual bottom pull that returns no records leaves 10 == 10 and
                        // shows the toast; an automatic load stays silent.
                        if (lastSize > 0 && lastSize == mItems.size() && !auto) {
                            ToastUtils.show("没有更多数据了");
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    protected void onFinished() {
                        super.onFinished();
                        // Shows the empty view only when no records are held, then releases the
                        // flag and the spinner.
                        mEmptyView.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
                        isRefreshing = false;
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    private void doExchangeCoin() {
        wrapRequest(ApiManager.getInstance().getPayLoader().postExchangeCoin())
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        showProgressDialog("正在兑换");
                    }

                    @Override
                    protected void onSuccess(JSONObject object) {
                        // The balance is replaced with the server's "money" value. The count label
                        // shows the added amount until loadData's response overwrites it with the
                        // new exchangeable amount.
                        int currentMoney = object.optInt("money");
                        int addCoin = object.optInt("add_coin");
                        AccountManager.getInstance().setBalance(currentMoney);
                        mTvExchangeCount.setText(String.valueOf(addCoin));
                        ToastUtils.show(String.format("成功兑换%s钻石", addCoin));
                        // Reloads both the summary and the list, so the button state and the new
                        // exchange record reflect the trade.
                        loadData();
                        refresh();
                    }
                    @Override
                    protected void onFinished() {
                        super.onFinished();
                        hideProgressDialog();
                    }
                });
    }
}
