/*
 * Runs the app's five-tab home screen and the background work tied to it. onCreate registers a
 * local broadcast receiver and sets up HTTP DNS with one of two fetchers. initView and initData
 * build the tabs, and initData also starts delayed push binding, the voice engine and a
 * five-second memory-trimming loop. Each onResume re-checks login, IM sign-in, self-update,
 * month-card expiry and any cached invite. The receiver, intent extras and tab switches all feed a
 * small set of helpers (fromIntent, animTab, showInviteView, updateUnreadCount), and these helpers
 * read mTabHost, mHeaderView and mInviteView, so they only work once initView has run.
 */
package qsbk.app.werewolf.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.reflect.TypeToken;
import com.qiushibaike.network.httpdns.AliHttpDnsFetcher;
import com.qiushibaike.network.httpdns.DnsResult;
import com.qiushibaike.network.httpdns.DnsResultListener;
import com.qiushibaike.network.httpdns.HttpDnsFetcher;
import com.qiushibaike.network.httpdns.HttpDnsManager;
import com.qiushibaike.network.httpdns.QcHttpDnsFetcher;
import com.qiushibaike.statsdk.StatAgent;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.ext.message.TIMManagerExt;
import com.youme.voiceengine.VoiceEngineService;
import com.youme.voiceengine.api;

import java.util.concurrent.atomic.AtomicInteger;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.core.widget.FragmentTabHost;
import qsbk.app.werewolf.AppController;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.MonthCardInvalidDialog;
import qsbk.app.werewolf.model.GameOverMessage;
import qsbk.app.werewolf.model.InviteContent;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.push.PushHelper;
import qsbk.app.werewolf.ui.common.RequestPermissionsActivity;
import qsbk.app.werewolf.ui.fragment.HomeFriendFragment;
import qsbk.app.werewolf.ui.fragment.HomeGameFragment;
import qsbk.app.werewolf.ui.fragment.HomePersonFragment;
import qsbk.app.werewolf.ui.fragment.HomeRankFragment;
import qsbk.app.werewolf.ui.fragment.HomeWatchFragment;
import qsbk.app.werewolf.ui.login.EditAvatarAndNameActivity;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.LogicalSocketClient;
import qsbk.app.werewolf.utils.NotificationHelper;
import qsbk.app.werewolf.utils.PingUtils;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.HomeHeaderView;
import qsbk.app.werewolf.widget.InviteView;

/**
 * Extends RequestPermissionsActivity, whose lifecycle calls getLayoutId, initView and initData,
 * and also supplies mHandler, postDelayed, wrapRequest and isOnResume.
 */
public class MainActivity extends RequestPermissionsActivity
        implements TabHost.OnTabChangeListener {
    private final String TAG = MainActivity.class.getSimpleName();

    /**
     * Tab ids. The same strings serve as tab tags, as the View tags checked in animTab, and as
     * fragment tags for findFragmentByTag.
     */
    public static final String TAB_RANK = "rank";
    public static final String TAB_WATCH = "watch";
    public static final String TAB_GAME = "game";
    public static final String TAB_FRIEND = "friend";
    public static final String TAB_PERSON = "person";
    public static final String TAB_AREA = "area";

    /**
     * Local broadcast action that is registered in onCreate and accepted by the receiver.
     */
    public static final String MONTH_CARD_EXPIRE = "month_card_expire";

    public static final int REQUEST_CODE_LOGIN = 1001;
    public static final int REQUEST_CODE_ROOM = 1002;

    /**
     * Intent extra keys. fromIntent reads TAB_TARGET_SELECT to choose a tab, and the receiver and
     * fromIntent use the "invite_data" literal that matches INVITE_DATA.
     */
    public static final String TAB_TARGET_SELECT = "tab_target_select";
    public static final String TAB_TARGET_VALUE = "tab_target_value";

    public static final String INVITE_DATA = "invite_data";

    /**
     * Child indexes in the tab widget. They are only correct because initTab adds the tabs in
     * exactly this order.
     */
    private final static int TAB_RANK_POS = 0;
    private final static int TAB_WATCH_POS = 1;
    private final static int TAB_GAME_POS = 2;
    private final static int TAB_FRIEND_POS = 3;
    private final static int TAB_PERSON_POS = 4;

    private FragmentTabHost mTabHost;
    private InviteView mInviteView;

    /**
     * Set to the tab id at the end of each onTabChanged call.
     */
    private String mCurrentTab = TAB_GAME;
    private String mLastTab = TAB_GAME;

    private HomeHeaderView mHeaderView;
    /**
     * Routes each local broadcast by action. It is registered in onCreate and unregistered in
     * onDestroy, and an action with no matching branch is ignored.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.equals(action, "game_over")) {
                if (AccountManager.getInstance().isLogin()) {
                    if (AccountManager.getInstance().getUser() instanceof WUser) {
                        WUser self = AccountManager.getInstance().getUser();
                        GameOverMessage message = new GameOverMessage();
                        // A missing "data" extra defaults to 2. GameOverMessage decides which
                        // group won, and at most one of the three win counters on the cached user
                        // is incremented.
                        message.win = intent.getIntExtra("data", 2);
                        if (message.isGoodGroupWin()) {
                            self.h_win++;
                        } else if (message.isWolfGroupWin()) {
                            self.w_win++;
                        } else if (message.isLoversWin()) {
                            self.l_win++;
                        }
                    }

                    // Runs whenever the user is logged in, even if the cached user is not a WUser.
                    // The server response then replaces the cached user, together with the local
                    // increment above.
                    refreshFromServer(AccountManager.getInstance().getUserId());
                }
            } else if (TextUtils.equals(action, "user_follow")) {
                Logger.d("push", "receive a message unread broadcast");
                String msg = intent.getStringExtra("message");
                if (!TextUtils.isEmpty(msg)) {
                    ToastUtils.show(msg);
                }

                int unread = intent.getIntExtra("unread", 0);
                // Shows the friend tab badge with the pushed count and updates the launcher badge.
                updateUnreadCount(unread, TAB_FRIEND);
            } else if (TextUtils.equals(action, "user_invite") || TextUtils.equals(action, "group_invite")) {
                // In the foreground the banner shows at once. Otherwise, if no game is in
                // progress, a notification is posted and the invite JSON is cached, and onResume
                // later shows the cached invite and deletes it. If a game is in progress, the
                // invite is dropped.
                InviteContent data = (InviteContent) intent.getSerializableExtra("invite_data");
                if (isOnResume) {
                    showInviteView(data);
                } else {
                    boolean inGame = AccountManager.getInstance().isInGame();
                    if (!inGame) {
                        Intent in = new Intent(JsonUtils.getInstance().getAppContext(), MainActivity.class);
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        in.putExtra("tab_target_select", "game");
                        in.putExtra("invite_data", data);
                        AppController.getInstance().getACache().put("invite_data", JsonUtils.toJson(data));
                        if (data.isGroupInvite) {
                            LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).sendBroadcast(new Intent("group_invite_resend"));
                        }

                        // The notification id must match the one that onResume cancels once the
                        // cached invite has been shown.
                        NotificationHelper.notification(JsonUtils.getInstance().getAppContext(), in, "", data.getMessage(), 12006);
                    }
                }
            } else if (TextUtils.equals(action, "qsbk.app.FORCE_LOGOUT")) {
                // Clears the account first, then opens the login flow from this activity.
                AccountManager.getInstance().logout();
                JsonUtils.getInstance().getUserInfoProvider().toLogin(MainActivity.this, 0);
            } else if (TextUtils.equals(action, "refresh_user_data")) {
                if (mHeaderView != null) {
                    mHeaderView.refreshUserDataFromServer();
                }
            } else if (TextUtils.equals(action, MONTH_CARD_EXPIRE)) {

            }
        }
    };
    /**
     * Time of the last back press that showed the exit toast. onBackPressed compares against it.
     */
    private long firstClickTime = 0;
    /**
     * Counts memory-loop ticks. The count is reset to 0 in each onResume.
     */
    private AtomicInteger mShrinkMemory = new AtomicInteger();

    /**
     * Opens the home screen on the game tab. Because of NEW_TASK it can be started from a
     * non-activity context.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra(TAB_TARGET_SELECT, TAB_GAME);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each action added here needs a branch in mBroadcastReceiver to have any effect.
        IntentFilter filter = new IntentFilter();
        filter.addAction("game_over");
        filter.addAction("user_follow");
        filter.addAction("user_invite");
        filter.addAction("group_invite");
        filter.addAction("refresh_user_data");
        filter.addAction(MONTH_CARD_EXPIRE);
        filter.addAction("qsbk.app.FORCE_LOGOUT");
        // Registered on the application context's LocalBroadcastManager, and onDestroy must
        // unregister it from that same manager.
        LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).registerReceiver(mBroadcastReceiver, filter);

        HttpDnsManager.instance().onCreate(getApplicationContext());

        // The parity of the clock picks Ali or Qc at random on each launch. The chosen label is
        // attached to every success and failure stat event, so the two services can be compared.
        boolean useAli = (System.currentTimeMillis() % 2 == 0);
        final String service = useAli ? "ali" : "qc";
        HttpDnsFetcher fetcher;
        if (useAli) {
            fetcher = new AliHttpDnsFetcher();
        } else {
            fetcher = new QcHttpDnsFetcher();
        }
        fetcher.setResultListener(new DnsResultListener() {
            @Override
            public void onSuccess(DnsResult result) {
                StatAgent.onEvent(JsonUtils.getInstance().getAppContext(), "httpdns", "success", result.domain, result.ip, service);
            }

            @Override
            public void onFailure(String host, Exception e) {
                StatAgent.onEvent(JsonUtils.getInstance().getAppContext(), "httpdns", "failed", host, e + "", service);
            }
        });
        // The fetcher is installed only after the manager's onCreate has been given the
        // application context.
        HttpDnsManager.instance().setFetcher(fetcher);
    }

    @Override
    protected void initView() {
        // setup must run before any addTab call. Tab fragments are placed in realtabcontent.
        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        mTabHost.setOnTabChangedListener(this);
        mHeaderView = findViewById(R.id.home_header);
        mInviteView = findViewById(R.id.invite_view);
    }

    /**
     * The order of these calls fixes the *_POS constants: rank 0, watch 1, game 2, friend 3,
     * person 4.
     */
    private void initTab() {
        addTab(TAB_RANK, AppHelper.getString(R.string.tab_rank), HomeRankFragment.class, R.drawable.ic_tab_rank_selector);
        addTab(TAB_WATCH, AppHelper.getString(R.string.tab_watch), HomeWatchFragment.class, R.drawable.ic_tab_watch_selector);
        addTab(TAB_GAME, AppHelper.getString(R.string.tab_home), HomeGameFragment.class, R.drawable.ic_tab_home_selector);
        addTab(TAB_FRIEND, AppHelper.getString(R.string.tab_friend), HomeFriendFragment.class, R.drawable.ic_tab_friend_selector);
        addTab(TAB_PERSON, AppHelper.getString(R.string.tab_person), HomePersonFragment.class, R.drawable.ic_tab_person_selector);
    }

    @Override
    protected void initData() {
        mHeaderView.refreshUserDataFromServer();

        mTabHost.getTabWidget().setDividerDrawable(null);
        mTabHost.setVisibility(View.VISIBLE);
        mTabHost.setBackgroundColor(getResources().getColor(R.color.color_23232e));
        initTab();

        // Selects the game tab explicitly before any intent is handled. fromIntent then only
        // switches tabs when the extra names another tab.
        mTabHost.setCurrentTab(TAB_GAME_POS);

        // Push binding is delayed by 3 s so it does not run during first layout.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PushHelper.toBindPushIfNot();
            }
        }, 3000);

        // Starts the voice engine service and calls api.init 100 ms after initData.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //开启语音房sdk引擎服务
                Intent intent = new Intent(MainActivity.this.getActivity(), VoiceEngineService.class);
                startService(intent);
                api.init("YOUR_YOUME_APP_KEY", "YOUR_YOUME_APP_SECRET");
            }
        }, 100);

        // Not animated on first creation, so animTab writes tab widths straight into the layout
        // params.
        fromIntent(getIntent(), false);

        checkUserInfo();

        // Memory loop. The first tick comes 5 s after initData and each later tick 5 s after the
        // previous one.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                long maxMemory = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
                long freeMemory = Runtime.getRuntime().freeMemory() / 1024L / 1024L;
                long totalMemory = Runtime.getRuntime().totalMemory() / 1024L / 1024L;

                Logger.d(TAG, "ontime memory max: " + maxMemory + ", free: " + freeMemory + ", total: " + totalMemory);

                // Example: maxMemory 512 MB gives a trigger of 128, capped to 64. While paused,
                // collection then runs when total < 5, or when free ≤ 8 MB and total ≥ 64 MB, or
                // when totalMemory > 256 MB.
                long trigger = maxMemory / 4L;
                trigger = trigger > 64 ? 64 : trigger; // trigger即使本来是256MB,也要限制到64MB

                int total = mShrinkMemory.incrementAndGet();
                // While in the foreground, every tick clears Fresco's memory caches and requests a
                // GC. In the background, the tick only requests a GC when the conditions above
                // hold.
                if (isOnResume) {
                    Fresco.getImagePipeline().clearMemoryCaches();
                    Runtime.getRuntime().gc();
                } else if (total < 5 || freeMemory <= trigger / 8L && totalMemory >= trigger || totalMemory > maxMemory / 2L) {
                    Runtime.getRuntime().gc();
                }

                // Stops rescheduling once the activity is finishing, which ends the loop.
                if (!isFinishing()) {
                    postDelayed(this, 5000);
                }
            }
        }, 5L * 1000L);
    }

    /**
     * Does nothing unless the user is logged in and "guide_home" is true. If "isFirst" is set, it
     * opens the editor in BIND mode after a third-party login (removing that flag) or in SETUP
     * mode otherwise, then clears "isFirst". If not, a user with gender "u" and birth 0 gets EDIT
     * mode after 500 ms.
     */
    private void checkUserInfo() {
        //登录后判断个人信息是否填写完整，不完整则进入编辑界面
        if (AccountManager.getInstance().isLogin()) {
            final WUser user = AccountManager.getInstance().getUser();
            boolean isFirst = PreferenceUtils.instance().getBoolean("isFirst", false);
            boolean isGuideHome = PreferenceUtils.instance().getBoolean("guide_home", false);
            if (isGuideHome) {
                if (isFirst && PreferenceUtils.instance().getBoolean("guide_home", false)) {
                    boolean isThird = PreferenceUtils.instance().getBoolean("isThirdLogin", false);
                    if (isThird) {
                        PreferenceUtils.instance().removeKey("isThirdLogin");
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                EditAvatarAndNameActivity.launch(MainActivity.this, EditAvatarAndNameActivity.StartType.BIND, user.name, user.avatar, true);
                            }
                        }, 500);
                    } else {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                EditAvatarAndNameActivity.launch(MainActivity.this, EditAvatarAndNameActivity.StartType.SETUP, user.name, user.avatar, true);
                            }
                        });
                    }
                    PreferenceUtils.instance().putBoolean("isFirst", false);
                } else if ("u".equals(user.gender) && 0 == user.birth) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EditAvatarAndNameActivity.launch(MainActivity.this, EditAvatarAndNameActivity.StartType.EDIT, user.name, user.avatar, false);
                        }
                    }, 500);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        fromIntent(intent, true);
    }

    /**
     * Does nothing until initView has created mTabHost. A missing or empty tab extra means the
     * game tab. Rank and person values switch no tab, but they are still passed to animTab.
     */
    private void fromIntent(Intent intent, boolean animated) {
        if (mTabHost == null) {
            return;
        }

        String tab = intent.getStringExtra(TAB_TARGET_SELECT);
        if (TextUtils.isEmpty(tab)) {
            tab = TAB_GAME;
        }
        if (TextUtils.equals(tab, TAB_WATCH)) {
            if (mTabHost.getCurrentTab() != TAB_WATCH_POS) {
                mTabHost.setCurrentTab(TAB_WATCH_POS);
            }
        } else if (TextUtils.equals(tab, TAB_GAME)) {
            if (mTabHost.getCurrentTab() != TAB_GAME_POS) {
                mTabHost.setCurrentTab(TAB_GAME_POS);
            }
        } else if (TextUtils.equals(tab, TAB_FRIEND)) {
            if (mTabHost.getCurrentTab() != TAB_FRIEND_POS) {
                mTabHost.setCurrentTab(TAB_FRIEND_POS);
            } else {
                // The friend tab is already showing, so instead of switching, a broadcast asks the
                // friend screen to open its followed list.
                Intent followedIntent = new Intent("to_followed_list");
                LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).sendBroadcast(followedIntent);
            }
        }

        InviteContent content = (InviteContent) intent.getSerializableExtra("invite_data");
        if (content != null) {
            showInviteView(content);
        }

        // Always called with the requested id, even when setCurrentTab was skipped because the tab
        // was already current.
        animTab(tab, animated);
    }

    /**
     * Allows only one recovery attempt per resume. The first IM login error sets it, and onResume
     * clears it.
     */
    private boolean mImRetryReconnect;

    @Override
    protected void onResume() {
        super.onResume();
        mHeaderView.refreshUserDataExceptAvatar();
        mImRetryReconnect = false;
        // Runs at most once per CHECK_UPDATE_INTERVAL, no matter how many times the activity
        // resumes.
        checkUpdate();

        initTimManger();

        // Picks up an invite that the receiver cached while the app was in the background. It is
        // removed so it is shown only once.
        String inviteJson = AppController.getInstance().getACache().getAsString("invite_data");
        if (!TextUtils.isEmpty(inviteJson)) {
            InviteContent inviteContent = JsonUtils.fromJson(inviteJson, new TypeToken<InviteContent>() {
            });
            if (inviteContent != null) {
                showInviteView(inviteContent);
            }
            AppController.getInstance().getACache().remove("invite_data");

            // Cancels the notification the receiver posted for that invite, using the same id.
            NotificationHelper.cancel(this, 12006);
        }
        if (AccountManager.getInstance().isLogin()) {
            PingUtils.getInstance().ping(null);
        } else {
            // Not logged in: launchLogin finishes this activity and opens the splash screen.
            launchLogin();
        }

        checkMonthCardExpire();
        // The counter restarts, so the unconditional background GC for total < 5 only covers the
        // first four ticks after this resume.
        mShrinkMemory.set(0);

        // Stores the server's "qrtc" flag, defaulting to 0 when the field is absent.
        wrapRequest(ApiManager.getInstance().getConfigLoader().getQrtcConfig()).subscribe(new ApiObserver() {
            @Override
            protected void onSuccess(JSONObject data) {
                PreferenceUtils.instance().putInt("qrtc_open", data.optInt("qrtc", 0));
            }
        });
    }

    private MonthCardInvalidDialog mMonthCardInvalidDialog;

    /**
     * Only runs for a logged-in user. When the server returns is_notice 1, it shows the expiry
     * dialog and asks the game fragment, if one exists, to reload its month card.
     */
    private void checkMonthCardExpire() {
        if (AccountManager.getInstance().isLogin()) {
            wrapRequest(ApiManager.getInstance().getConfigLoader().getMonthCardExpire()).subscribe(new ApiObserver() {
                @Override
                protected void onSuccess(JSONObject data) {
                    int isNotice = data.optInt("is_notice");
                    if (isNotice == 1) {
                        mMonthCardInvalidDialog = new MonthCardInvalidDialog(MainActivity.this, "您的加时月卡已到期");
                        mMonthCardInvalidDialog.show();

                        HomeGameFragment gameFragment = getHomeGameFragment();
                        if (gameFragment != null) {
                            gameFragment.refreshMonthCard();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Forwards the focus change to the game fragment when it exists.
        HomeGameFragment fragment = getHomeGameFragment();
        if (fragment != null) {
            fragment.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Sets the header mode for the selected tab. For the friend tab, a stored positive
     * "followUnread" count opens the fragment's followed tab, and then the badge is cleared.
     */
    @Override
    public void onTabChanged(String tabId) {
        mHeaderView.setVisibility(View.VISIBLE);

        if (TextUtils.equals(tabId, TAB_FRIEND)) {
            mHeaderView.setNormal();

            if (PreferenceUtils.instance().getInt("followUnread", 0) > 0) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAB_FRIEND);
                if (fragment instanceof HomeFriendFragment) {
                    ((HomeFriendFragment) fragment).toFollowedTab(PreferenceUtils.instance().getInt("followUnread", 0));
                }
            }

            // Passing 0 hides the friend badge and also resets the launcher badge to 0.
            updateUnreadCount(0, TAB_FRIEND);
        } else if (TextUtils.equals(tabId, TAB_WATCH)) {
            mHeaderView.setNormal();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAB_WATCH);
            if (fragment instanceof HomeWatchFragment) {
                ((HomeWatchFragment) fragment).refreshPopularRooms();
            }
        } else if (TextUtils.equals(tabId, TAB_RANK)) {
            mHeaderView.setRank();
        } else if (TextUtils.equals(tabId, TAB_PERSON)) {
            mHeaderView.setEdit();
        } else if (TextUtils.equals(tabId, TAB_GAME)) {
            mHeaderView.setNormal();
        }

        animTab(tabId, true);
        mCurrentTab = tabId;
    }

    /**
     * Gives the selected tab 2/6 of the screen width and every other tab 1/6. When anim is true,
     * only the old and new selected tabs are resized, by the animator below.
     */
    private void animTab(String tabId, boolean anim) {
        int screenWidth = ScreenUtils.getScreenWidth();

        TabWidget widget = mTabHost.getTabWidget();
        int max = 0, min = 0, parts = 6, sub = 2;

        View selectedTab = null, previousTab = null;
        for (int i = 0; i < widget.getChildCount(); ++i) {
            View view = widget.getChildTabViewAt(i);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (TextUtils.equals(view.getTag().toString(), tabId)) {
                // Example: screen width 1080 gives the selected tab 1080 × 2 / 6 = 360 and every
                // other tab 1080 / 6 = 180.
                int w = screenWidth * sub / parts;
                params.width = w;
                max = w;

                selectedTab = view;
            } else {
                int w = screenWidth / parts;
                // min and previousTab are set only for a tab whose width actually changes, which in
                // practice is the previously selected one.
                if (params.width != w) {
                    params.width = w;
                    min = w;

                    previousTab = view;
                }
            }

            // Without animation, the new widths are applied to every tab right away.
            if (!anim) {
                view.setLayoutParams(params);
            }
        }

        // Both views must be found. If the selected tab did not change, previousTab stays null and nothing
        // animates.
        if (anim && selectedTab != null && previousTab != null) {
            // The animation runs from 0 to the width difference (180 px in the example above). selectedTab
            // grows from min to max while previousTab shrinks from max to min, so their total width stays
            // constant.
            ValueAnimator animator = ValueAnimator.ofInt(0, max - min);
            // Each frame sets both widths from the same value, so their sum stays max + min for
            // all 300 ms.
            animator.setDuration(300);
            final int fmin = min;
            final View selectedView = selectedTab;
            final View previousView = previousTab;
            final int fmax = max;
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int add = (int) valueAnimator.getAnimatedValue();

                    ViewGroup.LayoutParams params1 = selectedView.getLayoutParams();
                    params1.width = fmin + add;
                    selectedView.setLayoutParams(params1);

                    ViewGroup.LayoutParams params2 = previousView.getLayoutParams();
                    params2.width = fmax - add;
                    previousView.setLayoutParams(params2);
                }
            });
            animator.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms exit. Example: a press at t = 0 shows the toast, a press at t
        // = 1500 exits, and a first press at t = 2500 would show the toast again.
        long currentTime = System.currentTimeMillis();
        if (currentTime - firstClickTime > 2000) {
            ToastUtils.show("再按一次退出程序...");
            firstClickTime = currentTime; // 重置时间
        } else {
            finishOrExit();
        }
    }

    @Override
    protected boolean isRequiredRequestPermissions() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            boolean forceQuit = data.getBooleanExtra("forceQuit", false);
            if (forceQuit) {
                finish();
            }
        } else if (requestCode == REQUEST_CODE_LOGIN) {
            HomeGameFragment fragment = getHomeGameFragment();
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the same manager used in onCreate and drops the receiver. HTTP DNS
        // teardown runs after super.onDestroy, and any exception it throws is caught.
        LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).unregisterReceiver(mBroadcastReceiver);
        mBroadcastReceiver = null;
        LogicalSocketClient.getInstance().detach();
        super.onDestroy();

        try {
            HttpDnsManager.instance().onDestroy(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when the user is logged in and the IM SDK reports no logged-in user, so repeated
     * resumes do not log in again. It opens local storage and then logs in with the user id and
     * the stored sig.
     */
    private void initTimManger() {
        if (AccountManager.getInstance().isLogin() && TextUtils.isEmpty(TIMManager.getInstance().getLoginUser())) {
            TIMManagerExt.getInstance().initStorage(String.valueOf(AccountManager.getInstance().getUserId()), new TIMCallBack() {
                @Override
                public void onError(int code, String desc) {
                    Logger.e("timsdk", "initStorage failed, code: " + code + "|descr: " + desc);
                }

                @Override
                public void onSuccess() {
                    Logger.i("timsdk", "initStorage succ");
                }
            });
            TIMManager.getInstance().login(
                    String.valueOf(AccountManager.getInstance().getUserId()),
                    AccountManager.getInstance().getUserSig(),
                    new TIMCallBack() {
                        @Override
                        public void onError(int code, String desc) {
                            Logger.d("timsdk", "login failed. code: " + code + " errmsg: " + desc);
                            // Only the first error per resume is handled. With debug logging, code
                            // 70005 fetches a new sig after 60 s and calls this method again. Code
                            // 70009 shows a toast. Any other code between 70000 and 80000,
                            // exclusive, only stores a new sig, which the next resume uses.
                            if (!mImRetryReconnect) {
                                mImRetryReconnect = true;
                                if (Logger.LOGGABLE && code == 70005) {
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            wrapRequest(ApiManager.getInstance().getAccountLoader().getUserSig())
                                                    .subscribe(new ApiObserver() {
                                                        @Override
                                                        protected void onSuccess(JSONObject data) {
                                                            String usersig = data.optString("usersig");
                                                            if (!TextUtils.isEmpty(usersig)) {
                                                                AccountManager.getInstance().setUserSig(usersig);
                                                                initTimManger();
                                                            }
                                                        }
                                                    });
                                        }
                                    }, 60 * 1000);
                                } else if (Logger.LOGGABLE && code == 70009) {
                                    ToastUtils.show("您切换了环境, 需杀死且重新打开应用消息才生效");
                                } else if (code > 70000 && code < 80000) {
                                    Logger.i("timsdk", "login check sig failed");
                                    wrapRequest(ApiManager.getInstance().getAccountLoader().getUserSig()).subscribe(new ApiObserver() {
                                        @Override
                                        protected void onSuccess(JSONObject data) {
                                            String usersig = data.optString("usersig");
                                            if (!TextUtils.isEmpty(usersig)) {
                                                AccountManager.getInstance().setUserSig(usersig);
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onSuccess() {
                            Logger.d("timsdk", "login succ");
                        }
                    });
        }
    }

    /**
     * Closes the home screen before opening the splash screen.
     */
    public void launchLogin() {
        finish();
        SplashActivity.launch(this);
    }

    /**
     * -1 makes the first check always pass. The interval is 600000 ms, which is 10 minutes.
     */
    private long mLastCheckUpdateTime = -1L;
    private static final long CHECK_UPDATE_INTERVAL = 600000L;

    private void checkUpdate() {
        if (System.currentTimeMillis() - mLastCheckUpdateTime >= CHECK_UPDATE_INTERVAL) {
            mLastCheckUpdateTime = System.currentTimeMillis();
            AppHelper.checkSelfUpdate(getActivity());
        }
    }

    /**
     * The fragment receives a Bundle that maps its tag to its label.
     */
    private void addTab(String tag, String txt, Class<?> clz, int iconResId) {
        Bundle b = new Bundle();
        b.putString(tag, txt);
        TabHost.TabSpec systemSpec = mTabHost.newTabSpec(tag);
        TabHost.TabSpec tabSpec = setIndicator(systemSpec, tag, txt, iconResId);
        mTabHost.addTab(tabSpec, clz, b);
    }

    /**
     * Builds the custom tab view. The outer divider is hidden on the first and last tabs, the
     * badge text uses the custom font, and the view is tagged with the tab id that animTab and
     * updateUnreadCount rely on.
     */
    public TabHost.TabSpec setIndicator(TabHost.TabSpec spec, String tag, String text, int iconResId) {
        View v = LayoutInflater.from(this).inflate(R.layout.item_tab, null);
        ImageView iv = v.findViewById(R.id.iv_tab);
        if (iv != null) {
            iv.setImageResource(iconResId);
        }

        if (TextUtils.equals(tag, TAB_RANK)) {
            v.findViewById(R.id.left).setVisibility(View.GONE);
        } else if (TextUtils.equals(tag, TAB_PERSON)) {
            v.findViewById(R.id.right).setVisibility(View.GONE);
        }

        TextView tv = v.findViewById(R.id.tv_tips);
        if (tv != null) {

            Typeface tfConfigFont = FontCache.getMFTongXinFont();
            tv.setTypeface(tfConfigFont);
        }

        TextView tv_desc = v.findViewById(R.id.tv_desc);
        if (tv_desc != null) {
            tv_desc.setText(text);
        }
        v.setTag(tag);
        return spec.setIndicator(v);
    }

    /**
     * Returns null until the game tab's fragment has been created by the tab host.
     */
    private HomeGameFragment getHomeGameFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag(TAB_GAME);
        if (f != null && f instanceof HomeGameFragment) {
            return (HomeGameFragment) f;
        }

        return null;
    }

    /**
     * Stops the home music, clears image caches and flushes stats. After 500 ms it either ends the
     * process when a restart is flagged, or requests a GC and finishes the task; finishAffinity
     * needs API 16, so older versions call finish.
     */
    public void finishOrExit() {
        WerewolfMusicManager.getInstance().stopHomeBgMusic();
        Fresco.getImagePipeline().clearMemoryCaches();
        StatAgent.forceReport(this);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (JsonUtils.getInstance().isRestart()) {
                    System.exit(0);
                } else {
                    Runtime.getRuntime().gc();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        finishAffinity();
                    } else {
                        finish();
                    }
                }
            }
        }, 500);
    }

    /**
     * Null content is ignored. Otherwise the banner is filled, slides down from -92 dp to 0 over
     * 500 ms, and the vibration pattern plays once, because repeat is -1.
     */
    private void showInviteView(InviteContent content) {
        if (content != null) {
            mInviteView.setData(content);
            mInviteView.setVisibility(View.VISIBLE);

            ObjectAnimator animator = ObjectAnimator.ofFloat(mInviteView, "translationY", new float[]{AppHelper.dp2Int(-92), 0});
            animator.setDuration(500);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.start();

            Vibrator vibrator = (Vibrator) getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(GameRoleAreaUtils.VIBRATE_PATTERN, -1);
        }
    }

    /**
     * A null "user" field leaves the cached user unchanged. Otherwise the parsed user replaces the
     * cached one and updates the header.
     */
    private void refreshFromServer(long userid) {
        wrapRequest(ApiManager.getInstance().getAccountLoader().getUserInfo(userid)).subscribe(new ApiObserver() {
            @Override
            protected void onSuccess(JSONObject data) {
                if (data.isNull("user")) {
                    return;
                }

                WUser user = JsonUtils.fromJson(data.optJSONObject("user").toString(), WUser.class);
                AccountManager.getInstance().setUser(user);
                mHeaderView.refreshUserData(user);
            }
        });
    }

    /**
     * The badge shows the count, capped as "99+" (for example 150 becomes "99+"), and is hidden at
     * 0 or when logged out. A logged-out user also forces the launcher badge to 0. Any exception
     * from the badger library is caught.
     */
    private void updateUnreadCount(int unread, String tab) {
        int i = getTab(tab);
        View tabView = mTabHost.getTabWidget().getChildAt(i);
        if (tabView != null) {
            TextView tv = tabView.findViewById(R.id.tv_tips);
            if (AccountManager.getInstance().isLogin()) {
                if (unread > 0) {
                    if (unread > 99) {
                        tv.setText("99+");
                    } else {
                        tv.setText(String.valueOf(unread));
                    }
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
            } else {
                tv.setVisibility(View.GONE);
                unread = 0;
            }

            try {
                ShortcutBadger.applyCount(getApplicationContext(), unread);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a tab id to its widget index. Any unknown or null id falls back to the game tab's
     * position.
     */
    private int getTab(String tab) {
        int i = TAB_GAME_POS;
        if (TAB_RANK.equals(tab)) {
            i = TAB_RANK_POS;
        } else if (TAB_WATCH.equals(tab)) {
            i = TAB_WATCH_POS;
        } else if (TAB_GAME.equals(tab)) {
            i = TAB_GAME_POS;
        } else if (TAB_FRIEND.equals(tab)) {
            i = TAB_FRIEND_POS;
        } else if (TAB_PERSON.equals(tab)) {
            i = TAB_PERSON_POS;
        }

        return i;
    }
}
