/*
 * Shows the current user's game history in a pull-to-refresh list and opens a detail screen for a
 * tapped record. Loading starts from a swipe or, 320 ms after the window gains focus, only while
 * mItems is still empty. refresh asks the account loader for the user's history, shows the spinner
 * and hides the empty view while the request runs, then refills mItems with the parsed records and
 * notifies the adapter. mItems is the list given to HistoryAdapter and also the list read on item
 * clicks.
 */
package qsbk.app.werewolf.dialog;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.HistoryAdapter;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.dialog.base.BaseDialog2;
import qsbk.app.werewolf.model.GameRecord;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.ui.history.HistoryDetailActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.widget.EmptyView;

/**
 * 赛事
 */
public class HistoryDialog extends BaseDialog2 {

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private EmptyView mEmptyView;
    /**
     * Changed only in onSuccess, and each change is followed by notifyDataSetChanged.
     */
    private List<GameRecord> mItems = new ArrayList<>();
    private SelectableAdapter mAdapter;


    public HistoryDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_history;
    }

    @Override
    protected void initView() {
        super.initView();
        mRecyclerView = (RecyclerView) findViewById(R.id.history_rv);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresher);
        mAdapter = new HistoryAdapter(getContext(), mItems);
        mAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // The adapter position is used directly as an index into mItems.
                doViewHistory(mItems.get(position));
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        mEmptyView = (EmptyView) findViewById(R.id.empty);
        mEmptyView.setContent("这里什么都没有", null, null);
    }

    @Override
    public String getMessage() {
        return "对战历史";
    }

    /**
     * Passes the record's internal_id, game_type, exp and cup as the extras roomId, area, exp and
     * cup.
     */
    private void doViewHistory(GameRecord res) {
        Intent i = new Intent();
        i.setClass(getContext(), HistoryDetailActivity.class);
        i.putExtra("roomId", res.internal_id);
        i.putExtra("area", res.game_type);
        i.putExtra("exp", res.exp);
        i.putExtra("cup", res.cup);
        getContext().startActivity(i);
    }

    private void refresh() {
        wrapRequest(ApiManager.getInstance().getAccountLoader().getHistory(AccountManager.getInstance().getUserId()))
                .subscribe(new ApiObserver() {
            @Override
            protected void onPreExecute() {
                mSwipeRefreshLayout.setRefreshing(true);
                mEmptyView.setVisibility(View.GONE);
            }

            @Override
            protected void onFinished() {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            protected void onSuccess(JSONObject json) {
                JSONArray array;
                // When the reply has no history value or it is null, the method returns before
                // clearing, so the old list stays and the empty view stays hidden from
                // onPreExecute.
                if (!json.isNull("history")) {
                    mItems.clear();
                    array = json.optJSONArray("history");
                } else {
                    return;
                }

                // A null or empty parse leaves mItems cleared, and the empty view is then shown.
                List<GameRecord> res = JsonUtils.fromJson(array.toString(), new TypeToken<List<GameRecord>>() {
                });
                if (res != null && res.size() > 0) {
                    mItems.addAll(res);
                }
                mAdapter.notifyDataSetChanged();
                mEmptyView.setVisibility(mItems.size() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Only an empty list triggers a load, so regaining focus later keeps the records
            // already loaded.
            if (mItems.isEmpty()) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                }, 320);
            }
        }
    }
}
