/*
 * Shows a paged, pull-to-refresh list of rooms currently in play for one area type, and opens a
 * room when a row is tapped. Both refresh, which resets the paging cursor lastId to "0", and
 * loadMore, which keeps it, go through refreshGame. The flag isRefreshing is set in onPreExecute
 * and cleared in onFinished, and both entry points do nothing while it is set. A first-page
 * response replaces the list and restarts mTimeDelta, later pages are appended, and onResume reads
 * that timer to refresh after more than a minute. Tapping a row fetches that room by id again
 * before launching RoomActivity.
 */
package qsbk.app.werewolf.ui.watch_game;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import qsbk.app.core.utils.RefreshTimer;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.GameListAdapter;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.RoomInfo;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.rx_support.RxSupportFragment;
import qsbk.app.werewolf.ui.room.RoomActivity;
import qsbk.app.werewolf.utils.KeyboardUtils;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.EmptyView;

/**
 * 围观游戏
 */

public class WatchGameFragment extends RxSupportFragment {
    private RecyclerView mRecyclerView;

    /**
     * The list handed to the adapter in initData; responses clear it and append to it in place
     * instead of replacing it, then call notifyDataSetChanged.
     */
    private List<RoomInfo> mItems;
    private SwipeRefreshLayoutBoth mSwipeRefreshLayout;
    /**
     * True from onPreExecute until onFinished; refresh and loadMore check it so repeated scroll
     * callbacks do not stack requests.
     */
    private boolean isRefreshing = false;
    /**
     * Paging cursor sent with every request; "0" asks for the first page and makes the response
     * replace the list, and each response carrying feed.last_id advances it.
     */
    private String lastId = "0";
    private SelectableAdapter mAdapter;
    /**
     * Renewed only when a first page arrives; onResume compares its delta against 60 * 1000 to
     * decide on an automatic refresh.
     */
    private RefreshTimer mTimeDelta = new RefreshTimer();

    public WatchGameFragment() {
    }

    /**
     * The area type is stored under "area_type", the key onCreateView reads, so instances should
     * come from here to have arguments.
     */
    public static WatchGameFragment newInstance(String areaType){
        WatchGameFragment fragment = new WatchGameFragment();
        Bundle args = new Bundle();
        args.putSerializable("area_type", areaType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_watch_game;
    }

    /**
     * Shown only after a successful response leaves the list empty, and hidden otherwise.
     */
    private EmptyView mEmpty;
    @Override
    protected void initView() {
        mSwipeRefreshLayout = (SwipeRefreshLayoutBoth) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.game_container);
        mEmpty = (EmptyView)findViewById(R.id.empty);
        mEmpty.setContent("等你来战", null, null);
    }

    @Override
    protected void initData() {
        mItems = new ArrayList<>();
        mAdapter = new GameListAdapter(getContext(), mItems);
        mAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener(){

            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Ignores a click position that no longer exists in the list, since a refresh may
                // have cleared or shortened it.
                if (mItems.size() > position){
                    RoomInfo rm = mItems.get(position);
                    // Only the room id is taken from the row; getAndEnterRoom fetches the current
                    // room data before launching.
                    getAndEnterRoom(String.valueOf(rm.roomId));
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires on every scroll callback; isRefreshing inside loadMore filters the
                // repeats.
                int lastVisibleItem = ((LinearLayoutManager)mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
                // Loads ahead when three or fewer items remain below the last visible one, e.g. 20
                // items with position 16 visible gives 20 - 17 = 3, so loadMore(true) runs without
                // spinner or toast.
                if (mItems.size() - (lastVisibleItem + 1) <= 3) {
                    loadMore(true);
                }
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                // A top pull restarts from the first page; a bottom pull fetches the next page
                // with autoload false, so the spinner and the no-more-data toast apply.
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    refresh(false);
                } else if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                    loadMore(false);
                }
            }
        });
    }

    private String mAreaType = "SG";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to "SG" when the key is missing; getArguments() must not be null here.
        mAreaType = getArguments().getString("area_type", "SG");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can be set before the fragment is attached, so the context is checked before
        // hiding the soft keyboard.
        if (isVisibleToUser && getContext() != null){
            KeyboardUtils.hideSoftInput(getContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mItems is null until initData runs; an empty list refreshes after 300 ms, otherwise a
        // refresh happens only when more than 60 * 1000 has passed since the last first page.
        if (mItems != null && mItems.isEmpty()){
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refresh(false);
                }
            }, 300);
        } else if (mTimeDelta.getDelta() > 60 * 1000){
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refresh(false);
                }
            }, 300);
        }

    }

    /**
     * Keeps lastId, so the request continues from the cursor of the previous response.
     */
    private void loadMore(boolean autoload){
        if (!isRefreshing){
            refreshGame(autoload);
        }
    }

    /**
     * lastId is reset only when no request is running, so the response handler still sees "0" and
     * replaces the list.
     */
    private void refresh(boolean autoload){
        if (!isRefreshing){
            lastId = "0";
            refreshGame(autoload);
        }
    }

    private void refreshGame(final boolean autoload){
        wrapRequest(ApiManager.getInstance().getGameLoader().getPlayingRooms(mAreaType, lastId))
                .subscribe(new ApiObserver(){
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        isRefreshing = true;
                        // Scroll-triggered loads stay silent; only user pulls show the spinner.
                        if (!autoload){
                            mSwipeRefreshLayout.setRefreshing(true);
                        }
                    }

                    @Override
                    protected void onSuccess(JSONObject response) {
                        // A response without feed or datas leaves the list and cursor as they
                        // were; onFinished still clears the flag.
                        if (!response.isNull("feed")){
                            JSONObject feed = response.optJSONObject("feed");
                            if (!feed.isNull("datas")){
                                JSONArray array = feed.optJSONArray("datas");

                                // lastId still holds the cursor this request was sent with,
                                // because it only changes when no request is running or in this
                                // handler below.
                                if (TextUtils.equals("0", lastId)){
                                    mItems.clear();
                                    mTimeDelta.renew();
                                }
                                int preSize = mItems.size();
                                for (int i = 0; i < array.length(); i++){
                                    JSONObject jo = array.optJSONObject(i);

                                    RoomInfo rm = new RoomInfo();
                                    rm.roomId = jo.optInt("rid");
                                    rm.number = jo.optInt("num");
                                    rm.area = jo.optString("game_type");
                                    rm.area_flag = jo.optString("game_flag");
                                    long ts = jo.optLong("ts");
                                    // A missing or zero ts is replaced by the current time.
                                    if (ts == 0){
                                        ts = new Date().getTime();
                                    }
                                    rm.ts = ts;
                                    rm.avatars = new ArrayList<>();
                                    if (!jo.isNull("avatars")){
                                        JSONArray avatars = jo.optJSONArray("avatars");
                                        for (int x = 0; x < avatars.length(); x++){
                                            rm.avatars.add(avatars.optString(x));
                                        }
                                    }
                                    // Rows already present, as judged by RoomInfo.equals, are
                                    // skipped, so a page fetched twice does not duplicate entries.
                                    if (!mItems.contains(rm)){
                                        mItems.add(rm);
                                    }
                                }
                                // Without last_id the cursor stays put and the next loadMore asks
                                // for the same page again.
                                if (!feed.isNull("last_id")){
                                    lastId = feed.optString("last_id");
                                }
                                // 控制空页面可见性
                                mEmpty.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
                                // Example: 20 items before, a manual bottom pull adds none, so 20
                                // == 20 shows the toast; preSize 0 is excluded so an empty first
                                // page shows the empty view instead.
                                if (preSize > 0 && preSize == mItems.size() && !autoload){
                                    ToastUtils.show("没有更多数据了");
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    protected void onFinished() {
                        isRefreshing = false;
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Launches RoomActivity from the first entry of feed.datas with its game_type, an empty
     * string, rid and num; no feed or an empty datas array shows a toast, while a feed without
     * datas does nothing.
     */
    private void getAndEnterRoom(final String roomId){
        wrapRequest(ApiManager.getInstance().getGameLoader().getPlayingRoom(roomId))
                .subscribe(new ApiObserver(){
                    @Override
                    protected void onSuccess(JSONObject response) {
                        if (!response.isNull("feed")){
                            JSONObject feed = response.optJSONObject("feed");
                            if (!feed.isNull("datas")){
                                JSONArray datas = feed.optJSONArray("datas");
                                if (datas.length() > 0){
                                    JSONObject jo = datas.optJSONObject(0);
                                    RoomActivity.launch(getActivity(), jo.optString("game_type", ""),
                                            "", jo.optInt("rid"), jo.optInt("num"));
                                } else {
                                    ToastUtils.show("房间不存在");
                                }
                            }
                        } else {
                            ToastUtils.show("房间不存在");
                        }
                    }

                    @Override
                    public void onFailed(int errCode, String error) {
                        super.onFailed(errCode, error);
                        RoomInfo rm = new RoomInfo();
                        rm.roomId = Integer.valueOf(roomId);
                    }
                });
    }

}
