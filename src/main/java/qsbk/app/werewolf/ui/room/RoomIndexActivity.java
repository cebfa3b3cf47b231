/*
 * Drives the lobby screen between the home screen and a game: the player picks an area, starts a
 * solo or ranking match, or forms or joins a group, invites friends and starts a private room. All
 * server traffic goes through the LogicalSocketClient singleton; setLogicalListener installs one
 * listener whose onConnect posts a pending action and whose messages handleMessage routes by
 * numeric type to the area, match-search, match-success and group helper views. The helper views
 * are created lazily from ViewStubs the first time they are shown, so each helper field may be
 * null and is checked before use. Shared fields such as mArea, mGroupId and mRoomId decide which
 * branch a message takes, and startGame hands the assigned room to RoomActivity before this
 * activity finishes.
 */
package qsbk.app.werewolf.ui.room;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.youme.voiceengine.mgr.YouMeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import qsbk.app.core.model.Share;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppVersion;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.RefreshTimer;
import qsbk.app.core.utils.websocket.WebSocketHandler;
import qsbk.app.werewolf.AppController;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog2.ConfirmDialog;
import qsbk.app.werewolf.dialog2.IKnowDialog;
import qsbk.app.werewolf.dialog2.MatchFailedDialog;
import qsbk.app.werewolf.model.BaseMessage;
import qsbk.app.werewolf.model.CountDownMessage;
import qsbk.app.werewolf.model.ErrorMessage;
import qsbk.app.werewolf.model.ForbiddenMessage;
import qsbk.app.werewolf.model.GroupMatchMessage;
import qsbk.app.werewolf.model.HomeGameItem;
import qsbk.app.werewolf.model.InviteContent;
import qsbk.app.werewolf.model.MatchNotifyMessage;
import qsbk.app.werewolf.model.MatchResultMessage;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.PrivateRoomAreaChangeMessage;
import qsbk.app.werewolf.model.PrivateRoomCreateSuccess;
import qsbk.app.werewolf.model.PrivateRoomLeaveMessage;
import qsbk.app.werewolf.model.ServerRebootMessage;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.MainActivity;
import qsbk.app.werewolf.ui.SplashActivity;
import qsbk.app.werewolf.ui.common.GuideActivity;
import qsbk.app.werewolf.ui.common.ScreenShotListenActivity;
import qsbk.app.werewolf.ui.friend.select.SelectFriendCallback;
import qsbk.app.werewolf.ui.room.helper.AreaHelper;
import qsbk.app.werewolf.ui.room.helper.FriendInviteHelper;
import qsbk.app.werewolf.ui.room.helper.GroupRoomView;
import qsbk.app.werewolf.ui.room.helper.MatchSearchView;
import qsbk.app.werewolf.ui.room.helper.MatchSuccessView;
import qsbk.app.werewolf.ui.share.ShareActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.GameConfigCache;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.LogicalSocketClient;
import qsbk.app.werewolf.utils.NotificationHelper;
import qsbk.app.werewolf.utils.PermissionUtils;
import qsbk.app.werewolf.utils.PingUtils;
import qsbk.app.werewolf.utils.RecoveryHelper;
import qsbk.app.werewolf.utils.ServerUrls;
import qsbk.app.werewolf.utils.ThemeResources;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.utils.WerewolfSocketClient;
import qsbk.app.werewolf.widget.InviteView;
import qsbk.app.werewolf.widget.SoundClickListener;

/**
 * 房间首页：选择场次、匹配、组队和邀请好友
 *
 * @see RoomActivity
 */
public class RoomIndexActivity extends ScreenShotListenActivity implements
        DialogInterface.OnKeyListener, SelectFriendCallback {

    /**
     * State values passed through launch decide what the first connect does: STATE_PRIVATE and
     * STATE_GROUP open the group panel, STATE_SINGLE and STATE_RANKING start matching, and any
     * other value, including an empty one, leaves the area list showing.
     */
    public static final String STATE_SINGLE = "single";
    public static final String STATE_GROUP = "group";
    public static final String STATE_PRIVATE = "private";
    public static final String STATE_RANKING = "ranking";
    /**
     * Modes handed to GroupRoomView.bindView: CREATE_GROUP from the invite button or a group state
     * with no group id; JOIN_GROUP when a group id is known or the state is private.
     */
    public static final int CREATE_GROUP = 1;
    public static final int JOIN_GROUP = 2;
    /**
     * Intent extra keys written by the six-argument launch and read back in initData.
     */
    private static final String KEY_AREA = "area";
    private static final String KEY_STATE = "state";
    private static final String KEY_GROUP_ID = "group_id";
    private static final String TAG = RoomIndexActivity.class.getSimpleName();
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_FROM_WEB = "from_web";
    private AreaHelper mAreaHelper;
    private MatchSearchView mMatchHelper;
    private MatchSuccessView mMatchSuccessHelper;
    private RefreshTimer mHornTime;
    private FriendInviteHelper mFriendHelper;
    private GroupRoomView mGroupHelper;
    private TextView mStartCountDownView;
    private ViewStub mGroupStub;
    private ViewStub mFriendStub;
    private ViewStub mMatchStub;
    private ViewStub mMatchSuccessStub;
    private View mGroupLayout;
    private View mFriendLayout;
    private View mMatchLayout;
    private View mMatchSuccessLayout;
    private InviteView mInviteView;
    private View mAreaLayout;
    /**
     * Reconnect attempts counted by doConnect and capped at 5, so the default wait grows 1 s, 2 s,
     * 3 s, 4 s, 5 s and then stays at 5 s.
     */
    private int mRetryCount = 0;
    /**
     * Scheduled by doConnect. With network it connects only when the client is neither connected
     * nor marked disconnected; without network it reschedules itself through doConnect, so it
     * keeps polling at the growing retry delay until the network returns.
     */
    private Runnable mDoConnectRunnable = new Runnable() {
        @Override
        public void run() {
            // The delayed run can fire after the screen started closing; returning here keeps a
            // socket from being opened for a finishing activity.
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (NetworkUtils.getInstance().isNetworkAvailable()) {
                // A client marked disconnected was closed on purpose (by finish, the invite
                // confirm handler or a normal close), so this retry does not reopen it.
                if (!LogicalSocketClient.getInstance().isDisconnected() && !LogicalSocketClient.getInstance().isConnected()) {
                    LogicalSocketClient.getInstance().connect();
                }
            } else {
                doConnect();
            }
        }
    };
    private View mInviteBtn;
    private TextView mOnlineView;
    private int mOnlineNumber;
    /**
     * Handles the local "group_invite_resend" broadcast only while the activity is resumed. The
     * pending invite is read from the app cache under "invite_data" and one of four outcomes is
     * chosen from the current group and match state.
     */
    private BroadcastReceiver mNewGroupInviteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "group_invite_resend") && isOnResume) {
                String data = AppController.getInstance().getACache().getAsString("invite_data");
                if (!TextUtils.isEmpty(data)) {
                    // The invite is acted on only when parsing yields an object; an empty cache
                    // entry is ignored.
                    InviteContent inviteData = JsonUtils.fromJson(data, new TypeToken<InviteContent>(){});
                    if (inviteData != null) {
                        // An invite to the group the player is already in is dropped: the cache
                        // entry and its notification are cleared and no banner appears. During a
                        // solo quick match only the notification is cancelled, and during a group
                        // match nothing is done.
                        if (inviteData.content_id == mGroupId) {
                            AppController.getInstance().getACache().remove("invite_data");
                            NotificationHelper.cancel(RoomIndexActivity.this, 12006);
                        } else if (mMatchHelper != null && mMatchHelper.isShow() && mGroupId == 0) {
                            // 如果是快速匹配状态下，则自动拒绝邀请
                            NotificationHelper.cancel(RoomIndexActivity.this, 12006);
                        } else if (mGroupHelper != null && mGroupHelper.isMatching()) {
                            // 如果是房间匹配状态下，则忽略邀请
                        } else {
                            // The banner is shown before the cache entry and notification are
                            // cleared, so the same invite is not shown again on the next
                            // broadcast.
                            showInviteView(inviteData);
                            AppController.getInstance().getACache().remove("invite_data");
                            NotificationHelper.cancel(RoomIndexActivity.this, 12006);
                        }
                    }
                }
            }
        }
    };
    /**
     * Area code of the current selection or match. It is sent in solo, group and private-room
     * messages and chooses the RoomActivity area in startGame; ranking uses "R".
     */
    private String mArea;
    private String mState;
    /**
     * Turns true the first time a group message reaches an existing GroupRoomView. From then on
     * pingAndStartMatch sends a group match request without pinging, and startGame passes the flag
     * to RoomActivity.
     */
    private boolean mFromGroupMatch = false;
    /**
     * Lets the forbidden dialog's dismiss listener tell a dismissal after its countdown ended from
     * an earlier one.
     */
    private boolean mCountDownFinish = false;
    /**
     * Current group id, 0 when not in a group. A positive id makes cancelMatch use message 1023,
     * makes isGroupMaster depend on mPlayerMe, and together with mRoomId 0 makes finish send 1013.
     */
    private int mGroupId = 0;
    /**
     * Room assigned by a match or private start, 0 when none. doMatchNotify treats a nonzero id
     * outside the private state as a failed ready phase and resets it.
     */
    private int mRoomId = 0;
    private int mPlayerCount = 0;
    private Player mPlayerMe;
    /**
     * Horn cooldown countdown shown in the friend panel; each startCountDown replaces it and
     * onDestroy cancels it.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Set by message 1010 and cleared on the next connect. While set, socket errors and normal
     * closes neither reconnect nor quit, because a delayed reconnect is already scheduled.
     */
    private ServerRebootMessage mServerRebootMessage;
    private boolean mFromWeb = false;
    /**
     * True from the private-room start countdown (1037) until an error message (1017); while true,
     * back press only shows a toast.
     */
    private boolean isPrivateRoomStart = false;
    /**
     * Failed ping attempts in pingAndStartGroup; retries run while the incremented value is at
     * most 3, so the fourth failure shows the network error and closes the group panel.
     */
    private AtomicInteger retry = new AtomicInteger();

    /**
     * Each shorter overload fills defaults and delegates: empty area and state, group and room 0,
     * fromWeb false.
     */
    public static void launch(Context context) {
        launch(context, "", "");
    }

    public static void launch(Context context, String area, String state) {
        launch(context, area, state, 0);
    }

    public static void launch(Context context, String area, String state, int groupId) {
        launch(context, area, state, groupId, 0, false);
    }

    public static void launch(Context context, String area, String state, int groupId, int roomId) {
        launch(context, area, state, groupId, roomId, false);
    }

    /**
     * Stores all five extras, starts the activity without the default transition, and stops the
     * home background music before the lobby appears.
     */
    public static void launch(Context context, String area, String state, int groupId, int roomId, boolean fromWeb) {
        Intent intent = new Intent(context, RoomIndexActivity.class);
        intent.putExtra(KEY_AREA, area);
        intent.putExtra(KEY_STATE, state);
        intent.putExtra(KEY_GROUP_ID, groupId);
        intent.putExtra(KEY_ROOM_ID, roomId);
        intent.putExtra(KEY_FROM_WEB, fromWeb);
        context.startActivity(intent);
        AppHelper.noOverridePendingTransition(context);
        WerewolfMusicManager.getInstance().stopHomeBgMusic();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_room_index;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The voice engine is initialized with the application context before super.onCreate; a
        // failure is printed and ignored so the lobby still opens.
        try {
            YouMeManager.Init(this.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        mInviteBtn = findViewById(R.id.action_invite_friend);
        mOnlineView = (TextView) findViewById(R.id.online_number);
        mAreaLayout = findViewById(R.id.area_layout);
        mInviteView = (InviteView) findViewById(R.id.invite_view);
        mStartCountDownView = (TextView) findViewById(R.id.tv_count_down);
        mGroupStub = (ViewStub) findViewById(R.id.stub_group);
        mFriendStub = (ViewStub) findViewById(R.id.stub_friend);
        mMatchStub = (ViewStub) findViewById(R.id.stub_match);
        mMatchSuccessStub = (ViewStub) findViewById(R.id.stub_match_success);
    }

    @Override
    protected void initData() {
        // Unregistered in finish and again in onDestroy only when still registered.
        EventBus.getDefault().register(this);
        mAreaHelper = new AreaHelper(this);
        mAreaHelper.bindView(mAreaLayout);
        // The invite button opens a new group panel and the friend picker together.
        mInviteBtn.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                showGroupLayout(CREATE_GROUP);
                RoomIndexActivity.this.showFriendLayout();
            }
        });

        // Any game socket and previous logical connection are closed and the logical client is
        // re-attached to this activity before the listener below is installed.
        WerewolfSocketClient.getInstance().disconnect();
        LogicalSocketClient.getInstance().disconnect();
        LogicalSocketClient.getInstance().detach();
        LogicalSocketClient.getInstance().attach(this);

        mArea = getIntent().getStringExtra(KEY_AREA);
        mState = getIntent().getStringExtra(KEY_STATE);
        mGroupId = getIntent().getIntExtra(KEY_GROUP_ID, 0);
        mRoomId = getIntent().getIntExtra(KEY_ROOM_ID, 0);
        mFromWeb = getIntent().getBooleanExtra(KEY_FROM_WEB, false);

        // An empty area falls back to the first match area, and a private area is replaced by the
        // first private area from the config cache; the ranking state then forces "R" regardless.
        if (TextUtils.isEmpty(mArea)) {
            mArea = GameConfigCache.getInstance().getFirstMatchArea();
        } else if (GameRoleAreaUtils.isPrivateArea(mArea)) {
            mArea = GameConfigCache.getInstance().getFirstPrivateArea();
        }
        if (TextUtils.equals(mState, STATE_RANKING)) {
            mArea = "R";
        }

        // The runnable is posted on every connect, so a reconnect reapplies the launch state until
        // another listener replaces it, for example pingAndStartMatch passing null.
        setLogicalListener(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(mState)) {
                    if (TextUtils.equals(mState, STATE_PRIVATE)) {
                        showGroupLayout(JOIN_GROUP);
                    } else if (TextUtils.equals(mState, STATE_GROUP)) {
                        if (mGroupId > 0) {
                            showGroupLayout(JOIN_GROUP);
                        } else {
                            showGroupLayout(CREATE_GROUP);
                        }
                    } else if (TextUtils.equals(mState, STATE_SINGLE) || TextUtils.equals(mState, STATE_RANKING)) {
                        // Single and ranking states start matching at once and show the search
                        // view.
                        pingAndStartMatch();
                        showMatchLayout();
                    }
                }
            }
        });

        // The receiver is registered on the app context from JsonUtils; finish and onDestroy
        // unregister the same instance.
        LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).registerReceiver(
                mNewGroupInviteReceiver, new IntentFilter("group_invite_resend"));
    }

    @Override
    protected void onResume() {
        checkPermission();
        refreshOnLineNumber();
        if (mGroupHelper == null || !mGroupHelper.isShow()) {
            showGuide();
        }
        wrapRequest(ApiManager.getInstance().getConfigLoader().getQrtcConfig())
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onSuccess(JSONObject response) {
                        PreferenceUtils.instance().putInt("qrtc_open", response.optInt("qrtc", 0));
                    }
                });
        super.onResume();
    }

    private void showGuide() {
        // After 100 ms, for a level-1 account that has not seen the guide, GuideActivity is
        // pointed at the first area's rect. The preference is set only once a rect exists, so a
        // missing rect lets the guide try again on the next resume; onActivityResult then starts
        // matching.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                if (AccountManager.getInstance().getLevel() == 1
                        && !PreferenceUtils.instance().getBoolean(
                        "guide_game", false)) {
                    ArrayList<Rect> rects = new ArrayList<>();
                    ArrayList<String> texts = new ArrayList<>();

                    if (mAreaHelper != null) {
                        Rect rect = mAreaHelper.getFistIndexArea();
                        if (rect != null) {
                            rects.add(rect);
                            texts.add("开始游戏");
                            GuideActivity.launch(RoomIndexActivity.this, rects, texts);
                            PreferenceUtils.instance().putBoolean("guide_game",
                                    true);
                        }
                    }
                }
            }
        }, 100);
    }

    /**
     * Replaces the single message listener on the logical client. A non-null runnable is posted on
     * every connect, and the method ends by connecting when not already connected, so calling it
     * is also how a connection is opened or reopened.
     */
    private void setLogicalListener(final Runnable runnable) {
        LogicalSocketClient.getInstance().setOnMessageListener(new WebSocketHandler.WebSocketListener() {
            @Override
            public void onReceiveMessage(Object data) {
                // Messages arrive as BaseMessage subclasses chosen by the client; a null one is
                // skipped.
                BaseMessage message = (BaseMessage) data;
                if (message != null) {
                    handleMessage(message);
                }
            }

            @Override
            public void onConnect() {
                hideNetworkNotWell();
                // A successful connect ends any reboot wait, so later errors reconnect normally
                // again.
                mServerRebootMessage = null;
                if (runnable != null) {
                    postDelayed(runnable);
                }
            }

            @Override
            public void onDisconnect(int code, String reason) {
                Logger.d(TAG, String.format("%s, %s, %s", code, reason, mServerRebootMessage));
                // 403 returns to the splash screen with the token-expired toast; 401, 404, 405 and
                // 406 show the server's reason, or the same text when it is empty, and quit;
                // unknown codes are handled as errors.
                if (code == 403) {
                    SplashActivity.launch(getActivity());
                    ToastUtils.show(R.string.token_expired);
                    normalQuit();
                } else if (code == 401 || code == 404 || code == 405 || code == 406) {
                    ToastUtils.show(TextUtils.isEmpty(reason) ? getString(R.string.token_expired) : reason);
                    normalQuit();
                } else if (code == GameRoleAreaUtils.SOCKET_CLOSE_NORMAL) {
                    // During a server reboot the socket is not marked as closed on purpose, so
                    // the scheduled reconnect still connects.
                    if (mServerRebootMessage == null) {
                        LogicalSocketClient.getInstance().disconnect();
                        normalQuit();
                    }
                } else {
                    // Unknown close codes reuse the error path: network hint plus a scheduled
                    // reconnect.
                    onError(null);
                }
            }

            @Override
            public void onError(Exception e) {
                // The match views show the poor-network hint; a reconnect is scheduled only when
                // no reboot reconnect is pending.
                showNetworkNotWell();
                if (mServerRebootMessage == null) {
                    doConnect();
                }
            }
        });
        // Connect only when needed; an already open socket keeps the new listener without a new
        // onConnect, so the runnable does not run in that case.
        if (!LogicalSocketClient.getInstance().isConnected()) {
            LogicalSocketClient.getInstance().connect();
        }
    }

    private void handleMessage(BaseMessage message) {
        // Each case casts to the subclass the client built for that type. Some types reach more
        // than one helper, such as 1015 updating both area and group views, and 1022 reaching the
        // group view only while in a group.
        Logger.d(TAG, "match websocket receive message " + message.type);
        switch (message.type) {
            case 1004:
                doMatchSuccess((MatchResultMessage) message);
                break;
            // The group view is updated first, then doMatchFailure cancels locally and closes the
            // lobby.
            case 1005: // 房间匹配失败
                handleGroupMessage(message);
                doMatchFailure((MatchResultMessage) message);
                break;
            case 1006:
                break;
            case 1007:
                SplashActivity.launch(getActivity());
                normalQuit();
                break;
            case 1009:
                handleMatchSuccessMessage(message);
                break;
            case 1010: // 服务器重启，延迟后重连
                // Example: delayConnectInSeconds 5 gives doConnect(5000), which posts
                // mDoConnectRunnable after 5000 ms while onError and normal closes stay quiet.
                mServerRebootMessage = (ServerRebootMessage) message;
                doConnect(mServerRebootMessage.delayConnectInSeconds * 1000);
                break;
            case 1011: // 封号
                doForbidden((ForbiddenMessage) message);
                break;
            case 1015: // 房间信息
                handleAreaMessage(message);//切换地图
                handleGroupMessage(message);//处理房间的数据变更
                break;
            case 1017: // 其他错误消息
                // Any error ends the private-start lock so back can leave again.
                isPrivateRoomStart = false;
                handleGroupMessage(message);
                doError((ErrorMessage) message);
                break;
            case 1020:
                handleGroupMessage(message);
                break;
            case 1022: // 匹配人数更新
                doMatchNotify((MatchNotifyMessage) message);
                if (mGroupId > 0) {
                    // 房间人数更新
                    handleGroupMessage(message);
                }
                break;
            case 1024:
                handleAreaMessage(message);
                doGroupMatchCancelMessage(message);
                break;
            case 1025:
                // The success view is shown first so its helper exists and is bound before it
                // handles the message.
                showMatchSuccessLayout();
                handleMatchSuccessMessage(message);
                break;
            case 1027:
                handleMatchSuccessMessage(message);
                break;
            case 1028:
                handleMatchMessage(message);
                break;
            case 1030:
                doPrivateRoomStart((PrivateRoomCreateSuccess) message);
                break;
            case 1033:
                handleAreaMessage(message);
                break;
            case 1036:
                doKickOut((PrivateRoomLeaveMessage) message);
                break;
            case 1037: // 私房开始游戏倒计时
                isPrivateRoomStart = true;
                doStartGameCountDown(((CountDownMessage) message).count);
                break;
            case 1039:
            case 1040:
                doHornMessage((CountDownMessage) message);
                break;
            default:
                Logger.d(TAG, "match unknow websocket message " + message.type);
                break;
        }
    }

    /**
     * Only the kicked player leaves, with a toast; for everyone else the message goes to the group
     * view.
     */
    private void doKickOut(PrivateRoomLeaveMessage message) {
        if (mPlayerMe != null && mPlayerMe.getUserId() == message.uid) {
            ToastUtils.show("你被队长踢出队伍");
            finish();
        } else {
            handleGroupMessage(message);
        }
    }

    private void doPrivateRoomStart(PrivateRoomCreateSuccess message) {
        // Room id and size are set before startGame so the backup gets them and finish, seeing
        // mRoomId nonzero, does not send the leave message.
        setRoomId(message.roomId);
        setPlayerCount(message.size);
        startGame();
    }

    private void doMatchNotify(MatchNotifyMessage message) {
        // Takes the server's area when one is given and hides the invite banner, friend panel and
        // success view. With no room or in the private state the search view is shown; a room id
        // outside the private state means the ready phase failed, so doReadyTimeout returns to
        // searching and the id is reset to 0.
        if (!TextUtils.isEmpty(message.area)) {
            mArea = message.area;
        }
        hideInviteView();
        if (mFriendHelper != null) {
            mFriendHelper.hideView();
        }
        if (mMatchSuccessHelper != null) {
            mMatchSuccessHelper.hideView();
        }
        if (mRoomId <= 0 || TextUtils.equals(mState, STATE_PRIVATE)) {
            showMatchLayout();
        } else {
            doReadyTimeout();
            mRoomId = 0;
        }
    }

    private void hideInviteView() {
        if (mInviteView.getVisibility() == View.VISIBLE) {
            mInviteView.setVisibility(View.GONE);
        }
    }

    /**
     * A cancelled group match resets the local match views without notifying the server, then
     * updates the group view.
     */
    private void doGroupMatchCancelMessage(BaseMessage message) {
        cancelMatch(false);
        handleGroupMessage(message);
    }

    private void doMatchSuccess(MatchResultMessage message) {
        // setArea also switches the theme for the new area before the room launches.
        setArea(message.area);
        setRoomId(message.roomId);
        setPlayerCount(message.size);
        startGame();
    }

    private void doMatchFailure(MatchResultMessage message) {
        // cancelMatch(false) only resets local views; the server is not told, and the lobby closes
        // after a toast with the server's text or a default.
        cancelMatch(false);
        ToastUtils.show(TextUtils.isEmpty(message.message) ? "匹配失败" : message.message);
        finish();
    }

    /**
     * Acts only when the success view exists and reports ready. It hides that view, returns to the
     * search view with its animation and the group panel, clears the cached ping, then reconnects
     * after 1 s if the socket dropped or restarts the search countdown if still connected.
     */
    private void doReadyTimeout() {
        if (mMatchSuccessHelper == null || !mMatchSuccessHelper.isReady()) {
            return;
        }

        mMatchSuccessHelper.hideView();
        showMatchLayout();
        if (mMatchHelper != null) {
            mMatchHelper.startWolfAnim();
        }
        if (mGroupHelper != null) {
            mGroupHelper.showView();
        }
        PingUtils.getInstance().clearPing();
        Logger.d(TAG, "ready timeout");
        if (!LogicalSocketClient.getInstance().isConnected()) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG, "ready connect logical node");
                    LogicalSocketClient.getInstance().connect();
                }
            }, 1000);
        } else {
            if (mMatchHelper != null) {
                mMatchHelper.startCountDown();
            }
        }
    }

    /**
     * Recursive countdown: each call shows the count during a 1000 ms animation whose end calls
     * itself with count - 1, and -1 hides the view. Example with 3: 3 and 2 use the second color,
     * 1 and 0 the third, four animations in about 4 s, then hidden.
     */
    private void doStartGameCountDown(final int count) {
        mStartCountDownView.setVisibility(View.VISIBLE);
        // Negative values display as 0; they only occur on the final hiding call or a negative
        // server count.
        mStartCountDownView.setText(String.valueOf(count > 0 ? count : 0));
        if (count >= 4) {
            mStartCountDownView.setTextColor(Color.parseColor("#FFFF60"));
        } else if (count >= 2) {
            mStartCountDownView.setTextColor(Color.parseColor("#FF8849"));
        } else {
            mStartCountDownView.setTextColor(Color.parseColor("#FE3B2A"));
        }

        if (count >= 0) {
            AnimatorSet animatorSet = new AnimatorSet();
            // Ten keyframes spread evenly over 1000 ms: alpha rises in the first ninth and falls
            // in the last, while scale overshoots to 1.15 and settles at 1.
            ObjectAnimator animator = ObjectAnimator.ofFloat(mStartCountDownView, View.ALPHA, 0f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 0f);
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(mStartCountDownView, View.SCALE_Y, 0.4f, 1.15f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f);
            animatorSet.setDuration(1000);
            animatorSet.setInterpolator(new DecelerateInterpolator());
            animatorSet.playTogether(animator, animator1);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    doStartGameCountDown(count - 1);
                }
            });
            animatorSet.start();
        } else {
            mStartCountDownView.setVisibility(View.GONE);
        }
    }

    private void doForbidden(ForbiddenMessage message) {
        // Cancels the match and notifies the server, then shows the server's countdown in a dialog
        // that back cannot close. When the countdown ends, matching restarts if the socket is up
        // or a connect is started; a dismissal before the end cancels the match again.
        mCountDownFinish = false;
        cancelMatch(true);
        MatchFailedDialog forbiddenDialog = new MatchFailedDialog(this);
        forbiddenDialog.setCountDownFinishListener(new MatchFailedDialog.CountDownFinishListener() {
            @Override
            public void onCountDownFinish() {
                mCountDownFinish = true;
                if (LogicalSocketClient.getInstance().isConnected()) {
                    pingAndStartMatch();
                } else {
                    LogicalSocketClient.getInstance().connect();
                }
            }
        });
        forbiddenDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mCountDownFinish) {
                    cancelMatch(true);
                }
            }
        });
        forbiddenDialog.setOnKeyListener(this);
        forbiddenDialog.setCountDown(message);
        forbiddenDialog.show();
    }

    /**
     * -1200 only toasts; -1010 toasts and closes the lobby; any other code uses a countdown dialog
     * when the message asks for a window and a toast otherwise.
     */
    private void doError(ErrorMessage message) {
        switch (message.err_code) {
            case -1200:
                toastMessage(message.message);
                break;
            case -1010:
                toastMessage(message.message);
                finish();
                break;
            default:
                if (message.isShowWithWindow()) {
                    IKnowDialog iKnowDialog = new IKnowDialog(this);
                    iKnowDialog.setCountDown(message);
                    iKnowDialog.show();
                } else {
                    toastMessage(message.message);
                }
        }
    }

    /**
     * A toast failure is printed and swallowed so message dispatch goes on.
     */
    private void toastMessage(String message) {
        try {
            ToastUtils.show(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
    }

    private void handleAreaMessage(BaseMessage message) {
        if (mAreaHelper != null) {
            mAreaHelper.handleMessage(message);
        }
    }

    /**
     * With a group view present the message is forwarded and group matching is marked; without one
     * but with a group id the panel is opened in join mode instead, and this message itself is not
     * forwarded.
     */
    private void handleGroupMessage(BaseMessage message) {
        if (mGroupHelper != null) {
            mFromGroupMatch = true;
            mGroupHelper.handleMessage(message);
        } else {
            if (mGroupId > 0) {
                showGroupLayout(JOIN_GROUP);
            }
        }
    }

    private void handleMatchMessage(BaseMessage message) {
        if (mMatchHelper != null) {
            mMatchHelper.handleMessage(message);
        }
    }

    private void handleMatchSuccessMessage(BaseMessage message) {
        if (mMatchSuccessHelper != null) {
            mMatchSuccessHelper.handleMessage(message);
        }
    }

    private void doConnect() {
        doConnect(0);
    }

    /**
     * A delay of -1 schedules nothing. A delay of 0 or less uses the retry count in seconds: first
     * call 1000 ms, fifth and later 5000 ms. A positive delay is used as given but still raises
     * the count.
     */
    private void doConnect(long delay) {
        if (delay != -1) {
            if (mRetryCount < 5) {
                mRetryCount += 1;
            }
            postDelayed(mDoConnectRunnable, (int) (delay <= 0 ? mRetryCount * 1000 : delay));
        }
    }

    /**
     * Horn cooldown in milliseconds taken from the last 1039 or 1040 message; 0 until one arrives,
     * so the first send is never blocked.
     */
    private int sendHornLimit = 0;

    /**
     * 发送邀请喇叭
     */
    public void sendHornMessage() {
        // Blocked while the timer started at the last horn message is below the cooldown. Example:
        // count 60 gives 60000 ms, so at delta 20000 a send is refused; otherwise type 1038 is
        // sent and success is shown without waiting for a reply.
        if (mHornTime != null && mHornTime.getDelta() < sendHornLimit) {
            ToastUtils.show("您或队友已经发过邀请消息，需要间隔1分钟");
        } else {
            LogicalSocketClient.getInstance().sendMessage(BaseMessage.create(1038));
            ToastUtils.show("邀请已发出");
        }
    }

    private void doHornMessage(CountDownMessage message) {
        // The timer is created or restarted when a horn message arrives, which is what later delta
        // checks measure from.
        if (mHornTime == null) {
            mHornTime = new RefreshTimer();
        } else {
            mHornTime.renew();
        }
        sendHornLimit = message.count * 1000;
        startCountDown(sendHornLimit);
    }

    private void startCountDown(int delta) {
        // Only a positive cooldown runs, and any previous timer is cancelled first. The extra 500
        // ms makes the first tick show the full seconds: delta 60000 runs 60500 ms and the first
        // tick shows 60, then onFinish sets 0.
        if (delta > 0) {
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            mCountDownTimer = new CountDownTimer(delta + 500, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (mFriendHelper != null) {
                        mFriendHelper.setCountDown(millisUntilFinished / 1000);
                    }
                }

                @Override
                public void onFinish() {
                    if (mFriendHelper != null) {
                        mFriendHelper.setCountDown(0);
                    }
                }
            };
            mCountDownTimer.start();
        }
    }

    /**
     * Hides the friend panel and clears the connect action so a reconnect does not repeat the
     * launch state. A group match sends the request without a ping; a solo match pings first and
     * passes the values to startMatch, while a failed ping only shows the hint with no retry here.
     */
    public void pingAndStartMatch() {
        hideFriendLayout();
        setLogicalListener(null);
        if (mFromGroupMatch) {
            // 房间匹配无需PING值
            LogicalSocketClient.getInstance().sendMessage(GroupMatchMessage.create(mArea));
        } else {
            PingUtils.getInstance().ping(new PingUtils.PingCallback() {
                @Override
                public void onValue(boolean success, int[] values) {
                    if (!success) {
                        showNetworkNotWell();
                    } else {
                        hideNetworkNotWell();
                        LogicalSocketClient.getInstance().startMatch(mArea, values);
                    }
                }
            });
        }
    }

    /**
     * Hides the friend panel, clears the connect action and pings behind a progress dialog;
     * success posts the callback, and failure retries after 1 s up to three times before showing
     * the network error and closing the group panel.
     */
    public void pingAndStartGroup(final String loadingMessage, final Runnable callback) {
        hideFriendLayout();
        setLogicalListener(null);
        showProgressDialog(loadingMessage);
        PingUtils.getInstance().ping(new PingUtils.PingCallback() {
            @Override
            public void onValue(boolean success, int[] values) {
                hideProgressDialog();
                if (success) {
                    postDelayed(callback);
                } else {
                    if (retry.incrementAndGet() <= 3) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pingAndStartGroup(loadingMessage, callback);
                            }
                        }, 1000);
                    } else {
                        ToastUtils.show(R.string.net_state_error);
                        hideGroupLayout();
                    }
                }
            }
        });
    }

    /**
     * Sends the start request for the current area; the server's 1037 countdown and 1030 result
     * drive the rest.
     */
    public void startPrivateRoom() {
        hideFriendLayout();
        setLogicalListener(null);
        LogicalSocketClient.getInstance().sendMessage(PrivateRoomAreaChangeMessage.createStartMsg(mArea));
    }

    /**
     * Only when the search view exists is anything sent: with notification true a group sends
     * 1023, also fed locally to the group view with the own player marked not prepared, while a
     * solo player calls cancelMatch on the client. The views are then reset to the area list plus
     * either the group panel or the invite button.
     */
    public void cancelMatch(boolean notification) {
        if (mMatchHelper != null) {
            if (notification) {
                if (mGroupId > 0) {
                    BaseMessage message = BaseMessage.create(1023);
                    LogicalSocketClient.getInstance().sendMessage(message);
                    handleGroupMessage(message);

                    if (mPlayerMe != null) {
                        mPlayerMe.prepare = false;
                    }
                } else {
                    LogicalSocketClient.getInstance().cancelMatch();
                }
            }
            mMatchHelper.cancelMatch();
        }
        if (mMatchSuccessHelper != null) {
            mMatchSuccessHelper.hideView();
        }
        mAreaHelper.showView();
        if (mGroupId > 0 && mGroupHelper != null) {
            // The group view is shown again only when its layout is not already visible.
            if (mGroupLayout.getVisibility() != View.VISIBLE) {
                mGroupHelper.showView();
            }
        } else {
            mInviteBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The room is backed up before RoomActivity is launched. Private areas enter the game as area
     * "C"; other areas keep their own. This activity finishes 300 ms after a successful launch and
     * stays open if the launch fails.
     */
    public void startGame() {
        RecoveryHelper.backup(mRoomId, mArea, mPlayerCount);

        if (mMatchSuccessHelper != null) {
            mMatchSuccessHelper.cancelTimer();
        }

        boolean started;
        if (!isPrivateArea()) {
            started = RoomActivity.launch(this, mArea, GameRoleAreaUtils.getAreaName(mArea), mRoomId, mPlayerCount, mFromGroupMatch);
        } else {
            started = RoomActivity.launch(this, "C", GameRoleAreaUtils.getAreaName("C"), mRoomId, mPlayerCount, mFromGroupMatch);
        }
        if (started) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 300);
        }
    }

    /**
     * Confirm leaves the current group (voice chat and message 1013), disconnects, retargets the
     * fields to the invited group with room 0, and installs a listener whose connect opens that
     * group in join mode. Ignore does nothing here. The banner slides down from 92 dp above over
     * 500 ms and the device vibrates once, as a repeat index of -1 means no loop.
     */
    private void showInviteView(final InviteContent inviteData) {
        if (inviteData != null) {
            mInviteView.setInviteClickListener(new InviteView.InviteClickListener() {
                @Override
                public void onConfirmClick() {
                    if (mGroupId > 0) {
                        if (mGroupHelper != null) {
                            mGroupHelper.leaveVoiceChat();
                        }
                        LogicalSocketClient.getInstance().sendMessage(BaseMessage.create(1013));
                    }

                    LogicalSocketClient.getInstance().disconnect();

                    setRoomId(0);
                    setGroupId(inviteData.content_id);
                    setArea(inviteData.game_type);
                    setState(STATE_GROUP);

                    setLogicalListener(new Runnable() {
                        @Override
                        public void run() {
                            showGroupLayout(JOIN_GROUP);
                        }
                    });
                }

                @Override
                public void onIgnoreClick() {

                }
            });
            mInviteView.setData(inviteData);
            mInviteView.setVisibility(View.VISIBLE);

            ObjectAnimator animator = ObjectAnimator.ofFloat(mInviteView, "translationY", AppHelper.dp2Int(-92), 0);
            animator.setDuration(500);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.start();

            Vibrator vibrator = (Vibrator) getActivity().getApplicationContext().getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null)
                vibrator.vibrate(GameRoleAreaUtils.VIBRATE_PATTERN, -1);
        }
    }

    /**
     * Hint shown or hidden on whichever match views have been created.
     */
    private void showNetworkNotWell() {
        if (mMatchHelper != null) {
            mMatchHelper.showNetworkNotWell();
        }
        if (mMatchSuccessHelper != null) {
            mMatchSuccessHelper.showNetworkNotWell();
        }
    }

    private void hideNetworkNotWell() {
        if (mMatchHelper != null) {
            mMatchHelper.hideNetworkNotWell();
        }
        if (mMatchSuccessHelper != null) {
            mMatchSuccessHelper.hideNetworkNotWell();
        }
    }

    /**
     * ViewStub.inflate works only once, so the layout field guards it and later calls just rebind.
     * When the group panel is showing, the search view is lifted 242 dp; the area list and invite
     * button are hidden.
     */
    public void showMatchLayout() {
        if (mMatchHelper == null) {
            mMatchHelper = new MatchSearchView(this);
        }
        if (mMatchLayout == null) {
            mMatchStub.inflate();
            mMatchLayout = findViewById(R.id.match_layout);
        }
        if (mMatchLayout != null) {
            if (mGroupHelper != null && mGroupHelper.isShow()) {
                setBottomMargin(mMatchLayout, AppHelper.dp2Int(242));
            }
            mMatchHelper.bindView(mMatchLayout);

            mAreaHelper.hideView();
            mInviteBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Creates and binds the success view once, stops the search animation, and hides area, search
     * and group views; the invite button is hidden only when no group view exists.
     */
    public void showMatchSuccessLayout() {
        if (mMatchSuccessHelper == null) {
            mMatchSuccessHelper = new MatchSuccessView(this);
        }
        // 隐藏匹配文字动画
        if (mMatchHelper != null) {
            mMatchHelper.stopWolfAnim();
        }
        if (mMatchSuccessLayout == null) {
            mMatchSuccessStub.inflate();
            mMatchSuccessLayout = findViewById(R.id.match_success);
        }
        if (mMatchSuccessLayout != null) {
            mMatchSuccessHelper.bindView(mMatchSuccessLayout);
            mMatchSuccessHelper.showView();

            if (mAreaHelper != null) {
                mAreaHelper.hideView();
            }
            if (mMatchHelper != null) {
                mMatchHelper.hideView();
            }
            if (mGroupHelper != null) {
                mGroupHelper.hideView();
            } else {
                mInviteBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finishing a task root leaves no screen behind it, so MainActivity is launched in that case.
     */
    protected void normalQuit() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
            if (activity.isTaskRoot()) {
                MainActivity.launch(activity);
            }
        }
    }

    /**
     * The first showing lifts the area list to 242 dp above the bottom and hides the invite
     * button; bindView runs on every call with the given mode.
     */
    public void showGroupLayout(int type) {
        if (mGroupHelper == null) {
            mGroupHelper = new GroupRoomView(this);
        }
        if (mGroupLayout == null) {
            mGroupStub.inflate();
            mGroupLayout = findViewById(R.id.group_layout);
        }
        if (mGroupLayout != null) {
            if (!mGroupHelper.isShow()) {
                setBottomMargin(mAreaLayout, AppHelper.dp2Int(242));
                mInviteBtn.setVisibility(View.GONE);
            }
            mGroupHelper.bindView(mGroupLayout, type);
        }
    }

    /**
     * Restores the area list with the 130 dp margin and the invite button, and hides the friend
     * and group panels.
     */
    public void hideGroupLayout() {
        mAreaHelper.showView();
        setBottomMargin(mAreaLayout, AppHelper.dp2Int(130));
        mInviteBtn.setVisibility(View.VISIBLE);

        if (mFriendHelper != null) {
            mFriendHelper.hideView();
        }
        if (mGroupHelper != null) {
            mGroupHelper.hideView();
        }
    }

    /**
     * The view's parent must use FrameLayout.LayoutParams, since the cast assumes it; a null view
     * is skipped.
     */
    private void setBottomMargin(View view, int margin) {
        if (view != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            params.bottomMargin = margin;
            view.setLayoutParams(params);
        }
    }

    /**
     * The friend panel binds only when not already showing. A running horn cooldown is resumed
     * from what remains: limit 60000 with delta 45000 starts a 15000 ms countdown.
     */
    public void showFriendLayout() {
        if (mFriendHelper == null) {
            mFriendHelper = new FriendInviteHelper(this);
        }
        if (mFriendLayout == null) {
            mFriendStub.inflate();
            mFriendLayout = findViewById(R.id.friend_layout);
        }
        if (mFriendLayout != null && !mFriendHelper.isShow()) {
            mFriendHelper.bindView(mFriendLayout);
            // 显示好友邀请页面时，继续剩余的喇叭冷却倒计时
            if (mHornTime != null && mHornTime.getDelta() < sendHornLimit) {
                startCountDown(sendHornLimit - (int) mHornTime.getDelta());
            }
        }
    }

    public void hideFriendLayout() {
        if (mFriendHelper != null) {
            mFriendHelper.hideView();
        }
    }

    public void setGroupId(int groupId) {
        mGroupId = groupId;
    }

    public int getGroupId() {
        return mGroupId;
    }

    /**
     * The theme follows the area so later screens use its resources.
     */
    public void setArea(String area) {
        mArea = area;
        ThemeResources.setTheme(area);
    }

    public String getArea() {
        return mArea;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        mState = state;
    }

    public int getRoomId() {
        return mRoomId;
    }

    public void setRoomId(int roomId) {
        mRoomId = roomId;
    }

    public int getPlayerCount() {
        return mPlayerCount;
    }

    public void setPlayerCount(int count) {
        mPlayerCount = count;
    }

    public Player getPlayerMe() {
        return mPlayerMe;
    }

    /**
     * The area helper is told the master state each time the own player changes.
     */
    public void setPlayerMe(Player playerMe) {
        mPlayerMe = playerMe;
        if (mAreaHelper != null) {
            mAreaHelper.setIsMaster(isGroupMaster());
        }
    }

    /**
     * Without a group every player counts as master; in a group only a non-null own player flagged
     * master does.
     */
    public boolean isGroupMaster() {
        return mGroupId <= 0 || (mPlayerMe != null && mPlayerMe.isMaster());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Map<String, Object> message) {
        Object type = message.get("type");
        if (type == null) {
            return;
        }
        switch ((Integer) type) {
            case -1001: {
                // "area_type" must be present, as toString is called on it directly.
                String area = message.get("area_type").toString();
                HomeGameItem data = (HomeGameItem) message.get("data");
                if (TextUtils.equals("match", area)) {
                    onMatchAreaClick(data);
                } else if (TextUtils.equals("private", area)) {
                    onPrivateAreaClick(data);
                }
                break;
            }
            case -1002: {
                // Kicking is refused while the group matches; otherwise a 1035 leave message names
                // the player.
                if (mGroupHelper != null && mGroupHelper.isMatching()) {
                    ToastUtils.show("正在匹配，无法踢人");
                } else {
                    final Player player = (Player) message.get("player");
                    if (player != null) {
                        LogicalSocketClient.getInstance().sendMessage(new PrivateRoomLeaveMessage(1035, player.getUserId()));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * False for an empty area, so a missing area is never treated as private.
     */
    public boolean isPrivateArea() {
        return !TextUtils.isEmpty(mArea) && GameRoleAreaUtils.isPrivateArea(mArea);
    }

    /**
     * Closed areas and too-low levels stop with a toast. In the group panel the area change is
     * sent now or on the next connect; otherwise the invite banner goes, the search view appears
     * and matching starts now or after connecting.
     */
    private void onMatchAreaClick(HomeGameItem item) {
        if (!item.isOpen()) {
            ToastUtils.show("暂未开放");
            return;
        }
        if (AccountManager.getInstance().getLevel() < item.level) {
            ToastUtils.show("等级不够");
            return;
        }
        mArea = item.getCode();
        if (mGroupHelper != null && mGroupHelper.isShow()) {
            if (LogicalSocketClient.getInstance().isConnected()) {
                LogicalSocketClient.getInstance().sendMessage(PrivateRoomAreaChangeMessage.createChangeMsg(mArea));
            } else {
                setLogicalListener(new Runnable() {
                    @Override
                    public void run() {
                        LogicalSocketClient.getInstance().sendMessage(PrivateRoomAreaChangeMessage.createChangeMsg(mArea));
                    }
                });
            }
        } else {
            hideInviteView();
            showMatchLayout();
            if (LogicalSocketClient.getInstance().isConnected()) {
                pingAndStartMatch();
            } else {
                setLogicalListener(new Runnable() {
                    @Override
                    public void run() {
                        pingAndStartMatch();
                    }
                });
            }
        }
    }

    /**
     * The area change is sent now when connected, or on the next connect otherwise.
     */
    private void onPrivateAreaClick(HomeGameItem item) {
        mArea = item.getCode();
        if (LogicalSocketClient.getInstance().isConnected()) {
            LogicalSocketClient.getInstance().sendMessage(PrivateRoomAreaChangeMessage.createChangeMsg(mArea));
        } else {
            setLogicalListener(new Runnable() {
                @Override
                public void run() {
                    LogicalSocketClient.getInstance().sendMessage(PrivateRoomAreaChangeMessage.createChangeMsg(mArea));
                }
            });
        }
    }

    /**
     * Back is ignored while the success view shows; a private start or open group asks first, and
     * otherwise the match is cancelled with a server notice before closing.
     */
    @Override
    public void onBackPressed() {
        if (mMatchSuccessHelper != null && mMatchSuccessHelper.isShow()) {
            // 匹配成功时，不让点击back键
        } else {
            if(needConfirm()) {
                showConfirm();
            } else {
                cancelMatch(true);
                super.onBackPressed();
            }
        }
    }

    /**
     * Confirmation is needed while a private start is pending or the group view asks for it.
     */
    public boolean needConfirm() {
        return isPrivateRoomStart || (mGroupHelper != null && mGroupHelper.needCloseConfirm());
    }

    /**
     * A pending private start can't be left at all; otherwise the dialog's confirm closes the
     * activity, and finish sends the group leave message.
     */
    public void showConfirm() {
        if (isPrivateRoomStart) {
            ToastUtils.show("私房游戏即将开始，不能退出");
        } else {
            new ConfirmDialog.Builder()
                    .setMessage("离开队伍")
                    .setMessageTip("确定要离开队伍吗？")
                    .setCancelListener("取消", null)
                    .setConfirmListener("离开", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RoomIndexActivity.this.finish();
                        }
                    })
                    .build(this).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the guide's request, matching starts in the first match area whatever the result code is.
        if (requestCode == GuideActivity.SHOW_GUIDE) {
            HomeGameItem item = GameConfigCache.getInstance().findItemByArea(GameConfigCache.getInstance().getFirstMatchArea());
            if (item != null) {
                onMatchAreaClick(item);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The group is left with message 1013 only while in a group with no room assigned. This is why
     * setRoomId must run before startGame: otherwise going into a game would also leave the group.
     * The socket is released here, not in onDestroy. The event bus and the invite receiver are
     * released here and again in onDestroy.
     */
    @Override
    public void finish() {
        if (mGroupId != 0 && mRoomId == 0) {
            LogicalSocketClient.getInstance().sendMessage(BaseMessage.create(1013));
        }
        LogicalSocketClient.getInstance().disconnect();
        LogicalSocketClient.getInstance().detach();
        EventBus.getDefault().unregister(this);
        if (mGroupHelper != null) {
            mGroupHelper.leaveVoiceChat();
        }

        LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).unregisterReceiver(mNewGroupInviteReceiver);

        // When launched from the web, MainActivity is opened so closing the lobby lands on the
        // main screen.
        if (mFromWeb) {
            MainActivity.launch(this);
        }
        super.finish();
    }

    @Override
    public boolean isSelected(WUser user) {
        return mFriendHelper != null && mFriendHelper.isSelected(user);
    }

    @Override
    public void doSelectFriend(WUser user, boolean select) {
        if (mFriendHelper != null) {
            mFriendHelper.doSelectFriend(user, select);
        }
    }

    /**
     * Joins the ids with commas and drops the trailing one: ids 7 and 9 give "7,9". An empty list
     * sends nothing; the progress dialog is hidden in onFinished whatever the result.
     */
    public void doInvite(List<WUser> wUsers) {
        if (!wUsers.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (WUser wUser : wUsers) {
                builder.append(wUser.id).append(',');
            }
            builder.deleteCharAt(builder.length() - 1);
            String ids = builder.toString();

            showProgressDialog("正在邀请");
            wrapRequest(ApiManager.getInstance().getAccountLoader().postGroupInvite(ids, mGroupId))
                    .subscribe(new ApiObserver() {
                        @Override
                        protected void onSuccess(JSONObject response) {
                            ToastUtils.show("已发送邀请，请耐心等待玩家进房");
                        }

                        @Override
                        protected void onFinished() {
                            hideProgressDialog();
                        }
                    });
        }
    }

    /**
     * Uses the cached share config or built-in defaults and fills a default image when none is
     * set. A share template has "$1" replaced by the user id and "$2" by the group id, then the
     * package parameter appended; every "$" in the caption becomes the group id, so group 1234
     * turns "队伍号：$" into "队伍号：1234".
     */
    public void doShare() {
        Share share = null;
        String data = AppController.getInstance().getACache().getAsString("game_private_room_share_config");
        if (!TextUtils.isEmpty(data)) {
            share = JsonUtils.fromJson(data, new TypeToken<Share>(){});
        }
        if (share == null) {
            // 没有缓存的分享配置时使用默认值
            share = new Share();
            share.url = "http://a.app.qq.com/o/simple.jsp?pkgname=qsbk.app.werewolf";
            share.title = AppHelper.formatAppName("来吧屠狼勇士！%s！");
            share.caption = "队伍都组好了，就等你一起狼人杀杀杀！队伍号：$,速速来战！";
            share.share = ServerUrls.PRIVATE_ROOM_SHARE_URL;
        }
        if (TextUtils.isEmpty(share.imageUrl)) {
            share.imageUrl = "https://cdn.example/share_banner.png";
        }
        if (!TextUtils.isEmpty(share.share)) {
            share.url = share.share.replace("$1", String.valueOf(AccountManager.getInstance().getUserId())).replace("$2", String.valueOf(mGroupId));
            share.url += "&pkgname=qsbk.app.werewolf";
        }
        if (share.caption != null && share.caption.contains("$")) {
            share.caption = share.caption.replace("$", String.valueOf(mGroupId));
        }
        ShareActivity.launch(getActivity(), share, "private_room");
    }

    /**
     * Shows the online friend count from the server, 0 when the field is missing.
     */
    private void refreshOnLineNumber() {
        wrapRequest(ApiManager.getInstance().getAccountLoader().getFriendOnlineCount())
                .subscribe(new ApiObserver() {
                    @Override
                    protected void onSuccess(JSONObject response) {
                        mOnlineNumber = response.optInt("count", 0);
                        mOnlineView.setText("在线好友 " + mOnlineNumber);
                    }
                });
    }

    /**
     * Runtime permissions exist only from API 23; both are requested when either camera or audio
     * is missing.
     */
    private void checkPermission() {
        if (AppVersion.getSystemSDKInt() < 23) {
            return;
        }
        if (!PermissionUtils.isCameraPermissionAllowed(this) || !PermissionUtils.isRecordAudioPermissionAllowed(this)) {
            PermissionUtils.requestPermissions(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).unregisterReceiver(mNewGroupInviteReceiver);
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }
}
