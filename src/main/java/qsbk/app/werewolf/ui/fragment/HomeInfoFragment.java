/*
 * Shows the news tab as a paged list of notices read from one Tencent IM C2C conversation with the
 * peer "werewolf_admin". initData builds the adapter and conversation, logs into the IM SDK when
 * no user is logged in, and then calls refresh. refresh and loadMore share loadData, which fetches
 * ten messages from the mLastMessage cursor; a null cursor means a first page, which clears the
 * list and marks the conversation read. Each message's first element holds JSON parsed into a
 * FeedNotice, and tapping a notice opens its redirect URL in the inherited web view container.
 */
package qsbk.app.werewolf.ui.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMManagerExt;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.NotificationAdapter;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.FeedNotice;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.widget.EmptyView;

/**
 * 首页-资讯
 */
public class HomeInfoFragment extends WebViewContainerFragment {

    private TextView mTitle;

    /**
     * Message wrapper for the admin conversation; rebuilt in the login success callback after
     * first being created in initData.
     */
    private TIMConversationExt mConversation;
    /**
     * Paging cursor: the last message of the most recently loaded page, passed to getMessage as
     * the point to continue from; null means the next load is a first page.
     */
    private TIMMessage mLastMessage;
    /**
     * List shared with the adapter; loadData and showMessage change it in place and then notify
     * the adapter.
     */
    private List<FeedNotice> mItems;

    private EmptyView mEmptyView;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayoutBoth mSwipeRefreshLayout;

    private SelectableAdapter mAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_info;
    }

    @Override
    protected void initView() {
        super.initView();

        findViewById(R.id.iv_close).setVisibility(View.GONE);
        findViewById(R.id.iv_up).setVisibility(View.GONE);
        mTitle = (TextView) findViewById(R.id.tv_title);
        mTitle.setText(getCustomTitle());

        mSwipeRefreshLayout = (SwipeRefreshLayoutBoth) findViewById(R.id.refresher);
        mRecyclerView = (RecyclerView) findViewById(R.id.message_container);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBoth.OnRefreshListener() {
            @Override
            public void onRefresh(SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection direction) {
                // A pull at the top reloads from the start, a pull at the bottom appends the next
                // page.
                if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.TOP) {
                    refresh();
                } else if (direction == SwipeRefreshLayoutBoth.SwipeRefreshLayoutDirection.BOTTOM) {
                    loadMore();
                }
            }
        });
        mEmptyView = (EmptyView) findViewById(R.id.empty);
        mEmptyView.setTextColor(0xff536abb);
        mEmptyView.setContent("暂未收到消息", null, null);
    }

    @Override
    protected String getCustomTitle() {
        return "资讯";
    }

    @Override
    protected void initData() {
        mItems = new ArrayList<>();
        TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, "werewolf_admin");
        mConversation = new TIMConversationExt(conversation);

        mAdapter = new NotificationAdapter(getContext(), mItems);
        mAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Bounds check ignores taps whose position no longer matches the list, for example
                // after a refresh has cleared it.
                if(position >= 0 && position < mItems.size()) {
                    showMessage(mItems.get(position));
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);

        // Logs in only when no user is logged in. The login is asynchronous, so the first load
        // then waits for it to finish.
        String loginUser = TIMManager.getInstance().getLoginUser();
        if(TextUtils.isEmpty(loginUser)) {
            TIMManager.getInstance().login(String.valueOf(AccountManager.getInstance().getUserId()), AccountManager.getInstance().getUserSig(), new TIMCallBack() {
                @Override
                public void onError(int code, String desc) {
                    Logger.d("timsdk", "login failed. code: " + code + " errmsg: " + desc);
                    // A failed login still loads, using the conversation object made in initData.
                    refresh();
                }

                @Override
                public void onSuccess() {
                    Logger.d("timsdk", "login succ");
                    Logger.d("timsdk",  "conversation list: " + TIMManagerExt.getInstance().getConversationList().size());
                    // Rebuilt so the conversation is obtained after the login has completed.
                    mConversation = new TIMConversationExt(TIMManager.getInstance().getConversation(TIMConversationType.C2C, "werewolf_admin"));
                    refresh();
                }
            });
        } else {
            refresh();
        }
    }

    private void showMessage(FeedNotice item) {
        showWebViewContainer(item.getRedirectUrl(), item.getTitle());
        // The new flag is cleared in memory and the whole list is redrawn to drop its marker.
        item.isNew = false;
        mAdapter.notifyDataSetChanged();
    }

    private void refresh() {
        mSwipeRefreshLayout.setRefreshing(true);
        // Clearing the cursor makes loadData treat the result as a first page: it empties the list
        // and marks messages read.
        mLastMessage = null;
        loadData();
    }

    private void loadMore() {
        // The cursor is kept, so the fetch continues after the last message already shown.
        mSwipeRefreshLayout.setRefreshing(true);
        loadData();
    }

    private void loadData() {
        // Asks for up to ten messages. On error the spinner stops and the empty view is shown,
        // even when items are already listed.
        mConversation.getMessage(10, mLastMessage, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onError(int code, String desc) {
                Logger.d("timsdk", "getMessage error. code: " + code + " errmsg: " + desc);
                mSwipeRefreshLayout.setRefreshing(false);
                mEmptyView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(List<TIMMessage> timMessages) {
                Logger.d("timsdk", "getMessage succ. size: " + (timMessages != null ? timMessages.size() : 0));
                mSwipeRefreshLayout.setRefreshing(false);

                // First page: old items are dropped before the new ones are appended.
                if(mLastMessage == null) {
                    mItems.clear();
                }
                if(timMessages != null && timMessages.size() > 0) {
                    // The unread count is read before anything is marked read; the first
                    // unreadCount messages in the returned order are flagged new, e.g. 3 unread of
                    // 10 returned flags indices 0, 1 and 2.
                    long unreadCount = mConversation.getUnreadMessageNum();
                    for(int i=0; i < timMessages.size(); i++) {
                        FeedNotice item = convertTIMMessage(timMessages.get(i), i < unreadCount);
                        if(item != null) {
                            mItems.add(item);
                        }
                    }

                    if(mLastMessage == null) {
                        // Only on a first page, the conversation is marked read up to the first
                        // returned message; the result is only logged.
                        mConversation.setReadMessage(timMessages.get(0), new TIMCallBack() {
                            @Override
                            public void onError(int code, String desc) {
                                Logger.d("timsdk", "setReadMessage error. code: " + code + " errmsg: " + desc);
                            }

                            @Override
                            public void onSuccess() {
                                Logger.d("timsdk", "setReadMessage succ");
                            }
                        });
                    }

                    // The cursor moves to the last returned message; an empty page leaves it
                    // unchanged, so the next loadMore sends the same request.
                    mLastMessage = timMessages.get(timMessages.size() - 1);
                }

                mAdapter.notifyDataSetChanged();
                // The empty view follows the list size after this page has been merged.
                mEmptyView.setVisibility(mItems.size() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private FeedNotice convertTIMMessage(TIMMessage message, boolean isNew) {
        FeedNotice item = null;
        if(message != null && message.getElementCount() > 0) {
            // Only the first element is read, treated as a custom element whose bytes hold the
            // notice JSON.
            TIMCustomElem elem = (TIMCustomElem) message.getElement(0);
            item = JsonUtils.fromJson(new String(elem.getData()), FeedNotice.class);
            // Time and new flag are set only when the notice has a feed, but a parsed notice
            // without one is still returned and listed. The timestamp goes from seconds to
            // milliseconds, e.g. 1500000000 becomes 1500000000000.
            if(item != null && item.feed != null) {
                item.time = message.timestamp() * 1000;
                item.isNew = isNew;
            }
        }
        return item;
    }
}
