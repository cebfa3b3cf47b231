package qsbk.app.werewolf.ui.room;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.facebook.drawee.view.SimpleDraweeView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.core.widget.FrameAnimationView;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.PlayerSeatAdapter;
import qsbk.app.werewolf.adapter.ReviewAdapter;
import qsbk.app.werewolf.adapter.RoleSelectAdapter;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.dialog2.RoleConfirmDialog;
import qsbk.app.werewolf.leonids.d;
import qsbk.app.werewolf.model.BaseMessage;
import qsbk.app.werewolf.model.CommentMessage;
import qsbk.app.werewolf.model.DayMessage;
import qsbk.app.werewolf.model.ImageRecoveryMessage;
import qsbk.app.werewolf.model.NightMessage;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.ReviewItemMessage;
import qsbk.app.werewolf.model.RoleLabel;
import qsbk.app.werewolf.model.SpeakDoneMsg;
import qsbk.app.werewolf.ui.faceunity.EffectSelectGameView;
import qsbk.app.werewolf.ui.gift.large.LargeGiftLayout;
import qsbk.app.werewolf.ui.room.animhelper.CupidAnimView;
import qsbk.app.werewolf.ui.room.animhelper.GameOverAnimView;
import qsbk.app.werewolf.ui.room.animhelper.SpeakingAnimHelper;
import qsbk.app.werewolf.ui.room.uihelper.MoreControlViewHelper;
import qsbk.app.werewolf.utils.MusicSettings;
import qsbk.app.werewolf.videocall.VideoCallHelper;
import qsbk.app.werewolf.widget.AnimateButton;
import qsbk.app.werewolf.widget.AudiencesView;
import qsbk.app.werewolf.widget.BatteryView;
import qsbk.app.werewolf.widget.GiftBox;
import qsbk.app.werewolf.widget.GiftLayout;
import qsbk.app.werewolf.widget.LoadingBar;
import qsbk.app.werewolf.widget.MarqueeTextSwitcher;
import qsbk.app.werewolf.widget.MultiEventAnimateButton;
import qsbk.app.werewolf.widget.NetWorkView;
import qsbk.app.werewolf.widget.RobRoleView;
import qsbk.app.werewolf.widget.SoundClickListener;
import qsbk.app.werewolf.widget.StrokeTextView;
import qsbk.app.werewolf.widget.WaveformView;
import qsbk.app.werewolf.widget.game.RobberChooseRoleView;
import qsbk.app.ye.videotools.faceunity.FaceUnityRenderer;
import qsbk.app.ye.videotools.camera.Camera2;
import qsbk.app.ye.videotools.camera.CameraHelper;
import qsbk.app.ye.videotools.camera.CameraRenderer;
import qsbk.app.ye.videotools.live.MediaPublisher;
import qsbk.app.ye.videotools.player.VideoPlayer;

public class RoomFragment extends BaseRoomFragment implements FaceUnityRenderer.OnSystemErrorListener,
        FaceUnityRenderer.OnTrackingStatusChangedListener, CameraRenderer.RendererCallback {
    private static final int VOICE_REFRESH_INTERNAL = 150;
    /**
     * This is the count used until another value is assigned.
     */
    public int mPlayerCount = 9;

    public static Fragment newInstance(int playerCount, String gameFlag) {
        Bundle arguments = new Bundle();
        arguments.putString("area", gameFlag);
        arguments.putInt("playerCount", playerCount);
        RoomFragment fragment = new RoomFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static Fragment newInstance(ImageRecoveryMessage recoveryMessage, String gameFlag) {
        Bundle arguments = new Bundle();
        arguments.putString("area", gameFlag);
        // This variant stores no "playerCount" argument.
        arguments.putSerializable("recovery", recoveryMessage);
        RoomFragment fragment = new RoomFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static Fragment newInstance(ArrayList<Player> playerArrayList, ArrayList<RoleLabel> rolesList, int playerCount, String gameFlag) {
        Bundle arguments = new Bundle();
        arguments.putString("area", gameFlag);
        arguments.putSerializable("players", playerArrayList);
        arguments.putSerializable("roles", rolesList);
        arguments.putInt("playerCount", playerCount);
        RoomFragment fragment = new RoomFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_room;
    }

    private Button mBtnSend;
    protected View mControlMoreContainer;
    protected View bgExp;
    protected ImageView ivExp;
    protected TextView tvExp;
    protected String mGameFlag;
    protected String mArea;
    protected View llExp;
    private VideoPlayer mVideoPlayer = null;
    private Surface mSurface = null;
    private int mWidth = 0;
    private int mHeight = 0;
    private CameraRenderer mRenderer = null;
    private CameraHelper mCameraHelper = null;
    private Camera2 mCamera = null;
    private MediaPublisher mPublisher = null;
    private TextureView mPreviewView = null;
    private View mPreviewViewMask = null;
    private TextureView mDisplayView = null;

    private final String EVENT_ID_PUSH = "push_stream";
    private final String EVENT_ID_PULL = "pull_stream";
    private MoreControlViewHelper mControlViewHelper;
    private SpeakingAnimHelper mSpeakingAnimHelper;

    private List<Player> mPlayersLeft = new ArrayList<>();
    private List<Player> mPlayersRight = new ArrayList<>();
    private Map<Integer, Player> mPlayersMap = new HashMap<>();
    private Map<String, Integer> mPlayerSeatMap = new HashMap<>();
    private Map<Integer, Integer> mVoteMap = new HashMap<>();
    private Map<Integer, RoleLabel> mPlayersLabel = new HashMap<>();
    private ArrayList<RoleLabel> mLabels = new ArrayList<>();

    public boolean isLeftPlayer(int seatNum) {
        // With 9 players the left count is 5, so seats up to 5 go left and the rest go right.
        return seatNum <= getLeftPlayerCount();
    }

    // the left column takes the extra seat when the player count is odd
    public int getLeftPlayerCount() {
        return mPlayerCount / 2 + mPlayerCount % 2;
    }

    private boolean isGameOver = false;

    private String mPublishUrl;
    private List<String> mReceiveUrls;
    //push stream
    private String mStartPushState = "not init";
    private String mStopPushState = "not init";
    private int mRepushCount = 0;
    private int mBadNetworkCount = 0;
    private boolean mHasReport = false;
    private boolean mHasSuccess = false;
    private long mStartPushTime = 0l;

    //pull stream
    private int mRepullCount = 0;
    private int mBufferingCount = 0;
    private boolean mPullHasReport = false;
    private boolean mPullHasSuccess = false;
    private String mStartPullFlag = null;
    private long mStartPullTime = 0l;


    private boolean mMosaicFlag = false;

    private volatile boolean mVideoPlaying = false;
    private volatile boolean mVideoPushing = false;

    protected MultiEventAnimateButton btnDone;
    protected AnimateButton btnGift;
    protected TextView tvRoomNumber;
    protected AnimateButton btnMoreTime;
    protected TextView tvMoreTime;
    protected TextView tvMoreTimeCardCount;
    private NetWorkView ivNetWork;
    private int mLastNetworkNumber;
    private BatteryView bvBattery;
    protected TextView tvRoomType;
    private StrokeTextView tvCountDown;
    protected View mMoreTimeContainer;

    // usefull views for audiences function such as barrage, gifts
    private RecyclerView mBarrageLayout;
    private SelectableAdapter mBarrageAdapter;
    private List<CommentMessage> mBarrageItems;
    protected MultiEventAnimateButton btnMoreContainer;
    private MarqueeTextSwitcher mMarqueeTextSwitcher;
    private View mSnowLayout;
    private d mSnowHelper;
    protected ImageView ivBackgroundLight;

    private int mAudiencesCount;

    private LinearLayout llAudiencesContainer;
    private TextView tvWatcherCount;
    private AudiencesView mAudiencesView;
    private RoleConfirmDialog mRoleConfirmDialog;

    private FrameLayout mCenterContent;
    private View mBottomButtons;
    private View mFaceContainerLayout;
    private RelativeLayout mCommentLayout;
    private View mVoiceLayout;
    private View llMessages;

    private EditText mCommentET;
    private FrameAnimationView mFrameAnimationView;
    private GiftBox mGiftBox;
    private GiftLayout mGiftLayout;
    private LargeGiftLayout mLargeGiftLayout;

    private RecyclerView mMessagesRecyclerView;
    private View llAction;
    private ReviewAdapter mMessageAdapter;
    protected List<ReviewItemMessage> mItems;
    private int mLastMsgType;
    protected AnimateButton btnReview;
    private TextView tvReviewHeader;
    private PlayerSeatAdapter mPlayersLeftAdapter;
    private PlayerSeatAdapter mPlayersRightAdapter;
    public RoleSelectAdapter mStatusAdapter;
    private RecyclerView mPlayersLeftRecyclerView;
    private RecyclerView mPlayersRightRecyclerView;
    private WaveformView mVoiceEffect;

    //voice function
    private boolean mVoiceInRoom;
    private int mNextSpeakingNumber;
    private int mSpeakingNumber;
    private View tvSpeakingLayout;
    private View tvSpeakingRunning1;
    private View tvSpeakingRunning2;
    private TextView tvSpeaking;
    private TextView tvSpeakingTips;
    private TextView tvStatus;
    private ImageView ivStatus;
    private MultiEventAnimateButton btnSheriff;
    private boolean mMute;
    private RobberChooseRoleView robberChooseRoleView;
    private RobRoleView mRobRoleView;
    private ImageView faceTrackingStatusImageView;
    private EffectSelectGameView effectSelectView;
    private FaceUnityRenderer fuRenderer;
    private TextView systemErrorTextView;
    private AnimateButton btnOrderLeft, btnOrderRight;
    private ImageView ivWatcherEye;
    private TextView tvTips;
    private SimpleDraweeView mMirrorAvatar;
    private DayMessage mDayMessage; //白天信息
    private NightMessage mNightMessage; //黑夜信息
    private AnimatorSet mSpeakAnim = null;
    private AnimatorSet mNightLightAnim = null;
    private int mReportCount;
    private LoadingBar mLoadingBar;
    protected ImageView ivAd;
    public boolean mVoiceDiasterToleranceEnable;

    public boolean mDayDrawVote;//是否开启白天抽票


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment itself is the subscriber, and it stays registered until it is unregistered.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

    }


    /**
     * Feeds the waveform from whichever stream source exists.
     */
    private Runnable mVoiceLevelRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPullAndPushHelper != null) {
                int level = mPullAndPushHelper.getVolumeLevel();
                Logger.e("test voice level: " + level);
                if (mVoiceEffect != null) {
                    // The helper's level takes precedence over the publisher's whenever the helper
                    // exists, and the two sources are scaled differently: a helper level of 4
                    // gives 4 * 2.5 / 10 = 1.0, while a publisher level of 100 gives 100 * 1.5 /
                    // 100 = 1.5.
                    mVoiceEffect.updateAmplitude(level * 2.5f / 10);
                }
            } else {
                if (mPublisher != null) {
                    int level = mPublisher.getVolumeLevel();
                    if (mVoiceEffect != null) {
                        mVoiceEffect.updateAmplitude(level * 1.5f / 100);
                    }
                }
            }
            // The runnable always reposts itself every 150 ms, even when neither source exists, so
            // polling only stops when it is removed from the queue.
            postDelayed(this, VOICE_REFRESH_INTERNAL);
        }
    };

    private boolean isFirstChoose = true;

    private VideoCallHelper mPullAndPushHelper = null;
    private Runnable mRemainCountDownRunnable = new Runnable() {
        @Override
        public void run() {
            if (mNightMessage != null) {
                long currentTime = System.currentTimeMillis();
                // Integer division truncates to whole seconds. For example, with count 30 shown
                // 12.5 s ago, elapsed is 12 and the countdown restarts at 18.
                long elapsedTime = (currentTime - mNightMessage.showTime) / 1000;
                // Once the elapsed time reaches count, no countdown is started at all.
                if (mNightMessage.count > elapsedTime) {
                    long count = mNightMessage.count - elapsedTime;
                    startCountDown(count);
                }
            }
        }
    };

    private static final int VOTE_RESULT_SHOW_TIME = 7000;
    private Runnable mClearVoteRunnable = new Runnable() {
        @Override
        public void run() {
            // Watchers never have their controls or speaking state cleared here.
            if (!isWatchUser()) {
                hideStatus();
                // The done button stays when it is tagged "voice" or when the local player is
                // dead.
                if (!btnDone.isTag("voice") && !isMeDead()) {
                    btnDone.hideAndUnbindEventType();
                }
                if (btnSheriff.getVisibility() == View.VISIBLE) {
                    btnSheriff.hideAndUnbindEventType();
                    closeInfoConfirmDialog();
                }
                clearPlayerSpeaking();
            }
        }
    };

    private static final int DEAD_SHOW_TIME = 3000;
    private Runnable mHideStatusRunnable = new Runnable() {
        @Override
        public void run() {
            ivStatus.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);
            // The status list may be absent from the layout, hence the null check.
            View recyclerView = findViewById(R.id.status_recycler);
            if (recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }
            // The ad comes back only while the game is running and the background light is hidden.
            if (!isGameOver() && ivBackgroundLight.getVisibility() != View.VISIBLE) {
                ivAd.setVisibility(View.VISIBLE);
            }
        }
    };

    private Runnable mWaitPushBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            // If the fragment is not resumed when this fires, the action is dropped, not
            // rescheduled.
            if (isOnResume()) {
                // The server is told speaking is done before the local speaking state is reset.
                BaseMessage msg = SpeakDoneMsg.create();
                sendMessage(msg);
                onVoiceDone();
                clearPlayerSpeaking();
            }
        }
    };

    private Runnable mRepushRunnable = new Runnable() {
        @Override
        public void run() {
            // Like the other delayed retries, this does nothing unless the fragment is resumed.
            if (isOnResume()) {
                mStartPushState = "repush";
                // Uses the speaking number current when the retry fires, not the one current when
                // it was scheduled.
                startPush(mSpeakingNumber, true);
            }
        }
    };

    private Runnable mRepullRunnable = new Runnable() {
        @Override
        public void run() {
            if (isOnResume()) {
                startPull();
            }
        }
    };
    private Runnable mShowStopSpeakingBtnRunnable;
    private Runnable mTryPushRunnable;
    private CupidAnimView mCupidAnimView;
    private GameOverAnimView mGameOverAnimView;
    private View.OnClickListener mListener = new SoundClickListener() {
        @Override
        public void onClicked(View v) {
            switch (v.getId()) {
                case R.id.pushpreview:
                    doChangeFilter();
                    break;
                case R.id.btn_review:
                    showOrHideReview();
                    break;
                case R.id.btn_more_time:
                    doUseMoreTimeCard();
                    break;
                case R.id.send:
                    doComment();
                    break;
                case R.id.ll_audiences_container:
                    // The audience list toggles only when there is at least one audience member.
                    if (mAudiencesCount > 0) {
                        if (mAudiencesView.isAudiencesShown()) {
                            mAudiencesView.hide();
                        } else {
                            mAudiencesView.show(RoomFragment.this, mRoomId);
                        }
                    }
                    break;
                case R.id.tv_watcher_count:
                    showHelpDialog();
                    break;
                default:
                    break;
            }
        }
    };

    private int mRoomId;

    private PhoneStateListener mLivePhoneStateListener = new PhoneStateListener() {

        // This starts as IDLE, so an IDLE callback that arrives before any call never triggers the
        // restore branch.
        private int mLastCallState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: //挂断
                    // Restores only after an answered call. Ringing followed by idle (a missed
                    // call) muted nothing, so it has nothing to undo.
                    if (mLastCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        Logger.d("room", "room phone state 挂掉");
                        if (mVideoPlayer != null) {
                            mVideoPlayer.setVolumeRate(1.0);
                        }
                        if (mPublisher != null) {
                            // Puts back the user's own mute choice instead of forcing the
                            // microphone on.
                            mPublisher.mute(mMute);
                        }

                        if (isOnResume()) {
                            // Rejoins only while the fragment is resumed, but the music is unmuted
                            // in every case.
                            comeback();
                        }
                        MusicSettings.setMute(false);
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:  //响铃
                    Logger.d("room", "room phone state 有来电，号码是：" + incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:  //接电话
                    Logger.d("room", "room phone state 通話中");
                    // Audio is silenced before leaving and stopping the push, so nothing plays or
                    // is sent while the call is active.
                    if (mVideoPlayer != null) {
                        mVideoPlayer.setVolumeRate(0.0);
                    }
                    if (mPublisher != null) {
                        mPublisher.mute(true);
                    }
                    MusicSettings.setMute(true);
                    leave();
                    stopPush();
                    break;
            }
            // Recorded after the switch, so the next callback compares against the previous state.
            mLastCallState = state;
            super.onCallStateChanged(state, incomingNumber);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // The cellular signal is shown only when Wi-Fi is unavailable.
            if (!NetworkUtils.getInstance().isWifiAvailable()) {
                ivNetWork.setSignalStrength(signalStrength);
            }
        }
    };
}
