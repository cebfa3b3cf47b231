/*
 * Shows one paged list of users (friends, followed players or followers, chosen by mFriendType),
 * fetched from the account API 30 at a time, with pull-down to reload from page 1 and pull-up for
 * the next page. refresh, loadMore and lazyLoad all lead to refreshFriend, which picks the
 * endpoint by type. Each request's observer sets isRefreshing on start, merges rows through
 * onLoadSuccess and clears the flag in onLoadFinished, so further load calls are dropped while the
 * flag is set. After every merge a marker user with id 0 is placed after the leading online or
 * in-room run, and the count header and empty view are updated. Subclasses set the type and may
 * enable select mode, where taps go to a listener instead of opening a user dialog.
 */
package qsbk.app.werewolf.ui.friend;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.RefreshTimer;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.FriendListAdapter;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.rx_support.RxSupportFragment;
import qsbk.app.werewolf.ui.friend.select.FriendSelectListener;
import qsbk.app.werewolf.ui.friend.select.SelectFriendCallback;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.CountFormatter;
import qsbk.app.werewolf.utils.KeyboardUtils;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.EmptyView;
import qsbk.app.werewolf.widget.WaitingProgressView;

/**
 * 类功能描述：基础好友列表
 * 实现如下类型：
 * 1. 好友列表
 * 2. 关注列表
 * 3. 粉丝列表
 */
public abstract class BaseFriendFragment extends RxSupportFragment {

    /**
     * Page size sent with every list request; page numbers start at 1.
     */
    private static final int DEFAULT_PAGE_COUNT = 30;
    /**
     * Minimum gap, in milliseconds (2 s), that setUnread keeps between two applications of the
     * stored unread count.
     */
    private static final int MIN_SHOW_TIME = 2 * 1000;

    /**
     * Decides endpoint, title and empty text; initView reads it for the empty tips, so a subclass
     * must call setFriendType before the view is built.
     */
    private FriendType mFriendType = FriendType.FRIENDS;

    /**
     * Next page to request; set back to 1 by refresh and lazyLoad, and advanced in onLoadSuccess
     * only when the server's data array is non-empty.
     */
    private int page;
    /**
     * Backing list handed to the adapter, so every change here must be followed by a notify call;
     * it can hold the id-0 marker inserted by resortFriendData.
     */
    private List<WUser> mFriends;
    private FriendListAdapter mFriendAdapter;

    /**
     * True from onPreExecute until onLoadFinished; refresh, loadMore and lazyLoad return early
     * while it is set.
     */
    private boolean isRefreshing = false;

    /**
     * Totals copied from the last response's feed object and shown by getTitle; reset sets them to
     * 0.
     */
    private int mFriendCount;
    private int mFollowCount;
    private int mFollowedCount;

    private RecyclerView mFriendRecyclerView;
    private SwipeRefreshLayoutBoth mSwipeRefreshLayout;
    private TextView mFriendCountTv;
    private EmptyView mEmptyView;
    private WaitingProgressView mProgressView;

    private FriendSelectListener mFriendSelectListener;
    /**
     * Created on the first setUnread call and renewed each time the unread count is applied.
     */
    private RefreshTimer timeDelta;

    @Override
    protected int getLayoutId() {
        return R.layout.friend_base;
    }

    @Override
    protected void initView() {
        mFriendCountTv = (TextView) findViewById(R.id.friend_count);
        mSwipeRefreshLayout = (SwipeRefreshLayoutBoth) findViewById(R.id.refresher);
        mFriendRecyclerView = (RecyclerView) findViewById(R.id.friend_container_rv);
        mEmptyView = (EmptyView) findViewById(R.id.empty);
        // Uses the type as it is at this moment; a later setFriendType does not update this text.
        mEmptyView.setContent(getEmptyTips(mFriendType), null, null);
        mEmptyView.setVisibility(View.GONE);

        mProgressView = (WaitingProgressView) findViewById(R.id.loading);
        // The spinner stays until the first request finishes; onLoadFinished hides it once, since
        // it only acts while the spinner is visible.
        mProgressView.setVisibility(View.VISIBLE);
        mProgressView.startLoading();
    }

    @Override
    protected void initData() {
        page = 1;
        mFriends = new ArrayList<>();
        // The adapter shares mFriends rather than a copy, which is why later methods mutate the
        // list and then call notify.
        mFriendAdapter = new FriendListAdapter(getContext(), mFriends, isInSelectMode());
        mFriendAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Select mode: the tapped user goes to the listener and only that row is redrawn
                // to reflect it.
                if (mFriendSelectListener != null) {
                    mFriendSelectListener.onFriendSelect(mFriends.get(position));
                    mFriendAdapter.notifyItemChanged(position);
                } else {
                    // The size check skips a position that no longer exists after the list
                    // changed.
                    if (mFriends != null && mFriends.size() > position) {
                        Integer type = (Integer) view.getTag();
                        // Only views whose tag is the Integer 1 open the dialog; a null or
                        // different tag does nothing.
                        if (type != null && type == 1) {
                            WUser friend = mFriends.get(position);
                            UserInfoDialog dialog = new UserInfoDialog(BaseFriendFragment.this, friend, position);
                            // On close, the dialog's user object is written back into the slot it
                            // came from and that row redrawn; if the list has shrunk past that
                            // slot meanwhile, nothing is written.
                            dialog.setOnUserInfoCloseListener(new UserInfoDialog.OnUserInfoCloseListener() {
                                @Override
                                public void onInfoDialogClose(int position, WUser friend) {
                                    if (mFriends != null && mFriends.size() > position) {
                                        mFriends.remove(position);
                                        mFriends.add(position, friend);
                                        mFriendAdapter.notifyItemChanged(position);
                                    }
                                }
                            });
                            dialog.show();
                        }

                    }
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Returning false leaves long presses unhandled.
                return false;
            }
        });
        mFriendRecyclerView.setAdapter(mFriendAdapter);
        mFriendRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                // Pulling from the top reloads page 1; pulling from the bottom requests the page
                // after the last non-empty one.
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    refresh();
                } else if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                    loadMore();
                }
            }
        });
    }

    /**
     * Lets outside callers redraw the list; does nothing before initData has created the adapter.
     */
    public void notifyDataSetChanged() {
        if (mFriendAdapter != null) {
            mFriendAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Subclasses return true for select mode; the value goes to the adapter, and resortFriendData
     * uses it to report leading online users to a SelectFriendCallback activity.
     */
    protected boolean isInSelectMode() {
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hides the soft keyboard each time this page becomes visible, if the fragment is
        // attached.
        if (isVisibleToUser && getContext() != null) {
            KeyboardUtils.hideSoftInput(getContext());
        }
    }

    /**
     * Reloads page 1 without showing the swipe indicator; skipped while a load runs or when no
     * user is logged in.
     */
    public void lazyLoad() {
        if (isRefreshing || !AccountManager.getInstance().isLogin()) {
            return;
        }
        page = 1;
        refreshFriend();

        // For the followers list it also sends a local "user_follow" broadcast with unread set to
        // 0, through the application context taken from JsonUtils.
        if (mFriendType == FriendType.FOLLOWED && getContext() != null) {
            Intent intent = new Intent("user_follow");
            intent.putExtra("unread", 0);
            LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume schedules a page-1 reload 300 ms later on the UI thread through the
        // RecyclerView's handler; refresh drops it if a load is already running.
        mFriendRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        }, 300);
    }

    public void setFriendSelectListener(FriendSelectListener friendSelectListener) {
        mFriendSelectListener = friendSelectListener;
    }

    /**
     * Reads the stored "followUnread" count, passes it to the adapter and stores 0 back. The first
     * call always proceeds; later calls return early while timeDelta.getDelta() is below
     * MIN_SHOW_TIME.
     */
    public void setUnread() {
        if (timeDelta == null) {
            timeDelta = new RefreshTimer();
        } else if (timeDelta.getDelta() < MIN_SHOW_TIME) {
            return;
        }
        final int followUnread = PreferenceUtils.instance().getInt("followUnread", 0);
        // Without an adapter the stored count is kept and the timer is not renewed, so the next
        // call tries again.
        if (mFriendAdapter != null) {
            mFriendAdapter.setUnread(followUnread);
            mFriendAdapter.notifyDataSetChanged();
            PreferenceUtils.instance().putInt("followUnread", 0);
            timeDelta.renew();
        }
    }

    /**
     * Zeroes the totals, so the title shows a count of 0, and empties the list; it needs initData
     * to have run, since mFriends and the adapter are used without null checks.
     */
    protected void reset() {
        mFriendCount = 0;
        mFollowCount = 0;
        mFollowedCount = 0;

        if (mFriendCountTv != null) {
            mFriendCountTv.setText(getTitle(mFriendType));
        }
        mFriends.clear();
        mFriendAdapter.notifyDataSetChanged();
    }

    /**
     * Must be called before initView, or the empty tips keep the FRIENDS text while requests use
     * the new type.
     */
    protected void setFriendType(FriendType mFriendType) {
        this.mFriendType = mFriendType;
    }

    private void refresh() {
        if (isRefreshing || !AccountManager.getInstance().isLogin()) {
            return;
        }
        // Page 1 makes onLoadSuccess clear the old rows before adding the new ones.
        page = 1;
        mSwipeRefreshLayout.setRefreshing(true);
        refreshFriend();
    }

    private void loadMore() {
        if (isRefreshing || !AccountManager.getInstance().isLogin()) {
            return;
        }
        // Unlike refresh, page is left as onLoadSuccess advanced it, so this asks for the
        // following page.
        mSwipeRefreshLayout.setRefreshing(true);
        refreshFriend();
    }

    /**
     * The three branches differ only in endpoint: the followers call also passes the current
     * user's id. Each observer takes the same three steps.
     */
    private void refreshFriend() {
        if (mFriendType == FriendType.FOLLOWED) {
            wrapRequest(ApiManager.getInstance().getAccountLoader()
                    .getFollowedList(AccountManager.getInstance().getUserId(), page, DEFAULT_PAGE_COUNT))
                    .subscribe(new ApiObserver() {
                        @Override
                        protected void onPreExecute() {
                            isRefreshing = true;
                        }

                        @Override
                        protected void onSuccess(JSONObject json) {
                            onLoadSuccess(json);
                        }

                        @Override
                        protected void onFinished() {
                            onLoadFinished();
                        }
                    });
        } else if (mFriendType == FriendType.FOLLOW) {
            wrapRequest(ApiManager.getInstance().getAccountLoader()
                    .getFollowList(page, DEFAULT_PAGE_COUNT))
                    .subscribe(new ApiObserver() {
                        @Override
                        protected void onPreExecute() {
                            isRefreshing = true;
                        }

                        @Override
                        protected void onSuccess(JSONObject json) {
                            onLoadSuccess(json);
                        }

                        @Override
                        protected void onFinished() {
                            onLoadFinished();
                        }
                    });
        } else {
            wrapRequest(ApiManager.getInstance().getAccountLoader()
                    .getFriendList(page, DEFAULT_PAGE_COUNT))
                    .subscribe(new ApiObserver() {
                        @Override
                        protected void onPreExecute() {
                            isRefreshing = true;
                        }

                        @Override
                        protected void onSuccess(JSONObject json) {
                            onLoadSuccess(json);
                        }

                        @Override
                        protected void onFinished() {
                            onLoadFinished();
                        }
                    });
        }
    }

    /**
     * Merges one page into mFriends. Rows already present (by WUser equality) are skipped, so
     * overlapping pages add no duplicates: if page 2 returns 30 rows and 2 are already listed, 28
     * are added and page becomes 3. If "feed" is null the list is left as is, but the marker,
     * title and empty view are still refreshed.
     */
    private void onLoadSuccess(JSONObject json) {
        if (!json.isNull("feed")) {
            JSONObject feed = json.optJSONObject("feed");
            mFriendCount = feed.optInt("friend_count");
            mFollowCount = feed.optInt("follow_count");
            mFollowedCount = feed.optInt("followed_count");

            JSONArray array = feed.optJSONArray("data");
            if (array != null) {
                // The clear sits inside the array check, so a page-1 reply without a data array
                // keeps the old rows.
                if (page == 1) {
                    mFriends.clear();
                }
                try {
                    List<WUser> friends = JsonUtils.fromJson(array.toString(), new TypeToken<ArrayList<WUser>>() {
                    });
                    if (friends != null && !friends.isEmpty()) {
                        for (WUser friend : friends) {
                            if (!mFriends.contains(friend)) {
                                mFriends.add(friend);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A parse failure is only logged; on page 1 the list stays cleared, and page
                    // still advances below if the array had items.
                    e.printStackTrace();
                }
                // Page advances by array length, not by rows added, so a page made only of
                // duplicates still moves on.
                if (array.length() > 0) {
                    page++;
                } else if (mSwipeRefreshLayout.isRefreshing() &&
                        mSwipeRefreshLayout.getDirection() == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                    ToastUtils.show("没有其它数据了");
                }
            }
        }
        if (mFriendType == FriendType.FOLLOWED) {
            // The unread count is only applied for the followers list.
            setUnread();
        }
        // Runs after every merge, so the marker is moved whenever the list changes.
        resortFriendData(); //做排序用
        mFriendAdapter.notifyDataSetChanged();

        if (mFriendCountTv != null) {
            mFriendCountTv.setText(getTitle(mFriendType));
        }
        // Checked after resortFriendData, which inserts a marker only into a non-empty list, so an
        // empty result shows the empty view.
        mEmptyView.setVisibility(mFriends.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the first-load spinner and ends the refresh state; isRefreshing is cleared only when
     * the swipe layout exists.
     */
    private void onLoadFinished() {
        if (mProgressView != null && mProgressView.getVisibility() == View.VISIBLE) {
            mProgressView.stopLoading();
            mProgressView.setVisibility(View.GONE);
        }
        if (mSwipeRefreshLayout != null) {
            isRefreshing = false;
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Removes any user equal to a new WUser with id 0, then walks from the top while each user is
     * online and not in a room, or is in a room, stopping at the first that is neither; the marker
     * goes after that run. Example: [online A, in-room B, offline C, online D] gives [A, B,
     * marker, C, D], since the walk stops at C. If the first user is neither, no marker is added.
     */
    private void resortFriendData() {
        WUser blankUser = new WUser();
        blankUser.id = 0L;
        mFriends.remove(blankUser);
        if (mFriends.isEmpty()) return;

        int lastIndex = -1;
        for (int i = 0; i < mFriends.size(); i++) {
            if (mFriends.get(i).isOnline() && mFriends.get(i).inroom <= 0) {
                lastIndex = i + 1;
                // In select mode, each online user in the leading run who is not in a room is
                // passed to the activity's doSelectFriend with false.
                if (isInSelectMode() && getActivity() instanceof SelectFriendCallback) {
                    ((SelectFriendCallback) getActivity()).doSelectFriend(mFriends.get(i), false);
                }
            } else if (mFriends.get(i).inroom > 0) {
                lastIndex = i + 1;
            } else {
                break;
            }
        }
        if (lastIndex > 0) {
            mFriends.add(lastIndex, blankUser);
        }
    }

    /**
     * Builds label + " :  " + the formatted count for the matching type; a null type returns an
     * empty string.
     */
    public String getTitle(FriendType friendType) {
        String title = "";
        if (friendType == FriendType.FRIENDS) {
            StringBuilder builder = new StringBuilder();
            title = builder.append(AppHelper.getString(R.string.friend)).append(' ').append(':').append(' ').append(' ')
                    .append(CountFormatter.format0(mFriendCount)).toString();
        } else if (friendType == FriendType.FOLLOW) {
            title = new StringBuilder().append(AppHelper.getString(R.string.follow)).append(' ').append(':').append(' ').append(' ')
                    .append(CountFormatter.format0(mFollowCount)).toString();
        } else if (friendType == FriendType.FOLLOWED) {
            title = new StringBuilder().append(AppHelper.getString(R.string.followed)).append(' ').append(':').append(' ').append(' ')
                    .append(CountFormatter.format0(mFollowedCount)).toString();
        }
        return title;
    }

    /**
     * Text for the empty view per type; a null type gives an empty string.
     */
    public String getEmptyTips(FriendType type) {
        if (type == FriendType.FRIENDS) {
            return "还没有好友";
        } else if (type == FriendType.FOLLOW) {
            return "还没有关注其它玩家";
        } else if (type == FriendType.FOLLOWED) {
            return "还没有粉丝";
        }
        return "";
    }

    /**
     * FRIENDS is the default; FOLLOWED is the only type whose request passes the user id and that
     * handles unread counts.
     */
    public enum FriendType {
        FRIENDS,
        FOLLOW,
        FOLLOWED
    }
}
