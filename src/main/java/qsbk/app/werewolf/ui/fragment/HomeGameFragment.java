/*
 * Drives a game's home screen: a banner carousel, month-card status, a ranked-season countdown, a
 * scrolling horn-message strip and buttons that open rooms, dialogs and other screens. initData
 * logs into the Tencent IM SDK if needed and listens on the C2C conversation with
 * "werewolf_admin". Custom-element messages there carry JSON with Type and Data, and type 1 feeds
 * the horn switcher. Network calls fill the banners, red points and month card, and each resume
 * refreshes rank data, which drives a CountDownTimer that fetches again when it ends. Two
 * receivers, registered in onCreate and removed in onDestroy, start and stop background music and
 * re-show the views that hideViews hides when another screen opens.
 */
package qsbk.app.werewolf.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.ext.message.TIMConversationExt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.SearchRoomDialog;
import qsbk.app.werewolf.dialog.SettingDialog;
import qsbk.app.werewolf.dialog.pay.MoreTimeCardDialog;
import qsbk.app.werewolf.adapter.BannerPagerAdapter;
import qsbk.app.werewolf.model.ChatGroup;
import qsbk.app.werewolf.model.ConfigResponse;
import qsbk.app.werewolf.model.UserRankInfo;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.rank.RankDialog;
import qsbk.app.werewolf.rx_support.RxSupportFragment;
import qsbk.app.werewolf.ui.DailyBonusActivity;
import qsbk.app.werewolf.ui.InviteNewUserActivity;
import qsbk.app.werewolf.ui.MainActivity;
import qsbk.app.werewolf.ui.common.GuideActivity;
import qsbk.app.werewolf.ui.common.MoreTimeActivity;
import qsbk.app.werewolf.ui.faceunity.PreviewActivity;
import qsbk.app.werewolf.ui.gift.ReceivedGiftActivity;
import qsbk.app.werewolf.ui.help.HelpActivity;
import qsbk.app.werewolf.ui.room.RoomActivity;
import qsbk.app.werewolf.ui.room.RoomIndexActivity;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.GameConfigCache;
import qsbk.app.werewolf.utils.MusicSettings;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.RecoveryHelper;
import qsbk.app.werewolf.widget.ClockView;
import qsbk.app.werewolf.widget.HornTextSwitcher;
import qsbk.app.werewolf.widget.RedPointImageView;
import qsbk.app.werewolf.widget.SoundClickListener;
import qsbk.app.werewolf.widget.carousel.Banner;
import qsbk.app.werewolf.widget.carousel.CarouselViewPager;
import qsbk.app.werewolf.widget.DotView;

public class HomeGameFragment extends RxSupportFragment {
    /**
     * Shared by reference with BannerPagerAdapter, so clear and addAll change what the pager shows
     * after notifyDataSetChanged. initView seeds it with a blank Banner, and loadDataFromNetwork
     * adds one back when the server list is empty, so it is not left empty after initView.
     */
    private List<Banner> mBanners = new ArrayList<>();
    private CarouselViewPager mCarouselViewPager;
    private DotView mCarouselDotView;
    private ClockView mClockView;
    private ImageView mMoreTimeCardEffect;
    private TextView mMoreTimeCardView;
    private TextView mQuickStartBtn;
    private TextView mRankTimeTip;
    private TextView mRankTimeDesc;
    private PagerAdapter mCarouselAdapter;
    private HornTextSwitcher mHornTextSwitcher;
    private View mBannerView;
    private View mBannerDecoration;
    private View mContainerView;
    private ImageView mIvMirrorNotice;
    private RedPointImageView mInviteNewUserView, mSignView;

    /**
     * Measures time since the last game-config request; requestGameItemFromServer compares its
     * getDelta with UPDATE_CONFIG_TIME_LIMIT and replaces it on each request.
     */
    private qsbk.app.core.utils.RefreshTimer mUpdateTime = new qsbk.app.core.utils.RefreshTimer();
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, that is 30 minutes between game-config requests.
     */
    private static final int UPDATE_CONFIG_TIME_LIMIT = 30 * 60 * 1000;
    /**
     * Counts failed game-config requests so requestGameItemFromServer can cap its retries.
     */
    private AtomicInteger retry = new AtomicInteger();

    /**
     * Wraps the admin C2C conversation and is used for the unread count and for marking messages
     * read. It stays null until addImMessageListener runs, and setRead returns early while it is
     * null.
     */
    private TIMConversationExt mConversation;
    /**
     * Kept so onDestroy can remove the same listener from TIMManager.
     */
    private TIMMessageListener mImListener;
    /**
     * Set when RecoveryHelper sends the user back into a room; showGuide then skips the first-run
     * guide.
     */
    private boolean needRecovery = false;
    /**
     * Cutoff in milliseconds for IM messages: only messages stamped later than this are handled.
     * It starts, and is reset in onResume, at one minute before now; at 1,000,000 ms the cutoff is
     * 940,000 ms, so a message stamped 950 s passes and one stamped 930 s does not.
     */
    private long mInitTime = System.currentTimeMillis() - 60 * 1000;

    /**
     * One click handler for all home buttons, dispatched by view id. Entries that open a full
     * screen for play (quick start, mirror) also stop the home music and hide the home views. The
     * rank dialog hides the views but leaves the music on.
     */
    private SoundClickListener mListener = new SoundClickListener() {

        @Override
        public void onClicked(View v) {
            switch (v.getId()) {
                case R.id.action_quick_start:
                    RoomIndexActivity.launch(getContext());
                    stopPlayBgMusic();
                    hideViews();
                    break;
                case R.id.action_rank:
                    // The rank dialog gets the config item that GameConfigCache holds for area
                    // "R".
                    RankDialog rankDialog = new RankDialog(HomeGameFragment.this, GameConfigCache.getInstance().findItemByArea("R"));
                    rankDialog.show();
                    hideViews();
                    break;
                case R.id.action_gift:
                    ReceivedGiftActivity.launch(getActivity());
                    break;
                case R.id.action_more_time_card:
                    WUser user = AccountManager.getInstance().getUser();
                    // The second argument is 0 when the stored month-card expiry is 0 and 1 for
                    // any other value; refreshMonthCard keeps that expiry up to date.
                    MoreTimeCardDialog dialog = new MoreTimeCardDialog(getContext(), (user.mon_card_expire == 0 ? 0 : 1));
                    dialog.show();
                    break;
                case R.id.action_help:
                    HelpActivity.launch(getContext());
                    break;
                case R.id.action_search:
                    SearchRoomDialog searchDialog = new SearchRoomDialog(getActivity());
                    // ADJUST_RESIZE lets the soft keyboard shrink the dialog window rather than
                    // cover its input field. The window is null-checked before use.
                    if (searchDialog.getWindow() != null) {
                        searchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                    searchDialog.show();
                    break;
                case R.id.action_setting:
                    SettingDialog settingDialog = new SettingDialog(HomeGameFragment.this);
                    settingDialog.show();
                    // The listener is added after show but still runs on dismiss. If the user
                    // logged out in settings, dismissal opens login through the host activity,
                    // which must be a MainActivity for this cast.
                    settingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (!AccountManager.getInstance().isLogin()) {
                                ((MainActivity) getActivity()).launchLogin();
                            }
                        }
                    });
                    break;
                case R.id.action_mirror:
                    // Persisting the flag stops initData from showing the mirror notice on later
                    // starts.
                    PreferenceUtils.instance().putBoolean("status_mirror_used", true);
                    mIvMirrorNotice.setVisibility(View.GONE);
                    PreviewActivity.launch(getContext());
                    stopPlayBgMusic();
                    hideViews();
                    break;
                case R.id.action_invite_new_user:
                    // The red point is hidden only locally; loadDataFromNetwork shows it again if
                    // the server still reports a reward.
                    mInviteNewUserView.hideRedPoint();
                    InviteNewUserActivity.launch(getContext());
                    break;
                case R.id.action_sign:
                    // As with the invite button, the server's can_sign flag shows this point again
                    // on the next load.
                    mSignView.hideRedPoint();
                    DailyBonusActivity.launch(getContext());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles in-app local broadcasts. bg_music_switch reads the current music setting and starts
     * or stops playback to match. show_home_container brings back the views that hideViews made
     * invisible.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "bg_music_switch")) {
                if (!MusicSettings.getSwitchGameMusicBg()) {
                    stopPlayBgMusic();
                } else {
                    startPlayBgMusic();
                }
            } else if (TextUtils.equals(intent.getAction(), "bg_music_stop")) {
                stopPlayBgMusic();
            } else if (TextUtils.equals(intent.getAction(), "refresh_month_card")) {
                refreshMonthCard();
            } else if (TextUtils.equals(intent.getAction(), "show_home_container")) {
                showViews();
            }
        }
    };

    /**
     * Handles system broadcasts. Music stops when system dialogs close for the home key, recent
     * apps, lock or assist reasons, and when the screen turns off. Any other reason is ignored.
     */
    private BroadcastReceiver mHomeWatcher = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (TextUtils.equals(reason, "homekey")) {
                    stopPlayBgMusic();
                } else if (TextUtils.equals(reason, "recentapps")) {
                    stopPlayBgMusic();
                } else if (TextUtils.equals(reason, "lock")) {
                    stopPlayBgMusic();
                } else if (TextUtils.equals(reason, "assist")) {
                    stopPlayBgMusic();
                }
            } else if (TextUtils.equals(intent.getAction(), Intent.ACTION_SCREEN_OFF)) {
                stopPlayBgMusic();
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_game;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy, so it also receives broadcasts while
        // the fragment is hidden or in the background.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("bg_music_switch");
        intentFilter.addAction("bg_music_stop");
        intentFilter.addAction("refresh_month_card");
        intentFilter.addAction("show_home_container");
        LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).registerReceiver(mBroadcastReceiver, intentFilter);

        // A system receiver needs a Context, so registration is skipped when there is none.
        // onDestroy repeats the same null check before unregistering.
        if (getContext() != null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            getContext().registerReceiver(mHomeWatcher, intentFilter);
        }
    }

    @Override
    protected void initView() {
        mCarouselViewPager = $(R.id.carousel_view_pager);
        mCarouselDotView = $(R.id.dot_view);
        mClockView = $(R.id.clock_view);
        mMoreTimeCardEffect = $(R.id.more_time_card_effect);
        mMoreTimeCardView = $(R.id.more_time_card_tip);
        mRankTimeTip = $(R.id.rank_time_tip);
        mRankTimeDesc = $(R.id.rank_time_desc);
        mHornTextSwitcher = $(R.id.horn_text_switcher);
        mContainerView = $(R.id.container);
        mBannerView = $(R.id.banner);
        mBannerDecoration = $(R.id.fl_banner_decoration);
        mQuickStartBtn = $(R.id.action_quick_start);
        mIvMirrorNotice = $(R.id.iv_mirror_notice);
        mInviteNewUserView = $(R.id.red_point_img_invite);
        mSignView = $(R.id.red_point_img_sign);

        // Dots are 2 dp apart, 4 dp tall and 8 dp wide, converted to pixels.
        mCarouselDotView.setDotNormal(R.drawable.banner_dot_normal);
        mCarouselDotView.setDotSelected(R.drawable.banner_dot_selected);
        mCarouselDotView.setLeftMargin(qsbk.app.core.utils.ScreenUtils.dp2Px(2));
        mCarouselDotView.setDotHeight(qsbk.app.core.utils.ScreenUtils.dp2Px(4));
        mCarouselDotView.setDotWide(qsbk.app.core.utils.ScreenUtils.dp2Px(8));
        mQuickStartBtn.setOnClickListener(mListener);
        $(R.id.action_more_time_card).setOnClickListener(mListener);
        $(R.id.action_help).setOnClickListener(mListener);
        $(R.id.action_search).setOnClickListener(mListener);
        $(R.id.action_rank).setOnClickListener(mListener);
        $(R.id.action_gift).setOnClickListener(mListener);
        $(R.id.action_setting).setOnClickListener(mListener);
        $(R.id.action_mirror).setOnClickListener(mListener);
        $(R.id.action_invite_new_user).setOnClickListener(mListener);
        $(R.id.action_sign).setOnClickListener(mListener);

        mCarouselViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Pager positions can run past the banner count, so the dot index wraps: with 3
                // banners, page 7 selects dot 1. The isEmpty guard avoids a modulo by zero.
                if (!mBanners.isEmpty()) {
                    mCarouselDotView.setSelectedDot(position % mBanners.size());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A blank banner gives the pager one page before the server replies. With one banner or
        // none, the dots are hidden.
        mBanners.add(new Banner());
        // Returning POSITION_NONE makes ViewPager drop and rebuild every page on
        // notifyDataSetChanged, so replaced banners actually appear.
        mCarouselAdapter = new BannerPagerAdapter(this, mCarouselViewPager, mBanners) {
            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        };
        mCarouselViewPager.setAdapter(mCarouselAdapter);
        mCarouselDotView.setDotCount(mBanners.size());
        mCarouselDotView.setVisibility(mBanners.size() <= 1 ? View.GONE : View.VISIBLE);

        mCarouselAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initData() {
        // Logs into IM only when no IM user is logged in. On success the message listener is
        // added. On failure the error is only logged and no listener is added.
        if (TextUtils.isEmpty(TIMManager.getInstance().getLoginUser())) {
            TIMManager.getInstance().login(String.valueOf(AccountManager.getInstance().getUserId()), AccountManager.getInstance().getUserSig(), new TIMCallBack() {
                @Override
                public void onError(int code, String desc) {
                    Logger.d("timsdk", "login failed. code: " + code + " errmsg: " + desc);
                }

                @Override
                public void onSuccess() {
                    Logger.d("timsdk", "login succ");
                    addImMessageListener();
                }
            });
        } else {
            addImMessageListener();
        }
        // Runs whatever the IM login result is, since it does not depend on IM.
        loadDataFromNetwork();

        // When RecoveryHelper reports a room, needRecovery is set first, then RoomActivity opens
        // with the area name derived from the room id.
        RecoveryHelper.recoveryIfNeed(new RecoveryHelper.RecoveryListener() {
            @Override
            public void onRecovery(String roomId, int roomInfo, int roomAnchor) {
                needRecovery = true;
                RoomActivity.launch(getActivity(), roomId, GameRoleAreaUtils.getAreaName(roomId), roomInfo, roomAnchor);
            }
        });

        // The notice stays visible until the mirror button has been tapped once.
        if (!PreferenceUtils.instance().getBoolean("status_mirror_used", false)) {
            mIvMirrorNotice.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The guide's request replays a quick-start tap, which also stops the music and hides the home
        // views.
        if (requestCode == GuideActivity.SHOW_GUIDE) {
            mQuickStartBtn.performClick();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the conversation wrapper before registering the listener, because the listener reads
     * its unread count for every batch.
     */
    private void addImMessageListener() {
        TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, "werewolf_admin");
        mConversation = new TIMConversationExt(conversation);

        TIMManager.getInstance().addMessageListener(mImListener = new TIMMessageListener() {
            @Override
            public boolean onNewMessages(List<TIMMessage> list) {
                Logger.d("timsdk", "getMessage succ. size: " + (list != null ? list.size() : 0));
                if (list != null && list.size() > 0) {
                    long unreadNum = mConversation.getUnreadMessageNum();
                    // Only the first min(batch size, unread count) messages are checked; with 5
                    // new messages and 2 unread, indexes 0 and 1 are read.
                    for (int i = 0; i < list.size() && i < unreadNum; i++) {
                        TIMMessage message = list.get(i);
                        // IM time is in seconds, so it is multiplied by 1000L as a long to compare
                        // with the millisecond cutoff without int overflow.
                        if (message != null && message.getMsg() != null && message.getMsg().time() * 1000L > mInitTime) {
                            if (message.getElementCount() > 0) {
                                // Only element 0 is read, cast to a custom element. Its bytes are
                                // decoded with the platform default charset.
                                TIMCustomElem elem = (TIMCustomElem) (message.getElement(0));
                                String imMsg = new String(elem.getData());
                                try {
                                    Logger.d("timsdk", imMsg);
                                    JSONObject data = new JSONObject(imMsg);
                                    // A message without Type or Data is skipped and is not marked
                                    // read.
                                    if (data.isNull("Type") || data.isNull("Data")) {
                                        continue;
                                    }
                                    int type = data.optInt("Type", -1);
                                    // Type defaults to -1 when missing or not an int. setRead
                                    // follows the dispatch, so a JSONException leaves the message
                                    // unread.
                                    onNewImMessage(type, data.optJSONObject("Data").toString());
                                    setRead(message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Type 1 is parsed as a ChatGroup and queued on the horn switcher when both exist. All other
     * types are ignored.
     */
    private void onNewImMessage(int type, String data) {
        switch (type) {
            case 1://喇叭消息
                ChatGroup chatGroup = JsonUtils.fromJson(data, ChatGroup.class);
                if (chatGroup != null && mHornTextSwitcher != null) {
                    mHornTextSwitcher.addMessage(chatGroup);
                }
                break;
        }
    }

    /**
     * Marks one message read on the IM server. Both outcomes are only logged.
     */
    public void setRead(TIMMessage message) {
        if (message == null || mConversation == null) return;
        mConversation.setReadMessage(message, new TIMCallBack() {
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

    /**
     * Each resume re-shows the views, moves the IM cutoff to one minute before now, asks for game
     * config (throttled to every 30 minutes), may show the guide and reloads rank data.
     */
    @Override
    public void onResume() {
        super.onResume();
        showViews();
        mInitTime = System.currentTimeMillis() - 60 * 1000;
        requestGameItemFromServer();
        // The guide is considered only once the more_time_received flag has been stored as true.
        if (PreferenceUtils.instance().getBoolean("more_time_received", false)) {
            showGuide();
        }
        refreshRankData();
    }

    private void showGuide() {
        // The 100 ms delay gives the button time to lay out. A zero-size visible rect means the
        // button is not on screen, and the guide is then skipped.
        mQuickStartBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The guide needs all three: no room recovery, zero experience, and no earlier
                // home guide.
                if (!needRecovery && AccountManager.getInstance().getExp() == 0 && !PreferenceUtils.instance().getBoolean("guide_home", false)) {
                    ArrayList<Rect> rects = new ArrayList<>();
                    ArrayList<String> desc = new ArrayList<>();
                    Rect rect = new Rect();
                    mQuickStartBtn.getGlobalVisibleRect(rect);
                    if (rect.width() > 0 && rect.height() > 0) {
                        // Trims the highlight 8 dp from the top and 5 dp from the bottom of the
                        // button's on-screen bounds.
                        rect.top += AppHelper.dp2Int(8);
                        rect.bottom -= AppHelper.dp2Int(5);
                        rects.add(rect);
                        desc.add("玩标准和私房请点击这里～");
                    }
                    if (rects.size() > 0 && getActivity() != null) {
                        GuideActivity.launch(getActivity(), rects, desc);
                        // The flag is saved only after the guide launches, so a skipped attempt is
                        // tried again on a later resume.
                        PreferenceUtils.instance().putBoolean("guide_home", true);
                    }
                }
            }
        }, 100);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        startPlayBgMusic();
    }

    /**
     * Undoes what onCreate and addImMessageListener registered. Cancelling the countdown stops a
     * pending onFinish from calling refreshRankData after destruction.
     */
    @Override
    public void onDestroy() {
        TIMManager.getInstance().removeMessageListener(mImListener);
        LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).unregisterReceiver(mBroadcastReceiver);
        if (getContext() != null) {
            getContext().unregisterReceiver(mHomeWatcher);
        }
        if (mCarouselViewPager != null) {
            mCarouselViewPager.setLifeCycle(2);
        }
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Fragment has no such callback, so this runs only when called from outside. When focus is
     * lost or the fragment is hidden, the clock stops and the carousel gets lifecycle 1. When
     * focused and visible, music and clock start, it gets 0 and the views are shown.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus || isHidden()) {
            mClockView.stopTimeAnim();
            mCarouselViewPager.setLifeCycle(1);
        } else {
            startPlayBgMusic();
            mClockView.startTimeAnim();
            mCarouselViewPager.setLifeCycle(0);
            showViews();
        }
    }

    private void hideViews() {
        // Runs 100 ms later and uses INVISIBLE rather than GONE, so the layout keeps its space.
        // Each view changes only if it is still VISIBLE when the runnable runs.
        mContainerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mContainerView != null && mContainerView.getVisibility() == View.VISIBLE) {
                    mContainerView.setVisibility(View.INVISIBLE);
                }
                if (mBannerView != null && mBannerView.getVisibility() == View.VISIBLE) {
                    mBannerView.setVisibility(View.INVISIBLE);
                }
                if (mBannerDecoration != null && mBannerDecoration.getVisibility() == View.VISIBLE) {
                    mBannerDecoration.setVisibility(View.INVISIBLE);
                }
            }
        }, 100);
    }

    private void showViews() {
        // Runs at once, unlike hideViews, and touches only views that are not already VISIBLE.
        if (mContainerView != null && mContainerView.getVisibility() != View.VISIBLE) {
            mContainerView.setVisibility(View.VISIBLE);
        }
        if (mBannerView != null && mBannerView.getVisibility() != View.VISIBLE) {
            mBannerView.setVisibility(View.VISIBLE);
        }
        if (mBannerDecoration != null && mBannerDecoration.getVisibility() != View.VISIBLE) {
            mBannerDecoration.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Sends two independent requests, user-on-enter data and sticker config, then the month-card
     * request. None waits for another.
     */
    private void loadDataFromNetwork() {
        wrapRequest(ApiManager.getInstance().getAccountLoader().getUserWhenEnter())
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onSuccess(JSONObject data) {
                        // Banners change only when the key is present; if parsing returns null the
                        // old list stays. Dot count and visibility are updated after the adapter
                        // so they match the new size.
                        if (!data.isNull("banners")) {
                            JSONArray jsonArray = data.optJSONArray("banners");
                            List<Banner> temp = JsonUtils.fromJson(jsonArray.toString(), new TypeToken<ArrayList<Banner>>() {
                            });
                            if (temp != null) {
                                mBanners.clear();
                                mBanners.addAll(temp);
                            }
                            if (mBanners.isEmpty()) {
                                mBanners.add(new Banner());
                            }
                            mCarouselAdapter.notifyDataSetChanged();
                            mCarouselDotView.setDotCount(mBanners.size());
                            mCarouselDotView.setVisibility(mBanners.size() <= 1 ? View.GONE : View.VISIBLE);
                            // Gift-list fetching is started only when the response carries
                            // banners.
                            GameConfigCache.getInstance().fetchGiftList();
                        }

                        // The more-time screen opens only when 0 < add_otc <= max_otc: add 30 with
                        // max 100 opens it, add 120 with max 100 does not. Missing keys read as 0,
                        // so nothing opens.
                        int addCoin = data.optInt("add_otc");
                        int maxAdd = data.optInt("max_otc");
                        if (addCoin > 0 && addCoin <= maxAdd) {
                            MoreTimeActivity.launch(getActivity(), addCoin, maxAdd);
                        }

                        int canGetCardRewardFirst = data.optInt("can_get_card_reward", 0);
                        int canGetCardRewardTime = data.optInt("can_get_play_reward", 0);
                        // Either reward flag set to 1 shows the invite red point. Nothing here
                        // hides it.
                        if (canGetCardRewardFirst == 1 || canGetCardRewardTime == 1) {
                            mInviteNewUserView.showRedPoint();
                        }

                        int hasSign = data.optInt("can_sign", 0);
                        if (hasSign == 1) {
                            mSignView.showRedPoint();
                        }
                    }
                });
        
        wrapRequest(ApiManager.getInstance().getConfigLoader().getStikerConfig())
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onSuccess(JSONObject data) {
                        // The sticker config is handed to the cache as its raw JSON string.
                        GameConfigCache.getInstance().updateEffectItems(data.toString());
                    }
                });

        refreshMonthCard();
    }

    /**
     * Also triggered by the refresh_month_card broadcast, and skipped when not logged in. The
     * expiry is stored in AccountManager, where the more-time-card click reads it.
     */
    public void refreshMonthCard() {
        if (AccountManager.getInstance().isLogin()) {
            wrapRequest(ApiManager.getInstance().getConfigLoader().getMonthCardConfig()).subscribe(new ApiObserver() {
                @Override
                protected void onSuccess(JSONObject data) {
                    long expireTime = data.optLong("mon_card_expire");
                    AccountManager.getInstance().setMonthCardExpire(expireTime);
                    // A nonzero expiry means a card is active. The animation is cleared before it
                    // restarts so repeated refreshes do not stack. Zero hides the effect and shows
                    // the plain card label.
                    if (expireTime != 0) {
                        mMoreTimeCardEffect.setVisibility(View.VISIBLE);
                        mMoreTimeCardEffect.clearAnimation();
                        Animation a = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.more_card_effect_anim);
                        mMoreTimeCardEffect.startAnimation(a);
                        mMoreTimeCardView.setText("生效中...");
                    } else {
                        mMoreTimeCardEffect.clearAnimation();
                        mMoreTimeCardEffect.setVisibility(View.GONE);
                        mMoreTimeCardView.setText("加时月卡");
                    }
                }
            });
        }
    }

    private void refreshRankData() {
        wrapRequest(ApiManager.getInstance().getAccountLoader().getUserRankData())
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onSuccess(JSONObject data) {
                        // The raw response is cached under rank_info before any UI change, and
                        // only if it parses.
                        UserRankInfo rankInfo = JsonUtils.fromJson(data.toString(), UserRankInfo.class);
                        if (rankInfo != null) {
                            PreferenceUtils.instance().putString("rank_info", data.toString());
                            // The text counts down to the start when open is 0 or exactly three
                            // cups are present; otherwise it counts down to the end. ts is the
                            // seconds left for that countdown.
                            if (rankInfo.open == 0 || (rankInfo.cups != null && rankInfo.cups.size() == 3)) {
                                mRankTimeTip.setText("离开始还有");
                            } else {
                                mRankTimeTip.setText("离结束还有");
                            }
                            startCountDown(rankInfo.ts);
                        }
                    }
                });
    }

    private CountDownTimer mCountDownTimer;

    private void startCountDown(long ts) {
        // A non-positive ts leaves any running timer untouched.
        if (ts > 0) {
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            //多延长0.5秒
            mCountDownTimer = new CountDownTimer(ts * 1000 + 500, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    mRankTimeDesc.setText(getTimeDesc(millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    // Fetching again starts the next countdown whenever the server returns a
                    // positive ts.
                    refreshRankData();
                }
            };
            mCountDownTimer.start();
        }
    }

    /**
     * At 3600 s or more it shows hours and minutes and drops the seconds: 3725 gives "1时2分". From
     * 60 s it shows minutes and seconds: 125 gives "2分5秒". Below 60 s it shows seconds only: 45
     * gives "45秒".
     */
    private String getTimeDesc(long sec) {
        if (sec >= 3600) {
            return String.format("%d时%d分", sec / 3600, sec % 3600 / 60);
        } else if (sec >= 60) {
            return String.format("%d分%d秒", sec / 60, sec % 60);
        } else {
            return String.format("%d秒", sec);
        }
    }

    private void requestGameItemFromServer() {
        // A null timer skips the wait. The timer is replaced before the request is sent, so
        // resumes within the next 30 minutes do not send it again.
        if (mUpdateTime == null || mUpdateTime.getDelta() >= UPDATE_CONFIG_TIME_LIMIT) {
            mUpdateTime = new qsbk.app.core.utils.RefreshTimer();
            wrapRequest(ApiManager.getInstance().getConfigLoader().getGameConfig())
                    .subscribe(new ApiObserver() {
                        @Override
                        protected void onSuccess(JSONObject data) {
                            ConfigResponse config = JsonUtils.fromJson(data.toString(), ConfigResponse.class);
                            if (config != null) {
                                // The cache is updated only when the response parses into a
                                // ConfigResponse.
                                GameConfigCache.getInstance().updateConfig(config);
                            }
                        }

                        @Override
                        protected void onFailed(int code, String msg) {
                            // The retry counter is never reset in this class, so the limit of
                            // three applies across the whole lifetime of the fragment.
                            // Cleared so the retry below passes the 30-minute check.
                            mUpdateTime = null;
                            if (retry.incrementAndGet() <= 3) {
                                // Each retry is sent at once, with no delay between attempts.
                                requestGameItemFromServer();
                            }
                        }
                    });
        }
    }

    /**
     * Called from the music-switch broadcast, window focus and hidden-state changes.
     */
    public void startPlayBgMusic() {
        WerewolfMusicManager.getInstance().playHomeBgMusic();
    }

    /**
     * Called from the receivers and from clicks that open a room, the room index or the mirror
     * preview.
     */
    public void stopPlayBgMusic() {
        WerewolfMusicManager.getInstance().stopHomeBgMusic();
    }
}
