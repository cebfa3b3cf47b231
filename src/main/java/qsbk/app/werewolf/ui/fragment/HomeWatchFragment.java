/*
 * Combines a three-tab pager of watched games with a horizontal strip of popular rooms and a
 * room-number search box. The search box and a tap on a popular room both end in getAndEnterRoom,
 * which asks the server for the room and opens RoomActivity with the first match. The popular list
 * is fetched once in initData and again through refreshPopularRooms, and after each fetch the
 * container is resized so the strip takes space only when it has rooms. initView must run before
 * initData, because initData uses the views that initView finds.
 */
package qsbk.app.werewolf.ui.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.PopularRoomAdapter;
import qsbk.app.werewolf.model.RoomCard;
import qsbk.app.werewolf.model.RoomInfo;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.room.RoomActivity;
import qsbk.app.werewolf.ui.watch_game.WatchGameFragment;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.SoundClickListener;

public class HomeWatchFragment extends TabFragment {
    private EditText mEnterRoomIdEt;
    private TextView mEnterActionBt;
    private RecyclerView mRvPopularRooms;
    private PopularRoomAdapter mRoomsAdapter;
    private LinearLayout mLlContainer;
    /**
     * Null until initData creates it together with the adapter, so refreshPopularRooms can tell
     * whether a load is possible yet.
     */
    private List<RoomCard> mRoomInfos;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_watch;
    }

    @Override
    protected void initView() {
        super.initView();
        mEnterRoomIdEt = (EditText) findViewById(R.id.enter_room_id);
        mEnterRoomIdEt.clearFocus();
        mEnterActionBt = (TextView) findViewById(R.id.enter_action);
        // The keyboard runs the same search as the button: the IME search action or a hardware
        // Enter key event is consumed by returning true, and other actions fall through to the
        // default handling.
        mEnterRoomIdEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handle = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    searchRoom();
                    handle = true;
                }
                return handle;
            }
        });
        mEnterActionBt.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                searchRoom();
            }
        });

        mLlContainer = (LinearLayout) findViewById(R.id.ll_container);
        mRvPopularRooms = (RecyclerView) findViewById(R.id.rv_popular_rooms);
        // A horizontal layout, so popular rooms scroll sideways in one row.
        mRvPopularRooms.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    protected void initData() {
        // Pages and tab titles are added in the same order, so tab index i selects the page added
        // here at index i. Clearing first keeps a second call from doubling the pages.
        mFragments.clear();
        mFragments.add(WatchGameFragment.newInstance("SG"));
        mFragments.add(WatchGameFragment.newInstance("C"));
        mFragments.add(WatchGameFragment.newInstance("R"));

        mTabLayout.addTab("匹配");
        mTabLayout.addTab("私房");
        mTabLayout.addTab("排位");
        // The base class builds the pager adapter from mFragments, so the list must be filled
        // before this call, and selecting the first tab must come after it.
        super.initData();
        setSelectTabPosition(0);

        mRoomInfos = new ArrayList<>();
        mRoomsAdapter = new PopularRoomAdapter(getContext(), mRoomInfos);
        mRoomsAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                // position indexes mRoomInfos, which each successful load refills before notifying
                // the adapter.
                HomeWatchFragment.this.getAndEnterRoom(mRoomInfos.get(position).room_id);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                return false;
            }
        });
        mRvPopularRooms.setAdapter(mRoomsAdapter);

        loadPopularRooms();
    }

    public void refreshPopularRooms() {
        // Before initData the list and adapter do not exist yet, so a refresh request at that
        // point is ignored.
        if (mRoomInfos != null) {
            loadPopularRooms();
        }
    }

    private void loadPopularRooms() {
        wrapRequest(ApiManager.getInstance().getGameLoader().getPopularPlayers()).subscribe(new ApiObserver() {
            @Override
            protected void onSuccess(JSONObject jsonObject) {
                // A missing players field leaves the current list unchanged. A present one
                // replaces the list, and if JsonUtils returns null or an empty list, the strip
                // ends up empty.
                if (!jsonObject.isNull("players")) {
                    mRoomInfos.clear();
                    String jsonStr = jsonObject.optJSONArray("players").toString();
                    TypeToken<List<RoomCard>> type = new TypeToken<List<RoomCard>>() {
                    };
                    List<RoomCard> rooms = JsonUtils.fromJson(jsonStr, type);
                    if (rooms != null && rooms.size() > 0) {
                        mRoomInfos.addAll(rooms);
                    }
                    mRoomsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onFinished() {
                // Sets the container height from what the list holds at this point: 58dp when it
                // has no rooms, and 191dp when it has at least one.
                ViewGroup.LayoutParams layoutParams = mLlContainer.getLayoutParams();
                if (mRoomInfos.size() == 0) {
                    layoutParams.height = ScreenUtils.dp2Px(58);
                } else {
                    layoutParams.height = ScreenUtils.dp2Px(191);
                }
                mLlContainer.setLayoutParams(layoutParams);
            }
        });
    }

    private void searchRoom() {
        // Input is trimmed first, so a string of spaces counts as empty and prompts for a room
        // number.
        String roomId = mEnterRoomIdEt.getText().toString().trim();
        if (TextUtils.isEmpty(roomId)) {
            ToastUtils.show("请输入房间号");
        } else {
            // Only digit strings of at most nine characters are requested. For example,
            // "123456789" passes, while "1234567890" or "12a" get the check-your-input toast. Nine
            // digits always stay below Integer.MAX_VALUE.
            if (TextUtils.isDigitsOnly(roomId) && roomId.length() <= 9) {
                getAndEnterRoom(roomId);
            } else {
                ToastUtils.show("请检查输入的房间号是否正确");
            }
        }
    }

    private void getAndEnterRoom(final String roomId) {
        wrapRequest(ApiManager.getInstance().getGameLoader().getPlayingRoom(roomId)).subscribe(new ApiObserver() {
            @Override
            protected void onSuccess(JSONObject jsonObject) {
                // Expects the room list at feed.datas. An empty array or a missing feed shows the
                // room-not-found toast.
                if (!jsonObject.isNull("feed")) {
                    JSONObject feedObject = jsonObject.optJSONObject("feed");
                    if (!feedObject.isNull("datas")) {
                        JSONArray roomsObj = feedObject.optJSONArray("datas");
                        if (roomsObj.length() > 0) {
                            // Only the first match is used. Its game_type (empty when absent), rid
                            // and num go to RoomActivity, with an empty string as the second
                            // argument.
                            JSONObject obj = roomsObj.optJSONObject(0);
                            // The response may arrive after the fragment is detached, when
                            // getActivity returns null and no activity is started.
                            if (getActivity() != null) {
                                RoomActivity.launch(getActivity(),
                                        obj.optString("game_type", ""),
                                        "",
                                        obj.optInt("rid"),
                                        obj.optInt("num"));
                            }
                        } else {
                            ToastUtils.show("房间不存在");
                        }
                    }
                } else {
                    ToastUtils.show("房间不存在");
                }
            }

            @Override
            protected void onFailed(int code, String message) {
                super.onFailed(code, message);
                RoomInfo data = new RoomInfo();
                data.roomId = Integer.valueOf(roomId);
            }
        });
    }
}
