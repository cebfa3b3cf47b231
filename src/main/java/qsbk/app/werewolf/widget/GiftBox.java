/*
 * Overlay panel for picking a gift and a player number, sending the pick through a
 * GiftBoxListener, and showing the user's coin balance. Construction inflates the layout and
 * requests the gift config straight away. A successful, non-empty result is saved in
 * GameConfigCache and passed to initGiftView, which drops gifts whose stored animation md5 differs
 * and fills the pager. setGiftBoxListener must run before show, a send or a player tap, because it
 * creates the number adapter those paths read. The balance label comes from the user info provider
 * and is refreshed from the server each time the panel becomes visible, until one request
 * succeeds.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.GiftItem;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.NumberSelectAdapter;
import qsbk.app.werewolf.adapter.OnItemClickListener;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.room.RoomFragment;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.GameConfigCache;
import qsbk.app.werewolf.utils.ImageLoader;

public class GiftBox extends FrameLayout implements EmptyPlaceholderView.OnEmptyClickListener{
    /**
     * Set by initGiftView to whether the cache held any gifts before filtering. While it is false,
     * every change to visible shows a progress bar and reloads the list.
     */
    private boolean mHadGiftData = false;
    private Context mContext;
    private TextView mGiftSendBtn;
    private TextView mBalance;
    /**
     * Last value passed to setBalanceView, kept as given even when the label shows 0.
     * updateBalance deducts from it.
     */
    public long mDiamonCount;
    private LinearLayout mPayLL;
    private GiftViewPager mGiftViewPager;
    private DotView mDotView;
    private View llSelectPlayer;
    private ImageView ivAvatar;
    private TextView tvNumber;
    private ImageView arrow;
    private RecyclerView mRecyclerView;
    private EmptyPlaceholderView mEmpty;
    private Map<Integer, Player> mPlayerMap;
    private NumberSelectAdapter mAdapter;
    private ContinueGiftButton mContinueGiftButton;
    /**
     * Gift picked in the pager, or null after clearGiftCheck. Both send buttons pass it to the
     * listener unchanged.
     */
    private GiftItem mCurrentGift;
    private View mGiftContainer;
    /**
     * Cleared only by a successful balance request; after that, visibility changes stop requesting
     * the balance.
     */
    private boolean needRefreshBalance = true;

    public GiftBox(Context context) {
        this(context, null);
    }

    public GiftBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    private GiftBoxListener mGiftBoxListener;
    private RoomFragment mFragment;

    private void initView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.gift_box, this);
        mEmpty = (EmptyPlaceholderView) view.findViewById(R.id.empty);
        mGiftContainer = view.findViewById(R.id.ll_gifts);
        mPayLL = (LinearLayout) view.findViewById(R.id.ll_pay);
        mBalance = (TextView) view.findViewById(R.id.tv_balance);
        mBalance.setTypeface(FontCache.getMFTongXinFont());
        mGiftSendBtn = (TextView) view.findViewById(R.id.tv_send_gift);
        mGiftSendBtn.setTypeface(FontCache.getMFTongXinFont());

        mGiftViewPager = (GiftViewPager) view.findViewById(R.id.gift_viewpager);

        mDotView = (DotView) view.findViewById(R.id.dot_gifts);

        mContinueGiftButton = (ContinueGiftButton) view.findViewById(R.id.bt_send_gift_continue);
        llSelectPlayer = view.findViewById(R.id.ll_select_player);
        ivAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
        tvNumber = (TextView) view.findViewById(R.id.tv_number);
        arrow = (ImageView) view.findViewById(R.id.arrow);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mRecyclerView.setHasFixedSize(true);

        mPayLL.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (mGiftBoxListener != null) {
                    mGiftBoxListener.toPayActivity();
                }
            }
        });

        // Sends the current gift with the adapter's selected number. For a gift whose cb flag is
        // set, the send button turns INVISIBLE (keeping its space) and the continue button appears
        // for repeat sends.
        mGiftSendBtn.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (mGiftBoxListener != null) {
                    mGiftBoxListener.doSendGift(mCurrentGift, mAdapter.getSelectedNumber());
                    if (mCurrentGift != null && mCurrentGift.cb) {
                        mContinueGiftButton.showView();
                        mGiftSendBtn.setVisibility(INVISIBLE);
                    }
                }
            }
        });

        mContinueGiftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGiftBoxListener != null) {
                    mGiftBoxListener.doSendGift(mCurrentGift, mAdapter.getSelectedNumber());
                }
            }
        });

        // When the continue button's wave ends, that button hides and the regular send button
        // returns.
        mContinueGiftButton.getWaveView().setListener(new WaveView.WaveEndListener() {
            @Override
            public void onWaveEnd() {
                mContinueGiftButton.hideView();
                mGiftSendBtn.setVisibility(VISIBLE);
            }
        });

        // The selected state records whether the player list is open. Tapping while closed shows
        // the list, refreshes the adapter and points the arrow down; tapping while open hides the
        // list and points the arrow up.
        llSelectPlayer.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (!llSelectPlayer.isSelected()) {
                    mRecyclerView.setVisibility(VISIBLE);
                    mAdapter.notifyDataSetChanged();
                    arrow.setImageResource(R.drawable.gift_box_arrow_down);
                } else {
                    mRecyclerView.setVisibility(GONE);
                    arrow.setImageResource(R.drawable.gift_box_arrow_up);
                }
                llSelectPlayer.setSelected(!llSelectPlayer.isSelected());
            }
        });

        // A click handled by the box itself hides the whole panel.
        setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                setVisibility(View.GONE);
            }
        });

        // Runs during construction, so a gift config request goes out as soon as the view is
        // built.
        loadGiftList();
    }

    public void initGiftView() {
        List<GiftItem> giftList = GameConfigCache.getInstance().getGiftList();
        // A null cached list is treated as empty, which leaves mHadGiftData false.
        if (giftList == null) {
            giftList = new ArrayList<>();
        }
        mHadGiftData = giftList.size() > 0;
        mEmpty.hide();

        // 本地保存的md5与礼物动画md5不一致时移除该礼物
        Iterator<GiftItem> iterator = giftList.iterator();
        // Gifts without animation entries are kept. Otherwise the value stored under "giftId_"
        // plus the gift's gd must equal the first entry's m. When nothing is stored, getString
        // returns its default argument, and the comparison uses that.
        while (iterator.hasNext()) {
            GiftItem item = iterator.next();
            if (item.ga != null && item.ga.length > 0) {
                String lastMd5 = PreferenceUtils.instance().getString("giftId_" + item.gd, "md5");
                if (!lastMd5.equals(item.ga[0].m)) {
                    iterator.remove();
                }
            }
        }

        mGiftViewPager.setOnGiftItemClickListener(new GiftGridView.OnGiftItemClickListener() {
            @Override
            public void onGiftItemClick(int pos, GiftItem item) {
                // Switching to a different gift hides a visible continue button; picking the same
                // gift again leaves it as it is.
                if (mCurrentGift != null && mCurrentGift != item) {
                    if (mContinueGiftButton.getVisibility() == View.VISIBLE) {
                        mContinueGiftButton.hideView();
                    }
                }
                mCurrentGift = item;
                setGiftSendBtnBg();
            }
        });
        // After the pager is filled, any earlier pick is cleared, which disables send, and the
        // balance label is reset from the provider.
        mGiftViewPager.setDatas(giftList);
        mGiftViewPager.setDotView(mDotView);
        clearGiftCheck();
        setBalanceView(JsonUtils.getInstance().getUserInfoProvider().getBalance());
    }

    public void loadGiftList() {
        // Sends the cached list version with the request. The cache is updated only when the
        // response carries gift_data.
        int giftListVersion = GameConfigCache.getInstance().getGiftListVersion();
        ApiManager.getInstance().getConfigLoader().getGiftConfig(giftListVersion).subscribe(new ApiObserver() {
            @Override
            protected void onSuccess(JSONObject jsonObject) {
                if (!jsonObject.isNull("gift_data")) {
                    List<GiftItem> giftItems = JsonUtils.fromJson(jsonObject.optJSONArray("gift_data").toString(),
                            new TypeToken<List<GiftItem>>() {
                            });
                    GameConfigCache.getInstance().saveGiftList(giftItems, jsonObject.optInt("ver"),jsonObject.optInt("time_card"));
                    if (giftItems != null && giftItems.size() > 0) {
                        initGiftView();
                    }
                    mRetryCount = 0;
                }
            }

            @Override
            protected void onFailed(int resultCode, String msg) {
                // Failures are retried only while the cached list is empty. Example: the first
                // request and three retries all fail. At the fourth failure mRetryCount is 3, no
                // longer below MAX_RETRY_COUNT, so the failure text is shown with this box as the
                // retry click target.
                if (GameConfigCache.getInstance().getGiftList().isEmpty()) {
                    if (mRetryCount < MAX_RETRY_COUNT) {
                        loadGiftList();
                        mEmpty.showProgressBar();
                        mRetryCount++;
                    } else {
                        mEmpty.setEmptyTextAndAction(R.string.live_load_fail, GiftBox.this);
                    }
                }
            }
        });
    }

    private int mRetryCount = 0;
    final private int MAX_RETRY_COUNT = 3;

    public void clearGiftCheck() {
        mGiftViewPager.clearGiftCheck();
        mCurrentGift = null;
        setGiftSendBtnBg();
    }

    private void setGiftSendBtnBg() {
        // Send is enabled only for a current gift whose selected flag is set.
        boolean normalStateEnabled = mCurrentGift != null && mCurrentGift.selected;
        mGiftSendBtn.setEnabled(normalStateEnabled);
    }

    protected void requestBalance() {
        // Skipped when logged out. That leaves needRefreshBalance true, so the next change to
        // visible asks again.
        if (JsonUtils.getInstance().getUserInfoProvider().isLogin()) {
            ApiManager.getInstance().getAccountLoader().getUserBalance().subscribe(new ApiObserver() {
                @Override
                protected void onSuccess(JSONObject jsonObject) {
                    // A missing "coin" key yields 0 through optLong.
                    long balance = jsonObject.optLong("coin");
                    JsonUtils.getInstance().getUserInfoProvider().setBalance(balance);
                    setBalanceView(balance);
                    needRefreshBalance = false;
                }
            });
        }
    }

    public void setBalanceView(long balance) {
        mDiamonCount = balance;
        // Non-positive balances are shown as 0. Example: a balance of -5 shows 0, while
        // mDiamonCount keeps -5.
        mBalance.setText("充值    " + (balance <= 0 ? 0 : balance));
    }

    public void updateBalance(GiftItem itemInfo, int count) {
        // Deducts one unit price locally only when the balance covers it. Example: 100
        // with pr 30 becomes 70; 30 with pr 30 becomes 0.
        if (itemInfo != null && mDiamonCount >= itemInfo.pr) {
            setBalanceView(mDiamonCount - itemInfo.pr);
        }
        // A count of 10 or more hides the gift container; show makes it visible again.
        if (count >= 10) {
            mGiftContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only the change to VISIBLE triggers a load or balance request; hiding does nothing.
        if (visibility == VISIBLE) {
            if (!mHadGiftData) {
                mEmpty.showProgressBar();
                loadGiftList();
            }
            if(needRefreshBalance)
                requestBalance();
        }
    }

    @Override
    public void onEmptyClick(View currentView) {
        // Resets the retry count, so a manual retry again gets up to three automatic retries.
        mRetryCount = 0;
        loadGiftList();
    }

    public void setGiftBoxListener(RoomFragment fragment, Map<Integer, Player> playerInfo, GiftBoxListener listener) {
        mFragment = fragment;
        mGiftBoxListener = listener;
        mPlayerMap = playerInfo;
        // Picking a player loads that player's avatar and number label, then collapses the list,
        // points the arrow up and clears the selector's selected state. This leaves the selector
        // in the same state as the closed branch of the selector tap.
        mAdapter = new NumberSelectAdapter(mPlayerMap, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                loadSelectedPlayer(position);
                mRecyclerView.setVisibility(GONE);
                arrow.setImageResource(R.drawable.gift_box_arrow_up);
                llSelectPlayer.setSelected(false);
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    protected void loadSelectedPlayer(int position) {
        // The fragment's avatar URL is preferred. The player map entry keyed by the number is used
        // only when that URL is empty, and url stays null if neither source has one.
        String url = null;
        if (mFragment != null) {
            url = mFragment.getAvatar(position);
        }
        if(TextUtils.isEmpty(url)) {
            Player player = mPlayerMap.get(position);
            if(player!=null) {
                url = player.getUserAvatar();
            }
        }
        tvNumber.setText(position + "号");
        ImageLoader.getInstance().loadAvatar((SimpleDraweeView) ivAvatar, url, ImageLoader.getInstance().getTransparentOverlayDrawable());
    }

    public interface GiftBoxListener {
        void doSendGift(GiftItem item, int num);

        void toPayActivity();
    }

    public void show(int selectedNum) {
        // 0 is treated as 1, so the box opens on player 1 when no number is given.
        if (selectedNum == 0) {
            selectedNum = 1;
        }
        // Each show hides the continue button and brings back the gift container that
        // updateBalance may have hidden.
        mContinueGiftButton.setVisibility(GONE);
        loadSelectedPlayer(selectedNum);
        mAdapter.setSelectedNumber(selectedNum);
        setBalanceView(JsonUtils.getInstance().getUserInfoProvider().getBalance());
        setVisibility(View.VISIBLE);
        mGiftContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Regaining window focus redisplays the provider's stored balance without a server
        // request.
        if (hasWindowFocus) {
            setBalanceView(JsonUtils.getInstance().getUserInfoProvider().getBalance());
        }
    }

    /**
     * Drops the fragment and listener and removes all child views. The views found in initView are
     * still referenced by the fields.
     */
    public void releaseResource() {
        mFragment = null;
        mGiftBoxListener = null;
        removeAllViews();
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

}
