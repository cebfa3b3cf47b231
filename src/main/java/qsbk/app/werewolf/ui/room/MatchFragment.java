/*
 * Runs the matchmaking screen of a room. While searching, it shows a wolf animation, shuffled tips
 * and a wait estimate, and it asks the logical socket for a match after a ping succeeds. When a
 * match succeeds, it switches to a seat grid and a ready countdown, and it joins the matched room
 * over the game socket (or stays on the logical socket for a group match). When the game starts,
 * it hands the seats and role labels to the activity. handleMessage reads and changes the shared
 * state: mPlayers, one slot per seat; mReadyMap, which marks ready entries; mPlayerMe; and one
 * mCountDownTimer that serves both the wait estimate and the ready countdown.
 */
package qsbk.app.werewolf.ui.room;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.core.utils.websocket.WebSocketClient;
import qsbk.app.core.widget.FrameAnimationView;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.MatchPlayerAdapter;
import qsbk.app.werewolf.dialog2.MatchFailedDialog;
import qsbk.app.werewolf.model.AssignRoleMessage;
import qsbk.app.werewolf.model.BaseMessage;
import qsbk.app.werewolf.model.CountDownMessage;
import qsbk.app.werewolf.model.EnterMessage;
import qsbk.app.werewolf.model.ErrorMessage;
import qsbk.app.werewolf.model.ForbiddenMessage;
import qsbk.app.werewolf.model.GameStartMessage;
import qsbk.app.werewolf.model.ImageRecoveryMessage;
import qsbk.app.werewolf.model.MatchPrepareMessage;
import qsbk.app.werewolf.model.MatchProgressMessage;
import qsbk.app.werewolf.model.MatchResultMessage;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.PrivateRoomInfoMessage;
import qsbk.app.werewolf.model.PrivateRoomPrepareMessage;
import qsbk.app.werewolf.model.PrivateRoomUser;
import qsbk.app.werewolf.model.RoleLabel;
import qsbk.app.werewolf.model.ServerRebootMessage;
import qsbk.app.werewolf.model.Template;
import qsbk.app.werewolf.model.VoteMessage;
import qsbk.app.werewolf.model.VoteMsg;
import qsbk.app.werewolf.ui.SplashActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.ImageLoader;
import qsbk.app.werewolf.utils.LogicalSocketClient;
import qsbk.app.werewolf.utils.NotificationHelper;
import qsbk.app.werewolf.utils.PingUtils;
import qsbk.app.werewolf.utils.RecoveryHelper;
import qsbk.app.werewolf.utils.ThemeResources;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.utils.WerewolfSocketClient;
import qsbk.app.werewolf.widget.MarqueeTextSwitcher;
import qsbk.app.werewolf.widget.SoundClickListener;
import qsbk.app.werewolf.widget.SpacingItemDecoration;

/**
 * Implements the dialog's countdown listener so that a forbidden-match dialog can restart matching
 * when its countdown ends, instead of closing the screen.
 */
public class MatchFragment extends BaseRoomFragment implements MatchFailedDialog.CountDownFinishListener {
    private MarqueeTextSwitcher mMarqueeTextSwitcher;
    private TextView mMatchSuccessTips;
    private View rlMatch;
    private TextView mMatchProgress, mMatchCountDown, mSearchPlayersText, mAreaText, mMatchButton, mCancelButton;
    private RecyclerView mMatchPlayersView;
    private FrameAnimationView mIvSearchView;

    private MatchPlayerAdapter mAdapter;
    /**
     * Holds one slot per seat, indexed by seat number minus one; a slot stays null until a message
     * fills it.
     */
    private ArrayList<Player> mPlayers = new ArrayList<>();
    /**
     * Only ever stores true. Ready votes use the seat number as the key and group prepares use the
     * user id, so the map's size is the ready count shown as progress.
     */
    private Map<Long, Boolean> mReadyMap = new HashMap<>();
    private View llProgress;
    /**
     * Role labels gathered during image recovery, passed to the activity together with the seats.
     */
    private ArrayList<RoleLabel> mLabels = new ArrayList<>();

    /**
     * Total seconds of the ready countdown, kept so the reminder vibration can fire once ten
     * seconds have passed.
     */
    private long mStartGameCountDown;
    private int mRoomId;
    /**
     * Capped at 5. It gives a linear reconnect backoff of mRetryCount seconds.
     */
    private int mRetryCount = 0;

    private AnimatorSet mAnimatorSet = null;
    /**
     * Estimated seconds left to wait. Message 1028 overwrites it, and it grows by 10 every time
     * the estimate runs out.
     */
    private long mLastPossibleRemainMatchTime = 40;
    private TextView tvWaitingTime;
    private TextView tvCountDown;

    private int mPlayerCount;
    /**
     * Non-null while a server-reboot reconnect is scheduled. While set, a normal close does not
     * quit and errors do not schedule another reconnect.
     */
    private ServerRebootMessage mServerRebootMessage;

    /**
     * Set by onCountDownFinish so that dismissing the forbidden dialog does not finish the screen.
     */
    private boolean mCountDownFinish = false;
    private boolean mFromGroupMatch;

    /**
     * Makes the success sound play at most once per fragment.
     */
    private boolean mHasPlaySuccessMusic = false;

    /**
     * Connects only when the network is up and the logical socket reports neither connected nor
     * disconnected. Without network it reschedules itself through doConnect, so it keeps polling
     * with a growing delay until the network returns.
     */
    private Runnable mDoConnectRunnable = new Runnable() {

        @Override
        public void run() {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity == null || activity.isFinishing()) return;
            if (NetworkUtils.getInstance().isNetworkAvailable()) {
                if (LogicalSocketClient.getInstance().isDisconnected() || LogicalSocketClient.getInstance().isConnected()) {
                    return;
                } else {
                    LogicalSocketClient.getInstance().connect();
                }
            } else {
                doConnect();
            }
        }
    };

    /**
     * Default area, used until the arguments replace it. The default description is derived from
     * it at construction.
     */
    private String mArea = "N";
    private String mAreaDesc = GameRoleAreaUtils.getAreaName(mArea);


    /**
     * A roomId above zero makes initData join that room directly instead of waiting for a match
     * result.
     */
    public static Fragment newInstance(String area, String areaDesc, int roomId) {
        Bundle args = new Bundle();
        args.putString("area", area);
        args.putString("areaDesc", areaDesc);
        args.putInt("roomId", roomId);

        Fragment fragment = new MatchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_match;
    }

    @Override
    protected void initView() {
        super.initView();
        rlMatch = findViewById(R.id.rl_match);
        mMatchSuccessTips = findViewById(R.id.match_success_tips);
        mMatchProgress = findViewById(R.id.match_progress);
        mMatchCountDown = findViewById(R.id.match_count_down);

        mMatchPlayersView = findViewById(R.id.match_players);
        // Seats are laid out four per row.
        mMatchPlayersView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        mMatchPlayersView.addItemDecoration(new SpacingItemDecoration(false));

        mMatchButton = findViewById(R.id.match_btn);
        mMatchButton.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                doMatchPrepare();
            }
        });

        mCancelButton = findViewById(R.id.cancel_btn);
        mCancelButton.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                doCancelMatch();
            }
        });
        llProgress = findViewById(R.id.ll_progress);
        mSearchPlayersText = findViewById(R.id.tv_search_players);
        mSearchPlayersText.setTypeface(FontCache.getMFTongXinFont());
        mAreaText = findViewById(R.id.tv_area);
        mAreaText.setTypeface(FontCache.getMFTongXinFont());

        tvCountDown = findViewById(R.id.tv_count_down);
        tvWaitingTime = findViewById(R.id.tv_waiting_time);
        mMarqueeTextSwitcher = findViewById(R.id.marqueeText);
        mIvSearchView = (FrameAnimationView) findViewById(R.id.iv_search);
    }

    /**
     * The arguments must be read before initPossibleRemainMatchTime, because the estimate depends
     * on mArea. mPlayerCount is still zero when the adapter is built; later setData calls resize
     * it.
     */
    @Override
    protected void initData() {
        super.initData();
        llProgress.setVisibility(View.VISIBLE);
        rlMatch.setVisibility(View.GONE);
        playWolfAnim();
        // The tip list is shuffled so the marquee starts at a different tip each time.
        List asList = Arrays.asList(getActivity().getApplicationContext().getResources().getStringArray(R.array.waiting_tips));
        Collections.shuffle(asList);
        mMarqueeTextSwitcher.setData(asList);

        Bundle args = getArguments();
        if (args != null) {
            mArea = args.getString("area", mArea);
            mAreaDesc = args.getString("areaDesc", mAreaDesc);
            mRoomId = args.getInt("roomId", 0);
        }

        initPossibleRemainMatchTime();
        startPossibleRemainMatchTime(mLastPossibleRemainMatchTime);

        // The adapter receives the same list and map instances that the handlers later clear and
        // refill.
        mAdapter = new MatchPlayerAdapter(getContext(), mPlayers, mReadyMap, mPlayerCount);
        mMatchPlayersView.setAdapter(mAdapter);

        LogicalSocketClient.getInstance().connect();
        LogicalSocketClient.getInstance().setOnMessageListener(new WebSocketClient.WebSocketListener() {
            @Override
            public void onReceiveMessage(Object message) {
                // Null messages are dropped without reaching handleMessage.
                final BaseMessage baseMessage = (BaseMessage) message;
                if (baseMessage != null)
                    handleMessage(baseMessage);
            }

            @Override
            public void onConnect() {
                hideNetworkNotWell();
                // A successful connect ends any pending reboot wait, so later closes and errors
                // behave normally again.
                mServerRebootMessage = null;
                if (getActivity() == null || getActivity().isFinishing()) return;

                // Matching starts after the activity check; a ping must succeed before startMatch
                // is sent.
                pingAndStartMatch();
            }

            @Override
            public void onDisconnect(int statusCode, String reason) {
                Logger.d("room", String.format("%s, %s, %s", statusCode, reason, mServerRebootMessage));
                // 403 returns to the splash screen. Codes 401, 404, 405 and 406 show the server's
                // reason, or a token-expired text when the reason is empty. 1000 is a normal
                // close. Any other code goes through onError and reconnects.
                if (statusCode == 403) {
                    SplashActivity.launch(getActivity());
                    ToastUtils.show(R.string.token_expired);
                    normalQuit();
                } else if (statusCode == 401 || statusCode == 404 || statusCode == 405 || statusCode == 406) {
                    ToastUtils.show(TextUtils.isEmpty(reason) ? getString(R.string.token_expired) : reason);
                    normalQuit();
                } else if (statusCode == 1000) { // 正常退出
                    // During a server reboot the scheduled reconnect handles recovery, so the
                    // socket is not marked as closed on purpose and the fragment stays open.
                    if (mServerRebootMessage == null) {
                        // The socket is disconnected explicitly before quitting.
                        LogicalSocketClient.getInstance().disconnect();
                        normalQuit();
                    }
                } else {
                    onError(null);
                }
            }

            @Override
            public void onError(Exception e) {
                // The warning check is delayed, the running countdown is cancelled, and a backoff
                // reconnect is scheduled unless message 1010 already scheduled one.
                showNetworkNotWell();
                doCancelCountDownTimer();
                if (mServerRebootMessage == null)
                    doConnect();
            }
        });

        // The game socket is dropped so that, while searching, only the logical socket delivers
        // messages.
        WerewolfSocketClient.getInstance().disconnect();
        if (mRoomId > 0) {
            connectRoom(mRoomId);
        }
        // When the logical socket is already connected, onConnect will not fire again, so matching
        // is started here. A group match skips this.
        if (LogicalSocketClient.getInstance().isConnected() && !mFromGroupMatch) {
            pingAndStartMatch();
        }
    }

    /**
     * Standard nine-player areas start with a 40-second estimate; every other area starts with 60
     * seconds.
     */
    public void initPossibleRemainMatchTime() {
        if (GameRoleAreaUtils.isStandard9Area(mArea)) {
            mLastPossibleRemainMatchTime = 40;
        } else {
            mLastPossibleRemainMatchTime = 60;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the account as in game each time the fragment resumes; onDestroy clears the mark.
        AccountManager.getInstance().setInGame(true);
        if (LogicalSocketClient.getInstance().isConnected() || LogicalSocketClient.getInstance().isDisconnected())
            return;

        // Reaching here means the logical socket is neither connected nor disconnected. The
        // warning is shown, the game socket is dropped, and a connect is started unless one is
        // already in progress.
        showNetworkNotWell();
        WerewolfSocketClient.getInstance().disconnect();
        if (!LogicalSocketClient.getInstance().isConnecting()) {
            LogicalSocketClient.getInstance().connect();
        }
    }

    @Override
    protected void showNetworkNotWell() {
        // The socket state is checked again after 2 seconds so a short drop does not flash the
        // warning. The warning shows when the logical socket is in any other state, or when it is
        // disconnected and the game socket is not connected either.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (LogicalSocketClient.getInstance().isConnected() || LogicalSocketClient.getInstance().isDisconnected()) {
                    if (LogicalSocketClient.getInstance().isDisconnected()) {
                        if (!WerewolfSocketClient.getInstance().isConnected()) {
                            MatchFragment.super.showNetworkNotWell();
                        }
                    }
                } else {
                    MatchFragment.super.showNetworkNotWell();
                }
            }
        }, 2000);
    }

    private void doForbidden(final ForbiddenMessage message) {
        mCountDownFinish = false;
        // The flag is reset first, so a dialog dismissed before its countdown finishes closes the
        // screen. After onCountDownFinish has run, dismissing the dialog keeps the screen open.
        MatchFailedDialog matchFailedDialog = onInfoConfirm(message, MatchFailedDialog.class);
        if (matchFailedDialog != null) {
            matchFailedDialog.setCountDownFinishListener(this);
            matchFailedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!mCountDownFinish) {
                        finish();
                    }
                }
            });
        }
    }

    private void sendNotification() {
        Intent intent = new Intent(getContext(), RoomActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Uses notification id 12001, the same id that onDestroy cancels.
        NotificationHelper.notification(JsonUtils.getInstance().getAppContext(), intent, "匹配成功", "匹配成功啦，点击立即准备", 12001);
    }

    private void pingAndStartMatch() {
        // A failed ping shows the warning at once through the parent method, bypassing this
        // class's 2-second delay. On success, the returned ipPorts are passed along with the area
        // to startMatch.
        PingUtils.getInstance().ping(new PingUtils.PingCallback() {
            @Override
            public void onValue(boolean success, int[] ipPorts) {
                if (!success) {

                    MatchFragment.super.showNetworkNotWell();
                    return;
                }
                hideNetworkNotWell();
                LogicalSocketClient.getInstance().startMatch(mArea, ipPorts);
            }
        });
    }

    private void doConnect() {
        doConnect(0);
    }

    private void doConnect(long delay) {
        // A delay of -1 means no reconnect.
        if (delay == -1) return;
        if (mRetryCount < 5)
            ++mRetryCount;
        // With a delay of zero or less, the backoff is used: successive calls wait 1, 2, 3, 4, 5,
        // 5… seconds. A positive delay is used as given; for example, a reboot message with 3
        // seconds posts after 3000 ms.
        postDelayed(mDoConnectRunnable, (int) (delay <= 0 ? mRetryCount * 1000 : delay));
    }

    @Override
    protected void onNetworkConnected() {
        super.onNetworkConnected();
        // The backoff resets when the network returns, so the first retry waits one second.
        mRetryCount = 0;
        doConnect();
    }

    public void doMatchPrepare() {
        // A normal match sends the ready vote over the game socket. A group match sends a prepare
        // message carrying the group id (mRoomId) over the logical socket. The ready state is
        // confirmed later by message 37 or 1027.
        if (!mFromGroupMatch) {
            if (WerewolfSocketClient.getInstance().isConnected()) {
                WerewolfSocketClient.getInstance().sendMessage(VoteMsg.createGameReadyMessage(0));
            } else {
                if (NetworkUtils.getInstance().isNetworkAvailable()) {
                    // The socket is reconnected, but the ready request is not queued; the toast
                    // asks the user to press again once connected.
                    mRetryCount = 0;
                    WerewolfSocketClient.getInstance().disconnect();
                    WerewolfSocketClient.getInstance().connect(WerewolfSocketClient.getInstance().getRoomId());
                    ToastUtils.show("正在拼命连接游戏，请稍候重试");
                } else {
                    ToastUtils.show(R.string.net_state_error);
                }
            }
        } else {
            if (LogicalSocketClient.getInstance().isConnected()) {
                LogicalSocketClient.getInstance().sendMessage(MatchPrepareMessage.create(mRoomId));
            } else {
                if (NetworkUtils.getInstance().isNetworkAvailable()) {
                    mRetryCount = 0;
                    LogicalSocketClient.getInstance().disconnect();
                    LogicalSocketClient.getInstance().connect();
                    ToastUtils.show("正在拼命连接游戏，请稍候重试");
                } else {
                    ToastUtils.show(R.string.net_state_error);
                }
            }
        }
    }

    private void doCancelMatch() {
        // Cleared before any quit path runs below.
        mNeedShowFlowWindow = false;
        if (!mFromGroupMatch) {
            // A normal match cancels, disconnects and detaches the logical socket, then quits at
            // once.
            LogicalSocketClient.getInstance().cancelMatch();
            LogicalSocketClient.getInstance().disconnect();
            LogicalSocketClient.getInstance().detach();
            normalQuit();
        } else {
            if (NetworkUtils.getInstance().isNetworkAvailable() && LogicalSocketClient.getInstance().isConnected()) {
                // A group match sends type 1023 and stays open. The screen closes only when
                // message 1015 or 1024 arrives, or directly if the socket is unavailable.
                LogicalSocketClient.getInstance().sendMessage(BaseMessage.create(1023));
            } else {
                normalQuit();
            }
        }
    }

    private void connectRoom(int roomId) {
        // Any pending logical reconnect is cancelled, because the logical socket is disconnected
        // below and the game socket takes over.
        removeDelayed(mDoConnectRunnable);
        llProgress.setVisibility(View.GONE);
        rlMatch.setVisibility(View.VISIBLE);
        stopWolfAnim();
        if (mPlayers == null) mPlayers = new ArrayList<>();
        else mPlayers.clear();
        if (mReadyMap == null) mReadyMap = new HashMap<>();
        else mReadyMap.clear();
        // Rebuilds one empty slot per seat; for example, a size of 9 gives nine nulls for
        // updateSeat to fill by seat number.
        for (int i = 0; i < mPlayerCount; i++) {
            mPlayers.add(null);
        }
        mAdapter.setData(mPlayers, mReadyMap, mPlayerCount);
        LogicalSocketClient.getInstance().disconnect();
        WerewolfSocketClient.getInstance().connect(roomId);
    }

    @Override
    public void onDestroy() {
        NotificationManager notificationManager = (NotificationManager) JsonUtils.getInstance().getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the match-success notification posted by sendNotification.
        notificationManager.cancel(12001);

        AccountManager.getInstance().setInGame(false);
        super.onDestroy();
        clearAnim();
        if (mIvSearchView != null) {
            mIvSearchView.release();
        }
        mServerRebootMessage = null;
        // The logical socket's listener is removed only when the activity is not finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            LogicalSocketClient.getInstance().setOnMessageListener(null);
        }
        // Nulling the list and map makes handleMessage ignore any messages that arrive after
        // destruction.
        mReadyMap.clear();
        mReadyMap = null;
        mPlayers = null;
    }

    @Override
    protected void handleMessage(BaseMessage message) {
        super.handleMessage(message);
        // Stops here after onDestroy has nulled the shared collections. The parent class has
        // already seen the message.
        if (mPlayers == null || mReadyMap == null) return;
        Logger.d("room", "match websocket handle message " + message.type);
        switch (message.type) {
            case 1:
                // Type 1 carries an EnterMessage that sets the seat's user and marks the local
                // player.
                updateSeat((qsbk.app.werewolf.model.Message) message);
                break;
            case 2:
                // Type 2 only refreshes the seat's number.
                updateSeat((qsbk.app.werewolf.model.Message) message);
                break;
            case 30:
                enterRoom((GameStartMessage) message);
                break;
            case 35:
                // 匹配成功
                CountDownMessage countDownMessage = (CountDownMessage) message;
                // The count is the ready countdown in seconds.
                doGameReady(countDownMessage.count);
                break;
            case 37:
                doUpdateReadyOntime((VoteMessage) message);
                break;
            case 1028:
                //匹配中需要玩家停留的时间
                mLastPossibleRemainMatchTime = ((CountDownMessage) message).count;
                // The text is updated at once, then the estimate timer restarts from the new
                // value.
                tvWaitingTime.setText(getString(R.string.match_waiting_time, mLastPossibleRemainMatchTime));
                startPossibleRemainMatchTime(mLastPossibleRemainMatchTime);
                break;
            case 1027:
                doUpdateMatchPrepareOntime(message);
                break;
            case 1009:
                // Only the tip text is kept, for doGameReady.
                MatchProgressMessage probgress = (MatchProgressMessage) message;
                doMatchProgress(probgress);
                break;
            case 1004:
                MatchResultMessage matchSuccess = (MatchResultMessage) message;
                doMatchSuccess(matchSuccess);
                break;
            case 1005:
                MatchResultMessage matchFailed = (MatchResultMessage) message;
                doMatchFailure(matchFailed);
                break;
            case 52:
                // While still matching, recovery rebuilds the seats; otherwise it switches the
                // activity into the game.
                doImageRecovery((ImageRecoveryMessage) message);
                break;
            case 1017:
                doError((ErrorMessage) message);
                break;
            case 1011:
                doForbidden((ForbiddenMessage) message);
                break;
            case 1025:
                // A group match delivers its seats and countdown in one message.
                doGroupMatchSuccess(message);
                break;
            case 1015:
            case 1024:
                doCancelGroupMatch(message);
                break;
            case 34:
            case 1022:
                // Both types end the ready phase: players who were ready go back to searching, and
                // everyone else quits.
                MatchFragment.this.doReadyTimeout();
                break;
            case 1010:
                // Stores the reboot message so the close and error handlers leave recovery to the
                // scheduled reconnect. The delay arrives in seconds and is converted to
                // milliseconds.
                mServerRebootMessage = (ServerRebootMessage) message;
                doConnect(mServerRebootMessage.delayConnectInSeconds * 1000);
                break;
            case 1007:
                // Returns to the splash screen and quits.
                SplashActivity.launch(getActivity());
                normalQuit();
                break;
            case 1006:
                // Type 1006 is received and deliberately ignored.
                break;
            default:
                Logger.d("room", "match unknow websocket message " + message.type);
                break;
        }
    }

    private void doGameReady(int count) {
        // Vibrates and starts the button pulse before switching from the searching panel to the
        // seat panel.
        vibrate();
        setAnimatorSet();
        llProgress.setVisibility(View.GONE);
        rlMatch.setVisibility(View.VISIBLE);
        stopWolfAnim();
        if (!TextUtils.isEmpty(mMatchTipString)) {
            mMatchSuccessTips.setText(mMatchTipString);
            mMatchSuccessTips.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the layout steady when there is no tip.
            mMatchSuccessTips.setVisibility(View.INVISIBLE);
        }
        mStartGameCountDown = count;
        // Replaces the wait-estimate timer, because both share mCountDownTimer.
        startCountDown(mStartGameCountDown);
    }

    private String mMatchTipString;

    private void doMatchProgress(MatchProgressMessage probgress) {
        mMatchTipString = probgress.message;
        setMatchingProgress(probgress.roomCurSize, probgress.roomSize);
    }

    private void doMatchFailure(MatchResultMessage matchFailed) {
        // The logical socket is closed first. The server's message is shown, or a default text
        // when the message is empty.
        LogicalSocketClient.getInstance().disconnect();
        String message = matchFailed.message;
        ToastUtils.show(TextUtils.isEmpty(message) ? "匹配失败" : message);
        normalQuit();
    }

    private void playSuccessMusic() {
        if (!mHasPlaySuccessMusic) {
            WerewolfMusicManager.getInstance().playGameMusic(R.raw.matchsuccess);
            mHasPlaySuccessMusic = true;
        }
    }

    private void doMatchSuccess(MatchResultMessage matchSuccess) {

        String area = matchSuccess.area;
        // The seat count must be set before connectRoom, which sizes the seat list from it.
        mPlayerCount = matchSuccess.size;
        // The server may place the player in a different area; the theme follows it.
        if (!TextUtils.isEmpty(area) && !TextUtils.equals(area, mArea)) {
            mArea = area;
            ThemeResources.setTheme(mArea);
        }

        // A notification is posted only when the app is in the background.
        if (AppHelper.isBackground(getContext())) {
            sendNotification();
        }
        playSuccessMusic();
        setMatchProgress(0, mPlayerCount);

        // The room id and area are saved for later recovery before the room is joined.
        RecoveryHelper.backup(matchSuccess.roomId, matchSuccess.area, 0);
        connectRoom(matchSuccess.roomId);
    }

    private void doGroupMatchSuccess(BaseMessage message) {
        // From here on, ready and cancel go over the logical socket, and mRoomId holds the group
        // id sent with prepare messages.
        mFromGroupMatch = true;
        PrivateRoomInfoMessage privateMessage = (PrivateRoomInfoMessage) message;
        mPlayerCount = privateMessage.size;
        mRoomId = privateMessage.groupId;

        if (AppHelper.isBackground(getContext())) {
            sendNotification();
        }
        llProgress.setVisibility(View.GONE);
        rlMatch.setVisibility(View.VISIBLE);
        stopWolfAnim();
        playSuccessMusic();
        setMatchProgress(0, mPlayerCount);
        doGameReady(privateMessage.count);

        if (mPlayers == null) mPlayers = new ArrayList<>();
        else mPlayers.clear();
        if (mReadyMap == null) mReadyMap = new HashMap<>();
        else mReadyMap.clear();

        // Seats start empty and are filled by user order: user i goes to slot i. This needs no
        // more users than size, or set throws IndexOutOfBoundsException.
        for (int i = 0; i < mPlayerCount; i++) {
            mPlayers.add(null);
        }

        String avatar = null;
        Template template = privateMessage.template;
        // With no template, the avatar base stays null when each user's avatar is formatted.
        if (template != null) {
            avatar = template.avatar;
        }

        int size = privateMessage.users.size();
        for (int i = 0; i < size; i++) {
            PrivateRoomUser pu = privateMessage.users.get(i);
            pu.avatar = ImageLoader.formatAvatar(avatar, pu.avatar);
            Player player = pu.convert();
            mPlayers.set(i, player);
            if (player.isYou) {
                mPlayerMe = player;
            }
        }
        // Rebinds the adapter after the collections were cleared and refilled.
        mAdapter.setData(mPlayers, mReadyMap, mPlayerCount);
    }

    private void doCancelGroupMatch(BaseMessage message) {
        PrivateRoomInfoMessage privateMessage = (PrivateRoomInfoMessage) message;
        // Quits whatever the message contains.
        normalQuit();
    }

    private void doReadyTimeout() {
        // The local player counts as ready when marked under its seat number (ready vote) or its
        // user id (group prepare). The get calls are safe to unbox because containsKey is checked
        // first and the values are always true.
        if (mPlayerMe != null && (mReadyMap.containsKey((long) mPlayerMe.number) && mReadyMap.get((long) mPlayerMe.number) || mReadyMap.containsKey(mPlayerMe.getUserId()) && mReadyMap.get(mPlayerMe.getUserId()))) {
            // Resets the progress and button and shows the searching panel again, as at the start.
            setMatchProgress(0, 0);
            setMatchingProgress(0, 0);
            llProgress.setVisibility(View.VISIBLE);
            playWolfAnim();
            rlMatch.setVisibility(View.GONE);
            clearAnim();

            mMatchButton.setText("准备开始");
            mMatchButton.setEnabled(true);
            mMatchButton.setBackgroundResource(R.drawable.bg_btn_yellow);
            // The game socket and cached ping result are dropped, so the next match pings again.
            WerewolfSocketClient.getInstance().disconnect();
            PingUtils.getInstance().clearPing();
            Logger.d("room", "ready timeout");
            // When not connected, reconnects after 1 second; onConnect then pings and starts
            // matching. When already connected, only the wait estimate restarts.
            if (!LogicalSocketClient.getInstance().isConnected()) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d("room", "ready connect logical node");
                        LogicalSocketClient.getInstance().connect();
                    }
                }, 1000);
            } else {
                startPossibleRemainMatchTime(mLastPossibleRemainMatchTime);
            }
        } else {
            // Players who were not ready, or whose own seat is unknown, leave the screen.
            normalQuit();
        }
    }

    private void startPossibleRemainMatchTime(long count) {
        // Only one timer runs at a time, because this method and startCountDown share
        // mCountDownTimer.
        doCancelCountDownTimer();
        // The extra 500 ms with 500 ms ticks makes the first tick show the full count; for
        // example, 40 gives 40500 ms and a first reading of 40.
        mCountDownTimer = new CountDownTimer(count * 1000 + 500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                long count = millisUntilFinished / 1000;
                tvWaitingTime.setText(ThemeResources.getRealResStr(R.string.match_waiting_time, (int) count));
            }

            @Override
            public void onFinish() {
                // When the estimate runs out it grows by ten and restarts, for example 40, then
                // 50, then 60, so the display does not stay at zero.
                mLastPossibleRemainMatchTime += 10;
                startPossibleRemainMatchTime(mLastPossibleRemainMatchTime);
            }
        };
        mCountDownTimer.start();
    }


    private void startCountDown(long count) {
        doCancelCountDownTimer();
        mCountDownTimer = new CountDownTimer(count * 1000 + 500, 500) {
            private boolean mReminded;

            @Override
            public void onTick(long millisUntilFinished) {
                long count = millisUntilFinished / 1000;
                // The reminder fires once, when ten seconds have elapsed and the player still has
                // not readied; for example, with a total of 30, it fires at 20 remaining.
                if (!mReminded && mStartGameCountDown == count + 10 && mMatchButton.isEnabled()) {
                    mReminded = true;
                    vibrate();
                }

                setCountDownNumber(count);

            }

            @Override
            public void onFinish() {

            }
        };
        mCountDownTimer.start();
    }

    private void updateSeat(qsbk.app.werewolf.model.Message message) {
        int number = message.number;
        Player player;
        // Seat numbers are 1-based. A number larger than the list is ignored, and a number of zero
        // or less would make get throw.
        if (number <= mPlayers.size()) {
            player = mPlayers.get(number - 1);
            // An existing Player is reused, so fields from earlier messages survive the update.
            if (player == null) player = new Player();
            player.number = message.number;
            if (message.type == 1) {
                EnterMessage enterMessage = (EnterMessage) message;
                player.isYou = enterMessage.isYou;
                player.user = enterMessage.user;
            } else if (message.type == 5) {
                AssignRoleMessage assignMessage = (AssignRoleMessage) message;
                player.role = assignMessage.role;
            }

            if (player.isYou) {
                mPlayerMe = player;
            }

            mPlayers.set(number - 1, player);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void doUpdateReadyOntime(VoteMessage voteMessage) {
        // The seat number is widened to long to match the map's key type. Repeated votes overwrite
        // the same key, so the count does not grow.
        mReadyMap.put((long) voteMessage.number, true);
        mAdapter.notifyDataSetChanged();
        // When the local player readies, the button is disabled and relabelled. The disabled state
        // also suppresses the ten-second reminder.
        if (mPlayerMe != null && mPlayerMe.number == voteMessage.number) {
            mMatchButton.setText("游戏即将开始");
            mMatchButton.setEnabled(false);
            mMatchButton.setBackgroundResource(R.drawable.bg_null);
        }
        // Shows readiness as ready/total, for example 3/9.
        setMatchProgress(mReadyMap.size(), mPlayerCount);
    }

    private void doUpdateMatchPrepareOntime(BaseMessage message) {
        PrivateRoomPrepareMessage privateRoomPrepareMessage = (PrivateRoomPrepareMessage) message;
        // Group prepares are keyed by user id in the same map, so its size counts both kinds of
        // key.
        mReadyMap.put(privateRoomPrepareMessage.uid, true);
        mAdapter.notifyDataSetChanged();
        if (mPlayerMe != null && mPlayerMe.getUserId() == privateRoomPrepareMessage.uid) {
            mMatchButton.setText("游戏即将开始");
            mMatchButton.setEnabled(false);
            mMatchButton.setBackgroundResource(R.drawable.bg_null);
        }
        setMatchProgress(mReadyMap.size(), mPlayerCount);
    }

    private void setCountDownNumber(long count) {
        Resources res = JsonUtils.getInstance().getAppContext().getResources();
        // Negative counts are shown as 0.
        String str = String.valueOf(count > 0 ? count : 0);
        String msg = res.getString(R.string.start_game_count_down);
        msg = String.format(msg, str);
        // The span covers the first place where the number string appears in the formatted text.
        int index = msg.indexOf(str);
        int end = index + str.length();
        SpannableStringBuilder style = new SpannableStringBuilder(msg);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(res.getColor(R.color.count_down_number_color));
        style.setSpan(foregroundColorSpan, index, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // 24 dp converted to pixels using the screen density.
        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan((int) (24 * res.getDisplayMetrics().density));
        style.setSpan(absoluteSizeSpan, index, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mMatchCountDown.setText(style);
    }

    private void setMatchProgress(int current, int end) {
        Resources res = JsonUtils.getInstance().getAppContext().getResources();
        String str = current + "/" + end;
        String msg = res.getString(R.string.start_game_progress);
        msg = String.format(msg, str);
        // The "current/end" text is enlarged to 24 dp, in the same way as the countdown number.
        int index = msg.indexOf(str);
        int end0 = index + str.length();
        SpannableStringBuilder style = new SpannableStringBuilder(msg);
        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan((int) (24 * res.getDisplayMetrics().density));
        style.setSpan(absoluteSizeSpan, index, end0, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mMatchProgress.setText(style);
    }

    private void setMatchingProgress(int current, int end) {
    }

    private void enterRoom(GameStartMessage gameStartMessage) {

        clearAnim();
        // Saves the area and seat count for recovery before leaving.
        RecoveryHelper.backup(mArea, mPlayerCount);

        LogicalSocketClient.getInstance().setOnMessageListener(null);
        // The logical socket is detached and closed even when the activity is already gone.
        LogicalSocketClient.getInstance().disconnect();
        RoomActivity activity = (RoomActivity) getActivity();
        if (activity == null || activity.isFinishing()) return;
        mNeedShowFlowWindow = false;
        WerewolfSocketClient.getInstance().setOnMessageListener(null);
        // Passes the seats, including the local player, and the collected role labels to the game
        // fragment.
        activity.switchFragment(mPlayers, mLabels, mPlayerCount);
    }

    private void clearAnim() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        // Also stops the tip marquee, not only the button pulse.
        mMarqueeTextSwitcher.stop();
    }

    @Override
    protected void doImageRecovery(ImageRecoveryMessage imageRecoveryMessage) {
        // The parent handles the message first; the flag is then cleared in both branches.
        super.doImageRecovery(imageRecoveryMessage);
        mNeedShowFlowWindow = false;
        if (imageRecoveryMessage.isMatching()) {
            // The recovered user list sets the seat count, so the seats are rebuilt in user order.
            mPlayerCount = imageRecoveryMessage.users != null ? imageRecoveryMessage.users.size() : 0;
            mPlayers.clear();
            for (int i = 0; i < mPlayerCount; i++) {
                Player player = imageRecoveryMessage.users.get(i).convert();
                mPlayers.add(player);
                if (player.isYou) mPlayerMe = player;
            }

            if (imageRecoveryMessage.roles != null && imageRecoveryMessage.roles.length > 0) {
                for (String role : imageRecoveryMessage.roles) {

                    // A doctor role adds an extra silver label and a seer role adds an extra gold
                    // label. Every role also gets its own label, and entries already in mLabels,
                    // by contains, are skipped.
                    if (GameRoleAreaUtils.isDoctor(role)) {
                        RoleLabel roleLabel = new RoleLabel("yinshui", "银", "银水");
                        if (!mLabels.contains(roleLabel))
                            mLabels.add(roleLabel);
                    } else if (GameRoleAreaUtils.isSeer(role)) {
                        RoleLabel roleLabel = new RoleLabel("jinshui", "金", "金水");
                        if (!mLabels.contains(roleLabel))
                            mLabels.add(roleLabel);
                    }

                    RoleLabel label = new RoleLabel(role);
                    if (!mLabels.contains(label))
                        mLabels.add(label);
                }
            }
            mAdapter.setData(mPlayers, mReadyMap, mPlayerCount);
        } else {
            if (getActivity() == null || getActivity().isFinishing()) return;
            WerewolfSocketClient.getInstance().setOnMessageListener(null);
            ((RoomActivity) getActivity()).switchFragment(imageRecoveryMessage);
            Logger.d("room", "match websocket doImageRecovery enter room");
        }
    }

    private void setAnimatorSet() {
        // The button scales from 1 to 1.1 and back over a second, repeating until clearAnim
        // cancels the set.
        ObjectAnimator pvhX = ObjectAnimator.ofFloat(mMatchButton, "scaleX", 1f, 1.1f, 1f);
        ObjectAnimator pvhY = ObjectAnimator.ofFloat(mMatchButton, "scaleY", 1f, 1.1f, 1f);
        pvhX.setDuration(1000);
        pvhX.setRepeatMode(ValueAnimator.REVERSE);
        pvhX.setRepeatCount(ValueAnimator.INFINITE);
        pvhY.setDuration(1000);
        pvhY.setRepeatMode(ValueAnimator.REVERSE);
        pvhY.setRepeatCount(ValueAnimator.INFINITE);
        // A previous pulse is cancelled so repeated ready phases do not stack animations.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.play(pvhX).with(pvhY);
        mAnimatorSet.start();
    }

    @Override
    public void onCountDownFinish() {
        // The flag lets the dialog's dismiss listener keep the screen open. Matching then restarts
        // with a ping, or after a reconnect.
        mCountDownFinish = true;
        if (LogicalSocketClient.getInstance().isConnected()) {
            pingAndStartMatch();
        } else {
            LogicalSocketClient.getInstance().connect();
        }
    }

    @Override
    public void onBackPressed() {
        // While searching, back cancels the match. Once the seat panel shows, the parent's back
        // handling runs instead.
        if (!isForceQuitRequired()) {
            doCancelMatch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isForceQuitRequired() {
        // release() runs on every query, before the panel visibility is checked.
        release();
        return llProgress.getVisibility() != View.VISIBLE;
    }

    private void playWolfAnim() {
        // Skipped when the fragment is detached or the frames are already playing, so repeated
        // calls do not restart the loop.
        if (getContext() == null || mIvSearchView.isPlaying()) return;
        mIvSearchView.loopDelay(480);
        mIvSearchView.setFramesInAssets("wolf_anim");
        mIvSearchView.play();
    }

    private void stopWolfAnim() {
        mIvSearchView.stop();
    }

}
