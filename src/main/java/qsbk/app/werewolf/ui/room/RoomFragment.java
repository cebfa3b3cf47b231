/*
 * Turns numbered server messages, dispatched by type in handleMessage, and EventBus map events
 * into updates of seats, dialogs, countdowns, buttons and media for one game room. Seat state
 * lives in mPlayersMap, which shares its Player objects with the two column lists, so handlers
 * that change a player end with notifyDataSetChanged. Turns move audio and video through a
 * VideoCallHelper when the qrtc_open preference is 1, and through camera, publisher and player
 * objects otherwise. When mVoiceDiasterToleranceEnable is set, they go through the voice api
 * alone. Delayed steps are runnables posted and cancelled through postDelayed and removeDelayed,
 * and lifecycle hooks report offline and online states.
 */
package qsbk.app.werewolf.ui.room;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.qiushibaike.network.httpdns.HttpDnsManager;
import com.qiushibaike.statsdk.StatAgent;
import com.youme.voiceengine.YouMeCallBackInterface;
import com.youme.voiceengine.api;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import qsbk.app.core.model.GiftItem;
import qsbk.app.core.net.HttpRequestClient;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AppVersion;
import qsbk.app.core.utils.InputLengthFilter;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.MusicPlayer;
import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.core.widget.FrameAnimationView;
import qsbk.app.werewolf.AppController;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.BarrageAdapter;
import qsbk.app.werewolf.adapter.LeftPlayerAdapter;
import qsbk.app.werewolf.adapter.PlayerSeatAdapter;
import qsbk.app.werewolf.adapter.ReviewAdapter;
import qsbk.app.werewolf.adapter.RightPlayerAdapter;
import qsbk.app.werewolf.adapter.RoleSelectAdapter;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.dialog.NoviceGuideDialog;
import qsbk.app.werewolf.dialog.SimpleDialog;
import qsbk.app.werewolf.dialog.UserInfoDialog;
import qsbk.app.werewolf.dialog.confirm.DeadInfoDialog;
import qsbk.app.werewolf.dialog.confirm.GuardDialog;
import qsbk.app.werewolf.dialog2.BasePlayerInfoDialog;
import qsbk.app.werewolf.dialog2.BlackMarketeerGiftDialog;
import qsbk.app.werewolf.dialog2.ConfirmDialog;
import qsbk.app.werewolf.dialog2.DayKilledDialog;
import qsbk.app.werewolf.dialog2.DeadPlayerDialog;
import qsbk.app.werewolf.dialog2.DoctorSaveDialog;
import qsbk.app.werewolf.dialog2.DoctorSaveMultiDialog;
import qsbk.app.werewolf.dialog2.GiftInfoDialog;
import qsbk.app.werewolf.dialog2.OfflinePunishDialog;
import qsbk.app.werewolf.dialog2.PoisonTargetDialog;
import qsbk.app.werewolf.dialog2.RoleConfirmDialog;
import qsbk.app.werewolf.dialog2.SeerCheckResultDialog;
import qsbk.app.werewolf.dialog2.SheriffBadgeDialog;
import qsbk.app.werewolf.dialog2.SheriffResultDialog;
import qsbk.app.werewolf.dialog2.SheriffVoteDrawDialog;
import qsbk.app.werewolf.dialog2.ShowRoleDialog;
import qsbk.app.werewolf.dialog2.VoteResultDialog;
import qsbk.app.werewolf.leonids.SnowHelper;
import qsbk.app.werewolf.model.AssignRoleMessage;
import qsbk.app.werewolf.model.BalanceMessage;
import qsbk.app.werewolf.model.BaseMessage;
import qsbk.app.werewolf.model.BlackMarketeerGiftMessage;
import qsbk.app.werewolf.model.BlackMarketeerSkillMessage;
import qsbk.app.werewolf.model.BlackMarketeerVoteMessage;
import qsbk.app.werewolf.model.CommentMessage;
import qsbk.app.werewolf.model.CommentMsg;
import qsbk.app.werewolf.model.CountDownMessage;
import qsbk.app.werewolf.model.CupidChooseLoverMessage;
import qsbk.app.werewolf.model.CupidChooseLoverResultMessage;
import qsbk.app.werewolf.model.CupsMessage;
import qsbk.app.werewolf.model.DayDeadMessage;
import qsbk.app.werewolf.model.DayMessage;
import qsbk.app.werewolf.model.DayVoteMessage;
import qsbk.app.werewolf.model.DeadMessage;
import qsbk.app.werewolf.model.DoctorSaveMultiMessage;
import qsbk.app.werewolf.model.EnterMessage;
import qsbk.app.werewolf.model.ErrorMessage;
import qsbk.app.werewolf.model.GameLeaveMessage;
import qsbk.app.werewolf.model.GameOverMessage;
import qsbk.app.werewolf.model.GameUser;
import qsbk.app.werewolf.model.GiftMessage;
import qsbk.app.werewolf.model.GunKillMessage;
import qsbk.app.werewolf.model.ImageRecoveryMessage;
import qsbk.app.werewolf.model.Message;
import qsbk.app.werewolf.model.MoreTimeMessage;
import qsbk.app.werewolf.model.NightMessage;
import qsbk.app.werewolf.model.NoticeContentAndBackground;
import qsbk.app.werewolf.model.OntimeToRunForSheriffMessage;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.PropsMessage;
import qsbk.app.werewolf.model.ReviewItemMessage;
import qsbk.app.werewolf.model.ReviewMultiMessage;
import qsbk.app.werewolf.model.ReviewNewMessage;
import qsbk.app.werewolf.model.ReviewSingleMessage;
import qsbk.app.werewolf.model.RobRoleMessage;
import qsbk.app.werewolf.model.RobRoleOntimeMessage;
import qsbk.app.werewolf.model.RobberChooseRoleMessage;
import qsbk.app.werewolf.model.RoleLabel;
import qsbk.app.werewolf.model.RunForSheriffResultMessage;
import qsbk.app.werewolf.model.RunForSheriffVoteMessage;
import qsbk.app.werewolf.model.RunForSheriffVoteResultMessage;
import qsbk.app.werewolf.model.SeerCheckResultMessage;
import qsbk.app.werewolf.model.SendGiftMessage;
import qsbk.app.werewolf.model.SheriffDecideSpeakingOrderMessage;
import qsbk.app.werewolf.model.SheriffDecideSpeakingOrderSetMessage;
import qsbk.app.werewolf.model.ShowLoverAndRobber;
import qsbk.app.werewolf.model.ShowRoleMessage;
import qsbk.app.werewolf.model.SpeakDoneMsg;
import qsbk.app.werewolf.model.SpeakingMessage;
import qsbk.app.werewolf.model.StreamAddressMessage;
import qsbk.app.werewolf.model.User;
import qsbk.app.werewolf.model.VoteMessage;
import qsbk.app.werewolf.model.VoteMsg;
import qsbk.app.werewolf.model.VoteResultMessage;
import qsbk.app.werewolf.model.WatcherCountMessage;
import qsbk.app.werewolf.model.WolfPlayerMessage;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.service.FlowViewService;
import qsbk.app.werewolf.ui.faceunity.EffectItem;
import qsbk.app.werewolf.ui.faceunity.EffectSelectGameView;
import qsbk.app.werewolf.ui.faceunity.EffectSelected;
import qsbk.app.werewolf.ui.gift.GiftAnimListener;
import qsbk.app.werewolf.ui.gift.large.LargeGiftLayout;
import qsbk.app.werewolf.ui.pay.PayActivity;
import qsbk.app.werewolf.ui.room.animhelper.CupidAnimView;
import qsbk.app.werewolf.ui.room.animhelper.GameOverAnimView;
import qsbk.app.werewolf.ui.room.animhelper.SpeakingAnimHelper;
import qsbk.app.werewolf.ui.room.uihelper.MoreControlViewHelper;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.DisplayUtils;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.GameConfigCache;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.ImageLoader;
import qsbk.app.werewolf.utils.KeyboardUtils;
import qsbk.app.werewolf.utils.LogicalSocketClient;
import qsbk.app.werewolf.utils.MusicSettings;
import qsbk.app.werewolf.utils.RecoveryHelper;
import qsbk.app.werewolf.utils.ThemeResources;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.utils.WerewolfSocketClient;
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
import qsbk.app.werewolf.widget.SpacingItemDecoration;
import qsbk.app.werewolf.widget.StrokeTextView;
import qsbk.app.werewolf.widget.WaveformView;
import qsbk.app.werewolf.widget.game.RobberChooseRoleView;
import qsbk.app.ye.videotools.camera.Camera2;
import qsbk.app.ye.videotools.camera.CameraHelper;
import qsbk.app.ye.videotools.camera.CameraRenderer;
import qsbk.app.ye.videotools.faceunity.AuthPack;
import qsbk.app.ye.videotools.faceunity.FaceUnityRenderer;
import qsbk.app.ye.videotools.filter.MosaicFilter;
import qsbk.app.ye.videotools.live.MediaPublisher;
import qsbk.app.ye.videotools.live.StatisticsInfo;
import qsbk.app.ye.videotools.player.VideoPlayer;
import qsbk.sdk.qrtc.RemoteVideoView;

/**
 * Room screen for one werewolf game. It wires the player lists, the message list, gift sending and
 * the multi-state action buttons, and it receives face-tracking and camera-renderer callbacks.
 * Server game messages and local UI events, delivered through EventBus on the main thread, update
 * the seat adapters, dialogs, gifts and the face-sticker renderer. Most player state is keyed by
 * seat number.
 */
public class RoomFragment extends BaseRoomFragment implements FaceUnityRenderer.OnSystemErrorListener,
        FaceUnityRenderer.OnTrackingStatusChangedListener, CameraRenderer.RendererCallback {
    /**
     * Delay passed to postDelayed between two waveform refreshes by mVoiceLevelRunnable, which
     * reposts itself with this value on every run until onVoiceDone removes it.
     */
    private static final int VOICE_REFRESH_INTERNAL = 150;
    /**
     * Seat count: 9 until initPlayer reads the playerCount argument or doImageRecovery sets it to
     * the number of recovered users. Seats are numbered 1 to mPlayerCount and split into columns
     * by getLeftPlayerCount and getRightPlayerCount. resetPlayers must run after this changes, or
     * the column lists keep their old size and later set calls can go out of range.
     */
    public int mPlayerCount = 9;

    /**
     * Builds a room for a new game. The game flag is stored under the "area" key, which initPlayer
     * later copies into mArea, and the playerCount key sizes the seat columns. No player list is
     * given, so every seat starts empty until updateSeat messages arrive.
     */
    public static Fragment newInstance(int playerCount, String gameFlag) {
        Bundle arguments = new Bundle();
        arguments.putString("area", gameFlag);
        arguments.putInt("playerCount", playerCount);
        RoomFragment fragment = new RoomFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Builds a room that rejoins a running game. initPlayer checks the "recovery" entry before
     * anything else and passes it to doImageRecovery, which takes the seat count from the
     * recovered users rather than from an argument.
     */
    public static Fragment newInstance(ImageRecoveryMessage recoveryMessage, String gameFlag) {
        Bundle arguments = new Bundle();
        arguments.putString("area", gameFlag);
        arguments.putSerializable("recovery", recoveryMessage);
        RoomFragment fragment = new RoomFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Builds a room whose seats are already known. initPlayer places each listed player into a
     * column by its list index. rolesList becomes mLabels, the role labels offered later when
     * another player's info dialog is opened.
     */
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
    /**
     * The fields from here to mDisplayView serve the stream paths. In the camera path,
     * mVideoPlayer draws the pulled stream into mSurface, sized mWidth by mHeight, on
     * mDisplayView, while mRenderer, mCamera and mPublisher push the local camera shown in
     * mPreviewView. In qrtc mode only the views are set, mPullAndPushHelper handles both
     * directions, and the camera objects stay null.
     */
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

    /**
     * Seat lists behind the two adapters. Left index i holds seat i + 1, while the right column is
     * stored in descending order at index mPlayerCount - seat; with 9 seats, right index 0 is seat
     * 9 and index 3 is seat 6. Entries start as null placeholders from resetPlayers and are
     * replaced as players become known.
     */
    private List<Player> mPlayersLeft = new ArrayList<>();
    private List<Player> mPlayersRight = new ArrayList<>();
    /**
     * Main map from seat number to Player, also handed to the gift box. The column lists hold the
     * same Player objects, so changing a field on a map entry changes what the adapters draw on
     * their next refresh. onDestroy sets it to null, and handleMessage checks for that before
     * doing anything.
     */
    private Map<Integer, Player> mPlayersMap = new HashMap<>();
    /**
     * Maps a user id, written as a decimal string, to a seat number. updatePlayerMap fills it only
     * for users with a positive uid. Voice api callbacks identify speakers by user id, and this
     * map turns those ids back into seats for the voiceSpeaking flag.
     */
    private Map<String, Integer> mPlayerSeatMap = new HashMap<>();
    /**
     * Maps a voter seat to its chosen target seat and is handed to both adapters so they can show
     * votes as they happen. doUpdateVoteOntime writes one entry per vote, a later vote from the
     * same seat replacing the earlier one. clearPlayerSpeaking empties it when a phase ends.
     */
    private Map<Integer, Integer> mVoteMap = new HashMap<>();
    /**
     * Maps a seat number to the label the local player pinned on that seat through the -1000
     * event. A seat has at most one label, and choosing an unmarked label only removes the old
     * one.
     */
    private Map<Integer, RoleLabel> mPlayersLabel = new HashMap<>();      // 角色标记
    /**
     * Labels offered in the user info dialog, built from the roles argument or the recovered role
     * list plus extra mark labels. Every addition first checks contains, so RoleLabel equality
     * decides what counts as a duplicate. doAvatarClicked rewrites each label's isMarked flag
     * before showing the dialog.
     */
    private ArrayList<RoleLabel> mLabels = new ArrayList<>(); //角色标记

    /**
     * Seats 1 through getLeftPlayerCount belong to the left column; with 9 seats that is 1 to 5,
     * and 6 to 9 go right. A seat of 0 or below also answers true, so callers should pass real
     * seat numbers only.
     */
    public boolean isLeftPlayer(int seatNum) {
        return seatNum <= getLeftPlayerCount();
    }

    // the left column takes the extra seat when the player count is odd
    public int getLeftPlayerCount() {
        // Ceiling of half the seat count: 9 gives 4 + 1 = 5 and 8 gives 4 + 0 = 4.
        // getRightPlayerCount takes the floor, so the two columns always add up to mPlayerCount.
        return mPlayerCount / 2 + mPlayerCount % 2;
    }

    /**
     * Set to true only by showGameOverStatus and never reset in this class. Once set, it stops
     * offline marks in updateSeat, role marks in recovery, the flow window and the force-quit
     * prompt.
     */
    private boolean isGameOver = false;

    /**
     * Push address from a recovery snapshot or a type 38 message. startPush strips any old " dns="
     * suffix and appends a fresh one, and streamStat reads the part after that suffix back out for
     * stop_push reports. onDestroy clears it.
     */
    private String mPublishUrl;
    // 所有的公麦语音地址
    private List<String> mReceiveUrls;
    //push stream
    private String mStartPushState = "not init";
    /**
     * Reason labels sent with the push start and stop statistics. Each caller sets the matching
     * label just before it starts or stops a push, for example "stop when night" in doNight, so a
     * report carries the path that triggered it.
     */
    private String mStopPushState = "not init";
    /**
     * Statistics for the current push, reset by startPush unless it is a retry. mRepushCount
     * counts errors and mBadNetworkCount counts bad-network infos. mHasReport makes start_push
     * report only once, mHasSuccess records whether a connect happened, and mStartPushTime is the
     * elapsedRealtime base for durations.
     */
    private int mRepushCount = 0;
    private int mBadNetworkCount = 0;
    private boolean mHasReport = false;
    private boolean mHasSuccess = false;
    private long mStartPushTime = 0l;

    //pull stream
    private int mRepullCount = 0;
    /**
     * Counters for the current pull, reset by startPull each time it starts a URL. mStartPullFlag
     * keeps that URL, dns suffix included. stopPull sends the stop_pull report only while the flag
     * is set and then clears it, so one pull yields one report.
     */
    private int mBufferingCount = 0;
    private boolean mPullHasReport = false;
    private boolean mPullHasSuccess = false;
    private String mStartPullFlag = null;
    private long mStartPullTime = 0l;


    /**
     * Flipped by doChangeFilter on every click on the preview and on every touch release on the
     * message list.
     */
    private boolean mMosaicFlag = false;

    /**
     * mVideoPlaying records whether the display surface existed when the last pull started. The
     * display view's surface listener reads it to choose between reattaching the surface to the
     * running player and starting a new pull. mVideoPushing is set on connect and cleared on error
     * or stop.
     */
    private volatile boolean mVideoPlaying = false;//是否正在拉流
    private volatile boolean mVideoPushing = false;//是否正在推流

    protected MultiEventAnimateButton btnDone;
    protected AnimateButton btnGift;
    protected TextView tvRoomNumber;
    protected AnimateButton btnMoreTime;
    protected TextView tvMoreTime;
    protected TextView tvMoreTimeCardCount;
    private NetWorkView ivNetWork;
    /**
     * Seat that was speaking when the network last dropped, set in onNetworkDisconnected.
     * doSpeaking compares the new speaker with it and skips the spoken announcement and banner
     * when they match, so a reconnect during the same turn does not announce that speaker again.
     */
    private int mLastNetworkNumber;//网络切换的时候需要的记录的number
    private BatteryView bvBattery;//电池视图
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
    private SnowHelper mSnowHelper;
    protected ImageView ivBackgroundLight;

    //听众人数
    private int mAudiencesCount;

    private LinearLayout llAudiencesContainer;
    //观战人数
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
    /**
     * Type of the previously handled server message, written at the end of handleMessage. Case 77
     * reads it and delays its death sound by 1.5 seconds when the message just before was type 78
     * or 23, whose handlers play their own sound.
     */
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
    /**
     * Seats of the upcoming and the current speaker, where 0 means none. doSpeaking sets both, and
     * clearPlayerSpeaking and stopPullAndPush reset both to 0, so every check such as
     * isMe(mSpeakingNumber) is false between turns.
     */
    private int mNextSpeakingNumber;//将要发言的人的number
    private int mSpeakingNumber;    //当前发言的人的number
    private View tvSpeakingLayout;
    private View tvSpeakingRunning1;
    private View tvSpeakingRunning2;
    private TextView tvSpeaking;
    private TextView tvSpeakingTips;
    //天黑 / 天亮
    private TextView tvStatus;
    private ImageView ivStatus;
    private MultiEventAnimateButton btnSheriff;
    /**
     * Mute state for the camera-path publisher: true while only preparing as the next speaker,
     * false during my own turn. The connect callback in startPush applies it, and the phone
     * listener restores it after a call instead of always unmuting.
     */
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
    private SimpleDraweeView mMirrorAvatar;//镜像图片
    /**
     * Latest day and night messages. getDay and getNight read their day numbers and fall back to
     * parsing the tip text. mNightMessage.showTime, stamped in doNight, is the base for the
     * remaining-night countdown. Recovery and type 66 may create these messages with only day and
     * type set.
     */
    private DayMessage mDayMessage; //白天信息
    private NightMessage mNightMessage; //黑夜信息
    /**
     * mNightLightAnim holds whichever background-light animation is running, the night pulse or
     * the offline swing, so cancelBackgroundLightAnim stops either one with a single call.
     */
    private AnimatorSet mSpeakAnim = null;
    private AnimatorSet mNightLightAnim = null;
    /**
     * Running count of push and pull error and bad-network reports. It is appended, together with
     * the day, to each such stat label and increased after each report.
     */
    private int mReportCount;
    private LoadingBar mLoadingBar;
    protected ImageView ivAd;
    /**
     * Set from a recovery snapshot when its audio field is 1. While true, doSpeaking hands turns
     * to doSpeakingVoice, which uses only the voice api, instead of doSpeakingStream.
     */
    public boolean mVoiceDiasterToleranceEnable;

    /**
     * Set only by onVote for type 25 when the message lists voted seats, which then lose their
     * vote flag for that round. clearPlayerSpeaking turns it off again.
     */
    public boolean mDayDrawVote;//是否开启白天抽票


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the @Subscribe method onMessageEvent. onDestroy unregisters before it nulls
        // the shared collections, so no event arrives after that.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

    }


    /**
     * Polls the microphone level while the local player speaks and drives the waveform. The helper
     * and publisher levels get different factors: a helper level of 4 gives 4 * 2.5 / 10 = 1.0,
     * and a publisher level of 40 gives 40 * 1.5 / 100 = 0.6. Without either source it only
     * reposts itself. doSpeakingStream and doSpeakingVoice post it, and onVoiceDone removes it.
     */
    private Runnable mVoiceLevelRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPullAndPushHelper != null) {
                int level = mPullAndPushHelper.getVolumeLevel();
                Logger.e("test voice level: " + level);
                if (mVoiceEffect != null) {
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
            postDelayed(this, VOICE_REFRESH_INTERNAL);
        }
    };

    /**
     * True until the first Cupid pick arrives through event 133. Only that first pick hides the
     * status and starts the first-lover animation, and nothing in this class sets the flag back to
     * true.
     */
    private boolean isFirstChoose = true;

    /**
     * Created only in qrtc mode, by initStreamViews. Whether it is null decides the branch in
     * nearly every push, pull and resume method; when it is null, the camera path is used.
     */
    private VideoCallHelper mPullAndPushHelper = null;
    //每晚时限
    private Runnable mRemainCountDownRunnable = new Runnable() {
        // Restarts the on-screen countdown with what is left of the night by subtracting the whole
        // seconds since mNightMessage.showTime from the night's count. A 60-second night shown 45
        // seconds ago restarts at 15. Once the night's time is used up, nothing happens.
        // doRemainCountDown schedules this runnable.
        @Override
        public void run() {
            if (mNightMessage != null) {
                long currentTime = System.currentTimeMillis();
                long elapsedTime = (currentTime - mNightMessage.showTime) / 1000;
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
            if (!isWatchUser()) {
                hideStatus();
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
    /**
     * Hides the status image, the status text and the inflated gift-choice list if it exists. The
     * ad image comes back only while the game runs and no background light is visible, so it does
     * not cover the night pulse or the offline swing. hideStatus schedules this runnable and
     * showStatus cancels it.
     */
    private Runnable mHideStatusRunnable = new Runnable() {
        @Override
        public void run() {
            ivStatus.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);
            View recyclerView = findViewById(R.id.status_recycler);
            if (recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }
            if (!isGameOver() && ivBackgroundLight.getVisibility() != View.VISIBLE) {
                ivAd.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Fallback posted 10 seconds after my push could not start during my own turn. If the activity
     * is in the foreground by then, the turn ends as if the stop button were pressed: SpeakDoneMsg
     * goes out and voice and turn state reset. tryPush removes it once a push can be tried again.
     */
    private Runnable mWaitPushBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            if (isOnResume()) {
                BaseMessage msg = SpeakDoneMsg.create();
                sendMessage(msg);
                onVoiceDone();
                clearPlayerSpeaking();
            }
        }
    };

    /**
     * Posted one second after a push error and retries only while the activity is in the
     * foreground. It passes repushflag true, so the counters of the first attempt survive and a
     * second failure sends type 124. stopPush removes any pending copy; the error path calls
     * stopPush before posting it again.
     */
    private Runnable mRepushRunnable = new Runnable() {
        @Override
        public void run() {
            if (isOnResume()) {
                mStartPushState = "repush";
                startPush(mSpeakingNumber, true);
            }
        }
    };

    /**
     * Posted one second after a pull error; it retries startPull only while in the foreground.
     * stopPull removes it, so ending a turn also ends the retries.
     */
    private Runnable mRepullRunnable = new Runnable() {
        @Override
        public void run() {
            if (isOnResume()) {
                startPull();
            }
        }
    };
    /**
     * Shows the stop button three seconds into my own turn. A new instance is made for each turn,
     * and turn endings, nights, days and withdrawals remove the pending one.
     */
    private Runnable mShowStopSpeakingBtnRunnable;
    /**
     * Built on the first tryPush call and reused afterwards. tryPush removes any pending run
     * before posting it again, so several triggers in a row lead to a single attempt.
     */
    private Runnable mTryPushRunnable;
    private CupidAnimView mCupidAnimView;
    private GameOverAnimView mGameOverAnimView;
    /**
     * Shared click handler for the preview, review, extra-time, send, audience and watcher views,
     * chosen by view id. The audience list toggles only when the watcher count is above 0.
     */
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

    /**
     * Room id read from the socket client in onUpdateRoomNum. The audience list, the helper's room
     * join in doSpeakingStream and the private-room rematch use it.
     */
    private int mRoomId;

    /**
     * Mutes all media and reports the player offline while a phone call is active, then restores
     * both when the call ends. It also shows the mobile signal strength on the network icon.
     */
    private PhoneStateListener mLivePhoneStateListener = new PhoneStateListener() {

        // Previous call state. A return to idle restores media only when it follows an off-hook
        // state, so a call that rang and was never answered changes nothing.
        private int mLastCallState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: //挂断
                    if (mLastCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        Logger.d("room", "room phone state 挂掉");
                        if (mVideoPlayer != null) {
                            mVideoPlayer.setVolumeRate(1.0);
                        }
                        if (mPublisher != null) {
                            // Restores the mute the turn had before the call rather than always
                            // unmuting, so a next speaker's prepared push stays silent.
                            mPublisher.mute(mMute);
                        }

                        // The back-online message is sent only when the activity is in the
                        // foreground; otherwise onResume sends it later. Game music is unmuted in
                        // either case.
                        if (isOnResume()) {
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
            mLastCallState = state;
            super.onCallStateChanged(state, incomingNumber);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // Mobile signal strength updates the icon only when Wi-Fi is not available, so on
            // Wi-Fi the icon is left as it is.
            if (!NetworkUtils.getInstance().isWifiAvailable()) {
                ivNetWork.setSignalStrength(signalStrength);
            }
        }
    };

    /**
     * Binds every view and installs listeners. initData uses the recycler views and buttons bound
     * here, so this must run before it. btnDone, btnSheriff and btnMoreContainer get all their
     * named events now, and handlers later switch among them with showAndBindEventType.
     */
    @Override
    protected void initView() {
        super.initView();
        setRoomBackground(R.drawable.room_background_night);
        ivBackgroundLight = (ImageView) findViewById(R.id.iv_background_light);
        mMirrorAvatar = (SimpleDraweeView) findViewById(R.id.mirror_avatar);

        // A tap on the room background closes the comment input; hideComment does nothing while
        // the comment bar has not been created.
        ivBackground.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                hideComment();
            }
        });
        // mBottomButtons must be bound before initStreamViews, which passes it to the effect
        // selector through setBindView.
        mBottomButtons = findViewById(R.id.bottom_buttons);
        initStreamViews();

        tvRoomType = (TextView) findViewById(R.id.tv_room_type);
        tvRoomNumber = (TextView) findViewById(R.id.tv_room_number);

        mCupidAnimView = (CupidAnimView) findViewById(R.id.cupid_anim_view);
        mCupidAnimView.setCupidAnimFinishListener(new CupidAnimView.CupidAnimFinishListener() {
            @Override
            public void showLoverMark(int firstNumber, int secondNumber, CupidChooseLoverResultMessage message) {
                RoomFragment.this.showLoverMark(firstNumber, secondNumber, message);
            }
        });
        tvRoomNumber.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
            }
        });


        // Players
        mPlayersLeftRecyclerView = (RecyclerView) findViewById(R.id.list_players_left);
        mPlayersLeftRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mPlayersLeftRecyclerView.addItemDecoration(new SpacingItemDecoration(ScreenUtils.dp2Px(2)));
        JsonUtils.weakenRecyclerViewAnimations(mPlayersLeftRecyclerView);


        LinearLayoutManager manager = new LinearLayoutManager(getActivity());

        mMessagesRecyclerView = (RecyclerView) findViewById(R.id.list_messages);
        String deviceModel = AppVersion.getDeviceModel();
//        特殊处理美图机型信息提示
        if (deviceModel.contains("Meitu") || deviceModel.contains("meitu")) {
            mMessagesRecyclerView.setVerticalFadingEdgeEnabled(false);
        } else {
            mMessagesRecyclerView.setVerticalFadingEdgeEnabled(true);
        }
        mMessagesRecyclerView.setLayoutManager(manager);
        // Releasing a touch on the message list switches the filter
        mMessagesRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    doChangeFilter();
                }
                // Returning false leaves the touch to the list, so it still scrolls; the filter
                // change runs on each release.
                return false;
            }
        });

        mPlayersRightRecyclerView = (RecyclerView) findViewById(R.id.list_players_right);
        mPlayersRightRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mPlayersRightRecyclerView.addItemDecoration(new SpacingItemDecoration(ScreenUtils.dp2Px(2)));
        JsonUtils.weakenRecyclerViewAnimations(mPlayersRightRecyclerView);

        llMessages = findViewById(R.id.ll_messages);
        tvReviewHeader = (TextView) findViewById(R.id.tv_review_header);
        tvReviewHeader.setTypeface(FontCache.getMFTongXinFont());

        tvWatcherCount = (TextView) findViewById(R.id.tv_watcher_count);
        ivWatcherEye = (ImageView) findViewById(R.id.iv_watcher_eye);
        llAudiencesContainer = (LinearLayout) findViewById(R.id.ll_audiences_container);
        llAudiencesContainer.setOnClickListener(mListener);

        tvTips = (TextView) findViewById(R.id.tv_tips);
        tvTips.setText(ThemeResources.getRealResStr(R.string.game_tips_first_night));

        tvCountDown = (StrokeTextView) findViewById(R.id.tv_count_down);
        tvCountDown.setTypeface(FontCache.getMFTongXinFont());

        ivStatus = (ImageView) findViewById(R.id.iv_status);
        tvStatus = (TextView) findViewById(R.id.tv_status);
        ivAd = (ImageView) findViewById(R.id.iv_ad);
        mSnowLayout = findViewById(R.id.snow_layout);

        llAction = findViewById(R.id.ll_action);
        btnReview = (AnimateButton) findViewById(R.id.btn_review);
        btnReview.setOnClickListener(mListener);
        mMoreTimeContainer = findViewById(R.id.more_time_container);
        tvMoreTime = (TextView) findViewById(R.id.tv_more_time);
        tvMoreTimeCardCount = (TextView) findViewById(R.id.tv_more_time_card_count);
        btnMoreTime = (AnimateButton) findViewById(R.id.btn_more_time);
        btnMoreTime.setOnClickListener(mListener);

        // btnMoreContainer switches among three events. show_more opens the control panel and
        // rebinds to hide_more, hide_more closes it and rebinds to show_more, and back_to_home
        // leaves the room. It starts bound to show_more.
        btnMoreContainer = (MultiEventAnimateButton) findViewById(R.id.control_show_sign);
        btnMoreContainer.addEvent("show_more", "更多", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                showControlMore();
                btnMoreContainer.showAndBindEventType("hide_more", R.drawable.btn_room_hide_more);
            }
        });
        btnMoreContainer.addEvent("hide_more", "收起", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (mControlViewHelper != null)
                    mControlViewHelper.hideMore();
                btnMoreContainer.showAndBindEventType("show_more", R.drawable.btn_room_show_more);
            }
        });
        btnMoreContainer.addEvent("back_to_home", "返回大厅", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                // Spectators and dead players also send GameLeaveMessage, while a living player
                // only resets local state. Music stops, the voice conference is left and a
                // refresh_user_data local broadcast goes out. Then finish releases media and the
                // socket.
                onBtnDoneClick();
                if (isWatchUser() || isMeDead()) {
                    sendMessage(GameLeaveMessage.create());
                }
                WerewolfMusicManager.getInstance().stopDefaultBgMusic();
                WerewolfMusicManager.getInstance().stopForegroundMusic();
                leaveVoiceChat();
                Intent intent = new Intent();
                intent.setAction("refresh_user_data");
                LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).sendBroadcast(intent);
                finish();
            }
        });
        btnMoreContainer.showAndBindEventType("show_more", R.drawable.btn_room_show_more);

        btnGift = (AnimateButton) findViewById(R.id.btn_gift);
        // Spectators can open the gift box at any time, with the current speaker passed in.
        // Players must be alive and there must be a speaker; otherwise a toast explains why the
        // box did not open.
        btnGift.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (isWatchUser()) {
                    mGiftBox.show(mSpeakingNumber);
                } else if (isMeDead()) {
                    ToastUtils.show("您已出局，不可赠送礼物");
                } else if (mSpeakingNumber <= 0) {
                    ToastUtils.show("现在非发言时间，不可赠送礼物");
                } else {
                    mGiftBox.show(mSpeakingNumber);
                }
            }
        });

        mGiftLayout = (GiftLayout) findViewById(R.id.gift);
        mLargeGiftLayout = (LargeGiftLayout) findViewById(R.id.large_gift);
        mLargeGiftLayout.setGiftMessageListener(new GiftAnimListener() {
            @Override
            public boolean isMessageOverloadOrLowDevice() {
                return false;
            }

            @Override
            public void onLargeAnimEnd(GiftMessage message) {
                mGiftLayout.addGift(message);
            }

            @Override
            public void onShowSmallGiftAnim(GiftMessage message) {

                mGiftLayout.addGift(message);
            }

            @Override
            public void onAnimAvatarClick(final GameUser from) {

            }
        });
        mGiftBox = (GiftBox) findViewById(R.id.gift_box);
        mGiftBox.setGiftBoxListener(this, mPlayersMap, new GiftBox.GiftBoxListener() {
            @Override
            public void doSendGift(GiftItem giftItem, int person) {
                if (giftItem == null)
                    return;
                if (JsonUtils.getInstance().getUserInfoProvider().getBalance() < giftItem.pr) {
                    showToPayDialog();
                    return;
                }

                if (!giftItem.selected)
                    return;
                if (isWatchUser()) {
                    if (person != mSpeakingNumber && mPlayersMap != null && mPlayersMap.containsKey(person) && mPlayersMap.get(person) != null && mPlayersMap.get(person).isDead()) {
                        ToastUtils.show("不可给出局玩家赠送礼物");
                    } else {
                        sendMessage(SendGiftMessage.create(person, giftItem.gd));
                    }
                } else if (isMe(person)) {
                    ToastUtils.show("不能给自己送礼哦~");
                } else if (person != mSpeakingNumber && isMeDead()) {
                    ToastUtils.show("您已出局，不可赠送礼物");
                } else if (mSpeakingNumber <= 0) {
                    ToastUtils.show("现在非发言时间，不可赠送礼物");
                } else if (person != mSpeakingNumber && mPlayersMap != null && mPlayersMap.containsKey(person) && mPlayersMap.get(person) != null && mPlayersMap.get(person).isDead()) {
                    ToastUtils.show("不可给出局玩家赠送礼物");
                } else {
                    sendMessage(SendGiftMessage.create(person, giftItem.gd));
                }
            }

            @Override
            public void toPayActivity() {
                RoomFragment.this.toPayActivity();
            }
        });

        btnSheriff = (MultiEventAnimateButton) findViewById(R.id.btn_sheriff);
        btnSheriff.setTypeface(FontCache.getMFTongXinFont());
        // Signing up sends 1 and rebinds the button to cancel_run_for_sheriff, but hides it at
        // once. showRunForSheriffPlayers or doSpeaking show it again with the red cancel look once
        // a later message lists me as running or a speech starts.
        btnSheriff.addEvent("run_for_sheriff", "上警", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                onBtnDoneClick();
                btnSheriff.showAndBindEventType("cancel_run_for_sheriff");
                btnSheriff.setBackgroundResource(R.drawable.bg_btn_red);
                btnSheriff.setVisibility(View.GONE);
                sendMessage(VoteMsg.createToRunForSheriffMessage(1));
            }
        });
        // Withdrawal needs confirmation, and the confirmed action is doCancelRunForSheriff.
        btnSheriff.addEvent("cancel_run_for_sheriff", "退出竞选", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                showConfirmDialog("是否确定要退出竞选？", "确认", "我再想想", new Runnable() {
                    @Override
                    public void run() {
                        doCancelRunForSheriff();
                    }
                });
            }
        });
        // btnDone is one button carrying many named events. Handlers bind one event at a time with
        // showAndBindEventType and drop it with hideAndUnbindEventType. Most give-up events call
        // onBtnDoneClick to reset the UI and then send their vote message with target 0.
        btnDone = (MultiEventAnimateButton) findViewById(R.id.btn_done);

        btnDone.addEvent("day_vote", "放弃", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                onBtnDoneClick();
                sendMessage(VoteMsg.createVoteKillMessage(0));
            }
        });
        // Night give-ups also rearm the remaining-night countdown through doRemainCountDown(null),
        // so the timer shows the rest of the night once the action is done.
        btnDone.addEvent("wolf_kill", "放弃", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                onBtnDoneClick();
                sendMessage(VoteMsg.createWolfKillMessage(0));
                doRemainCountDown(null);
            }
        });
        btnDone.addEvent("doctor_kill", "放弃", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                onBtnDoneClick();
                sendMessage(VoteMsg.createDoctorKillMessage(0));
                // showStatus cancels the hide that onBtnDoneClick just scheduled, so the night
                // status stays up after giving up.
                showStatus(R.drawable.ic_status_night);
                doRemainCountDown(null);
            }
        });
        btnDone.addEvent("seer_check", "放弃", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                onBtnDoneClick();
                sendMessage(VoteMsg.createSeerCheckMessage(0));
                doRemainCountDown(null);
            }
        });
        btnDone.addEvent("hunter_kill", "放弃", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                onBtnDoneClick();
                sendMessage(VoteMsg.createHunterKillMessage(0));
            }
        });
        // Ends my turn early: the pending stop-button runnable is dropped, the UI and the waveform
        // reset, and the server is told the speech is done.
        btnDone.addEvent("stop_speaking", "结束发言", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                removeDelayed(mShowStopSpeakingBtnRunnable);
                onBtnDoneClick();
                onVoiceDone();
                sendMessage(SpeakDoneMsg.create());
            }
        });
        // Opens the comment input: the keyboard comes up, the action row and the more button hide,
        // the comment bar shows, and the caret is placed after any existing text.
        btnDone.addEvent("comment", "留言", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                KeyboardUtils.showSoftInput(getActivity());
                llAction.setVisibility(View.GONE);
                btnMoreContainer.setVisibility(View.GONE);
                mCommentLayout.setVisibility(View.VISIBLE);

                mCommentET.setSelection(mCommentET.getText().length());
                // On API 18 and below, focus the input after a short delay
                if (AppVersion.getSystemSDKInt() <= 18) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mCommentLayout.getVisibility() == View.VISIBLE) {
                                mCommentET.requestFocus();
                            }
                        }
                    }, 100);
                }
            }
        });
        // Has no click handler; joinVoiceChat adds a touch listener that turns this state into
        // press-to-talk.
        btnDone.addEvent("voice", "按住说话", null);
        btnDone.addEvent("protect", "放弃", new SoundClickListener() {
                    @Override
                    public void onClicked(View v) {
                        onBtnDoneClick();
                        sendMessage(VoteMsg.createGuardProtectMessage(0));
                    }
                })
        ;
        btnDone.addEvent("black_marketeer_gift", "放弃", new SoundClickListener() {
                    @Override
                    public void onClicked(View v) {
                        onBtnDoneClick();
                        sendMessage(VoteMsg.createBlackMarketeerVoteToMessage(0, ""));
                        doRemainCountDown(null);
                    }
                })
        ;
        btnDone.addEvent("run_for_sheriff_vote_to", "放弃", new SoundClickListener() {
                    @Override
                    public void onClicked(View v) {
                        onBtnDoneClick();
                        sendMessage(VoteMsg.createRunForSheriffVoteToMessage(0));
                    }
                })
        ;
        // Tearing up the badge needs confirmation and then sends target 0 as the badge vote.
        btnDone.addEvent("sheriff_handle_badge_vote_to", ThemeResources.getRealResStr(R.string.sheriff_tear_up_badge), new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                showConfirmDialog("是否确定要撕毁警徽？", "确认", "我再想想", new Runnable() {
                    @Override
                    public void run() {
                        onBtnDoneClick();
                        sendMessage(VoteMsg.createSheriffHandleBadgeVoteToMessage(0));
                    }
                });

            }
        });
        // During sign-up this event gives up running: it hides the sheriff button and sends 0.
        btnDone.addEvent("cancel_run_for_sheriff", "放弃", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                onBtnDoneClick();
                btnSheriff.hideAndUnbindEventType();
                sendMessage(VoteMsg.createToRunForSheriffMessage(0));
            }
        });

        tvSpeaking = (TextView) findViewById(R.id.tv_speaking);
        tvSpeaking.setTypeface(FontCache.getMFTongXinFont());
        tvSpeakingLayout = findViewById(R.id.tv_speaking_layout);
        tvSpeakingRunning1 = findViewById(R.id.tv_speaking_running1);
        tvSpeakingRunning2 = findViewById(R.id.tv_speaking_running2);
        tvSpeakingTips = (TextView) findViewById(R.id.tv_speaking_tips);
        tvSpeakingTips.setTypeface(FontCache.getMFTongXinFont());


        mVoiceLayout = findViewById(R.id.voice_layout);
        mVoiceEffect = (WaveformView) findViewById(R.id.voice_effect);
        mLoadingBar = (LoadingBar) findViewById(R.id.connecting);
        llExp = findViewById(R.id.ll_exp);
        bgExp = findViewById(R.id.bg_exp);
        ivExp = (ImageView) findViewById(R.id.iv_exp);
        tvExp = (TextView) findViewById(R.id.tv_exp);

        bvBattery = (BatteryView) findViewById(R.id.battery);
        // Paired with the unregister call in onDestroy.
        bvBattery.register();//注册电量变化监听
        ivNetWork = (NetWorkView) findViewById(R.id.network);

        mMarqueeTextSwitcher = (MarqueeTextSwitcher) findViewById(R.id.marqueeText);
        mMarqueeTextSwitcher.setVisibility(View.GONE);

        // The speaking banner and the voice meter start hidden; turns show them later.
        hideTvSpeaking();
        mVoiceLayout.setVisibility(View.GONE);


        mAudiencesView = (AudiencesView) findViewById(R.id.view_audiences);

        mGameOverAnimView = (GameOverAnimView) findViewById(R.id.game_over_view);

    }

    /**
     * Picks the media path from the qrtc_open preference, read once here. A value of 1 wires a
     * VideoCallHelper to the preview and display views and binds the face renderer to it. Anything
     * else builds a CameraRenderer, a Camera2 and the display surface listener that startPush and
     * startPull need. Both paths give the effect selector the same slide animation, register for
     * renderer errors and tracking changes, schedule the saved-effect restore, and check the
     * traffic-saving mode.
     */
    protected void initStreamViews() {
        if (PreferenceUtils.instance().getInt("qrtc_open", 0) == 1) {
            this.mCenterContent = (FrameLayout) findViewById(R.id.center_content);
            mDisplayView = (TextureView) findViewById(R.id.pulldisplay);
            mPreviewView = (TextureView) findViewById(R.id.pushpreview);
            mPreviewViewMask = findViewById(R.id.pushpreviewBG);
            mFaceContainerLayout = findViewById(R.id.face_container_layout);
            effectSelectView = (EffectSelectGameView) findViewById(R.id.effect_select);
            effectSelectView.setBindView(mBottomButtons);
            effectSelectView.setContainerView(mFaceContainerLayout);
            effectSelectView.setOnVisibleStateChange(new EffectSelectGameView.VisibleStateListener() {
                @Override
                public void onChangeState(int visibility) {
                    if (visibility == View.GONE) {
                        if (mPreviewView.getTranslationY() != 0) {
                            AnimatorSet animatorSet = new AnimatorSet();
                            animatorSet.playTogether(ObjectAnimator.ofFloat(mPreviewView, "translationY", -DisplayUtils.dp2Int(260), -DisplayUtils.dp2Int(80)),
                                    ObjectAnimator.ofFloat(mPreviewViewMask, "translationY", -DisplayUtils.dp2Int(260), -DisplayUtils.dp2Int(80)));
                            animatorSet.setDuration(300);
                            animatorSet.start();
                        }
                    } else if (visibility == View.VISIBLE && isMe(mNextSpeakingNumber)) {
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.playTogether(ObjectAnimator.ofFloat(mPreviewView, "translationY", -DisplayUtils.dp2Int(80), -DisplayUtils.dp2Int(260)),
                                ObjectAnimator.ofFloat(mPreviewViewMask, "translationY", -DisplayUtils.dp2Int(80), -DisplayUtils.dp2Int(260)));
                        animatorSet.setDuration(300);
                        animatorSet.start();
                    }
                }
            });

            // qrtc相关
            fuRenderer = new FaceUnityRenderer.Builder("v3.mp3", AuthPack.getAuthPack(), getContext())
                    .maxFaces(1)
                    .faceBeautyBundle("face_beautification.mp3")
                    .inputTextureType(0)
                    .createEGLContext(false)
                    .needReadBackImage(false)
                    .inputImageOrientation(270)
                    .build();
            // The helper gets the preview view for the local camera and the display view for the
            // remote speaker.
            mPullAndPushHelper = new VideoCallHelper(getActivity());
            mPullAndPushHelper.bindview(mPreviewView, mDisplayView);
            mPullAndPushHelper.setOnFirstFrameListener(new RemoteVideoView.OnFirstFrameListener() {
                @Override
                public void onFirstFrame(String s) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mSpeakingAnimHelper != null && !isMe(mSpeakingNumber)) {
                                Logger.e("test", "onFirstFrame");
                                if (!isMe(mNextSpeakingNumber)) {
                                    mPreviewView.setAlpha(0);
                                }
                                mDisplayView.setAlpha(1);
                                mDisplayView.setVisibility(View.VISIBLE);
                                mSpeakingAnimHelper.startSpeaking(mDisplayView, getPlayerView(mSpeakingNumber), mMirrorAvatar, mPlayersMap.get(mSpeakingNumber));
                            }
                        }
                    });
                }
            });
            mPullAndPushHelper.bindFuRender(fuRenderer);
            fuRenderer.setOnSystemErrorListener(this);
            fuRenderer.setOnTrackingStatusChangedListener(this);
            faceTrackingStatusImageView = (ImageView) findViewById(R.id.iv_face_detect);
            faceTrackingStatusImageView.setVisibility(View.GONE);
            systemErrorTextView = (TextView) findViewById(R.id.tv_system_error);
            fuRenderer.onSurfaceCreated();
            restoreEffectStateDeley();
            // manual is false here, so being on Wi-Fi at startup turns the mode off without a
            // toast.
            doEnableSaveTrafficModeIfNeed(false);
        } else {
            // Camera path: both texture views start visible with alpha 0, and later code raises
            // the alpha when a stream or the camera image is shown.
            mRenderer = new CameraRenderer(this);
            this.mCenterContent = (FrameLayout) findViewById(R.id.center_content);
            mDisplayView = (TextureView) findViewById(R.id.pulldisplay);
            mDisplayView.setVisibility(View.VISIBLE);
            mDisplayView.setAlpha(0);
            mPreviewView = (TextureView) findViewById(R.id.pushpreview);
            mPreviewView.setVisibility(View.VISIBLE);
            mPreviewView.setAlpha(0);
            // The renderer listens to the preview texture. It was built with this fragment as its
            // RendererCallback, and onSurfaceTextureAvailable and onSurfaceTextureDestroyed below
            // are those callbacks.
            mPreviewView.setSurfaceTextureListener(mRenderer);
            mPreviewView.setOnClickListener(mListener);
            mPreviewViewMask = findViewById(R.id.pushpreviewBG);
            mFaceContainerLayout = findViewById(R.id.face_container_layout);
            effectSelectView = (EffectSelectGameView) findViewById(R.id.effect_select);
            effectSelectView.setBindView(mBottomButtons);
            effectSelectView.setContainerView(mFaceContainerLayout);
            effectSelectView.setOnVisibleStateChange(new EffectSelectGameView.VisibleStateListener() {
                @Override
                public void onChangeState(int visibility) {
                    if (visibility == View.GONE) {
                        if (mPreviewView.getTranslationY() != 0) {
                            AnimatorSet animatorSet = new AnimatorSet();
                            animatorSet.playTogether(ObjectAnimator.ofFloat(mPreviewView, "translationY", -DisplayUtils.dp2Int(260), -DisplayUtils.dp2Int(80)),
                                    ObjectAnimator.ofFloat(mPreviewViewMask, "translationY", -DisplayUtils.dp2Int(260), -DisplayUtils.dp2Int(80)));
                            animatorSet.setDuration(300);
                            animatorSet.start();
                        }
                    } else if (visibility == View.VISIBLE && isMe(mNextSpeakingNumber)) {
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.playTogether(ObjectAnimator.ofFloat(mPreviewView, "translationY", -DisplayUtils.dp2Int(80), -DisplayUtils.dp2Int(260)),
                                ObjectAnimator.ofFloat(mPreviewViewMask, "translationY", -DisplayUtils.dp2Int(80), -DisplayUtils.dp2Int(260)));
                        animatorSet.setDuration(300);
                        animatorSet.start();
                    }
                }
            });


            // 240 by 428 matches the dimension startPush gives the publisher when the camera
            // works.
            mRenderer.setTextureView(mPreviewView, true, 240, 428);
            mCameraHelper = new CameraHelper(getActivity());
            int cameraId = mCameraHelper.hasFrontCamera();
            // hasFrontCamera returns -1 when there is no front camera, and camera 0 is used
            // instead.
            if (cameraId == -1) {
                cameraId = 0;
            }
            mCamera = new Camera2(cameraId, mCameraHelper, mRenderer, getActivity().getMainLooper());
            mCamera.setLiveFlag();
            // Keeps mSurface in step with the display texture. When it appears during playback,
            // the player gets the new surface and the view is shown; otherwise a pull starts,
            // which startPull skips unless someone else speaks. Size changes go to the player, and
            // on destroy the player drops the surface before the Surface is released.
            mDisplayView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    Logger.d("room", "display onSurfaceTextureAvailable:" + mSpeakingNumber + ", isPlaying:" + mVideoPlaying + ", " + width + ", " + height);
                    mSurface = new Surface(surface);
                    mWidth = width;
                    mHeight = height;
                    if (mVideoPlaying) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mDisplayView.setVisibility(View.VISIBLE);
                                mDisplayView.setAlpha(1);
                            }
                        });
                        mVideoPlayer.setSurface(mSurface, mWidth, mHeight);
                    } else {
                        startPull();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    Logger.d("room", "display onSurfaceTextureSizeChanged " + width + ", " + height);
                    if (mVideoPlayer != null) {
                        mVideoPlayer.resetSize(width, height);
                    }
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    Logger.d("room", "display onSurfaceTextureDestroyed");
                    if (mVideoPlayer != null) {
                        mVideoPlayer.setSurface(null, 0, 0);
                    }
                    if (mSurface != null) {
                        mSurface.release();
                        mSurface = null;
                    }
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
            // Same face renderer settings as in the helper path; here the renderer is bound to
            // mRenderer instead of the helper.
            fuRenderer = new FaceUnityRenderer.Builder("v3.mp3", AuthPack.getAuthPack(), getContext())
                    .maxFaces(1)
                    .faceBeautyBundle("face_beautification.mp3")
                    .inputTextureType(0)
                    .createEGLContext(false)
                    .needReadBackImage(false)
                    .inputImageOrientation(270)
                    .build();
            mRenderer.bindFuRender(fuRenderer);
            // The mosaic filter is installed from the start; doChangeFilter and
            // onSurfaceTextureAvailable install a fresh one later.
            mRenderer.setFilter(new MosaicFilter(getContext()), false);
            fuRenderer.setOnSystemErrorListener(this);
            fuRenderer.setOnTrackingStatusChangedListener(this);
            faceTrackingStatusImageView = (ImageView) findViewById(R.id.iv_face_detect);
            faceTrackingStatusImageView.setVisibility(View.GONE);
            systemErrorTextView = (TextView) findViewById(R.id.tv_system_error);
            fuRenderer.onSurfaceCreated();
            restoreEffectStateDeley();
            doEnableSaveTrafficModeIfNeed(false);
        }
    }

    /**
     * On mobile data, when the account says a prompt is due, it asks whether to enable the mode
     * that skips others' video; while that mode is on, startPull appends only-audio=1. On Wi-Fi
     * the mode is turned off, with a toast only when manual is true, as when called from
     * onNetworkConnected. Without any network nothing happens.
     */
    private void doEnableSaveTrafficModeIfNeed(final boolean manual) {
        if (NetworkUtils.getInstance().isNetworkAvailable()) {
            if (!NetworkUtils.getInstance().isWifiAvailable()) {
                if (AccountManager.getInstance().isNeedPromptSaveTrafficMode()) {
                    new SimpleDialog(getContext()) {
                        @Override
                        public void onPositiveActionClicked(SimpleDialog dialog) {
                            super.onPositiveActionClicked(dialog);
                            AccountManager.getInstance().enableSaveTrafficMode();
                        }

                        @Override
                        public void onNegativeActionClicked(SimpleDialog dialog) {
                            super.onNegativeActionClicked(dialog);
                            AccountManager.getInstance().disableSaveTrafficMode();
                        }
                    }.message("系统检测到您正在使用流量，是否开启省流量模式（不看他人视频）？").positiveAction("开启").negativeAction("有钱，任性").show();
                }
            } else {
                if (AccountManager.getInstance().isSaveTrafficModeEnabled()) {
                    AccountManager.getInstance().disableSaveTrafficMode();
                    if (manual) ToastUtils.show("切换到WIFI环境，省流量模式自动关闭。");
                }
            }
        }
    }

    /**
     * Flips mMosaicFlag on every call. In qrtc mode mRenderer is null and the flip is all that
     * happens; otherwise a new MosaicFilter is installed.
     */
    private void doChangeFilter() {
        mMosaicFlag = !mMosaicFlag;
        if (mRenderer == null) {
            return;
        }
        if (mMosaicFlag) {
            mRenderer.setFilter(new MosaicFilter(getContext()), false);
        } else {
            mRenderer.setFilter(new MosaicFilter(getContext()), false);
        }

    }

    @Override
    protected void initData() {
        super.initData();
        mItems = new ArrayList<>();
        mSpeakingAnimHelper = new SpeakingAnimHelper();
        mPlayersLeftAdapter = new LeftPlayerAdapter(this, mPlayersLeft, mVoteMap);
        mPlayersLeftRecyclerView.setAdapter(mPlayersLeftAdapter);
        mMessageAdapter = new ReviewAdapter(getContext(), mItems);
        mMessagesRecyclerView.setAdapter(mMessageAdapter);

        mPlayersRightAdapter = new RightPlayerAdapter(this, mPlayersRight, mVoteMap);
        mPlayersRightRecyclerView.setAdapter(mPlayersRightAdapter);
        initPlayer();
        // Arrays.asList gives a fixed-size list, which Collections.shuffle can still reorder in
        // place.
        List<String> tips = Arrays.asList(getActivity().getApplicationContext().getResources().getStringArray(R.array.waiting_tips));
        Collections.shuffle(tips);
        mMarqueeTextSwitcher.setData(tips);

        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Service.TELEPHONY_SERVICE);
        if (tm != null) {
            // Removed with LISTEN_NONE in onDestroy and again in finish.
            tm.listen(mLivePhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
        setVoiceChatListener();
    }

    protected void doCancelRunForSheriff() {
        btnSheriff.hideAndUnbindEventType();
        removeDelayed(mShowStopSpeakingBtnRunnable);
        if (isMe(mSpeakingNumber)) {
            onBtnDoneClick();
            onVoiceDone();
            sendMessage(SpeakDoneMsg.create());
        }
        stopPush();
        if (mPlayerMe != null) {
            mPlayerMe.clearRunForSheriff();
            notifyDataSetChanged();
        }
        sendMessage(VoteMsg.createToRunForSheriffMessage(0));
    }

    //region comment
    private void showMoreTimeBtn() {
        // Only the current speaker sees the extra-time control. With cards in stock it shows the
        // count. Without cards it shows the price with a diamond when the balance is strictly
        // above it, and otherwise a short out-of-funds text; a balance of 10 and a price of 10
        // shows the out-of-funds text. For everyone else the control is invisible but keeps its
        // space.
        if (isMe(mSpeakingNumber)) {
            mMoreTimeContainer.setVisibility(View.VISIBLE);
            int cardCount = AccountManager.getInstance().getMoreTimeCardCount();
            if (cardCount > 0) {
                tvMoreTimeCardCount.setVisibility(View.VISIBLE);
                tvMoreTimeCardCount.setText(String.valueOf(cardCount));
                tvMoreTime.setVisibility(View.INVISIBLE);
            } else {
                tvMoreTimeCardCount.setVisibility(View.GONE);
                long diamond = AccountManager.getInstance().getBalance();
                int price = AccountManager.getInstance().getMoreTimeCardPrice();
                if (diamond > price) {
                    tvMoreTime.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_diamond_small, 0, 0, 0);
                    tvMoreTime.setText(String.valueOf(price));
                    tvMoreTime.setTextSize(14f);
                } else {
                    tvMoreTime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    tvMoreTime.setText("钻石不足");
                    tvMoreTime.setTextSize(8f);
                }
                tvMoreTime.setVisibility(View.VISIBLE);
            }
        } else {
            mMoreTimeContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns the UI into comment mode for spectators and dead players. btnDone becomes the comment
     * button, the comment stub is inflated on the first call only, input is capped by
     * InputLengthFilter(40, ...), and the send button shows only while there is text. The barrage
     * list stacks from the end, so new comments land at the bottom. Each call builds a new list
     * and adapter, dropping earlier comments.
     */
    private void initComment() {
        if (isMe(mSpeakingNumber)) {
            mMoreTimeContainer.setVisibility(View.VISIBLE);
        } else {
            mMoreTimeContainer.setVisibility(View.INVISIBLE);
        }
        // Returns before any view work when the fragment's view is gone, after the extra-time
        // control has been adjusted.
        View view = getView();
        if (view == null) {
            return;
        }
        btnDone.showAndBindEventType("comment", R.drawable.btn_room_comment);
        ViewStub stub = (ViewStub) findViewById(R.id.stub_comment);
        // A ViewStub removes itself from the tree when inflated, so on later calls findViewById
        // returns null and inflation is skipped.
        if (stub != null) {
            stub.inflate();
        }
        mCommentLayout = (RelativeLayout) findViewById(R.id.ll_comment);
        mCommentLayout.setVisibility(View.INVISIBLE);

        InputFilter[] filters = new InputFilter[]{new InputLengthFilter(40, R.string.comment_too_long)};
        mCommentET = (EditText) findViewById(R.id.comment);
        mCommentET.setFilters(filters);
        mCommentET.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mBtnSend.setVisibility(editable.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        mBtnSend = (Button) findViewById(R.id.send);
        mBtnSend.setOnClickListener(mListener);

        initKeyBoardListener();

        mBarrageItems = new ArrayList<>();

        mBarrageAdapter = new BarrageAdapter(getContext(), mBarrageItems);
        mBarrageAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                hideComment();
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                hideComment();
                return false;
            }
        });


        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setStackFromEnd(true);

        mBarrageLayout = (RecyclerView) findViewById(R.id.barrage);
        mBarrageLayout.setLayoutManager(manager);
        mBarrageLayout.setAdapter(mBarrageAdapter);

        // A touch down on the barrage closes the comment input; returning false keeps the list
        // scrollable.
        mBarrageLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideComment();
                }

                return false;
            }
        });
    }

    //endregion comment

	private void showControlMore() {
		// The first call inflates the control panel and creates mControlViewHelper with its
		// handlers; later calls only call showMore. The helper therefore stays null until the
		// player first opens the panel, which is why every other use checks it for null.
		if (mControlMoreContainer == null) {
			ViewStub stub = (ViewStub) findViewById(R.id.stub_control_more);
			if (stub != null) {
				stub.inflate();
			}
			mControlMoreContainer = findViewById(R.id.more_setting_recyclerview);
			mControlViewHelper = new MoreControlViewHelper(this);
			mControlViewHelper.bindView(mControlMoreContainer, new MoreControlViewHelper.SettingClickListener() {

				@Override
				public void onHideRoleClick(View v, boolean isHide) {
					// Hiding roles applies to both columns at once.
					mPlayersLeftAdapter.setHideRole(isHide);
					mPlayersRightAdapter.setHideRole(isHide);
					notifyDataSetChanged();
				}

				@Override
				public void onHelpClick(View v) {
					showHelpDialog();
				}

				@Override
				public void onExposeSelfClick(View v) {
					// Self-exposure is offered only to a living wolf-family player and needs
					// confirmation before the suicide vote is sent.
					if (!isMeDead() && isMeWolf()) {
						showConfirmDialog("是否确定要自爆？", "确认", "我再想想", new Runnable() {
							@Override
							public void run() {
								sendMessage(VoteMsg.createWolfSuicideMessage());
							}
						});
					}
				}

				@Override
				public void onSettingsClick(View v) {
					// Cleared before another screen opens, so needShowFlowWindow answers false
					// while that screen is up.
					mNeedShowFlowWindow = false;
					GameSettingActivity.launch(getActivity());
				}

				@Override
				public void onEffectClick(View v) {
					// Toggles the face container and the effect selector together: both are hidden
					// only when both are visible, and otherwise both are shown.
					if (effectSelectView != null && mFaceContainerLayout != null) {
						if (mFaceContainerLayout.getVisibility() == View.VISIBLE
								&& effectSelectView.getVisibility() == View.VISIBLE) {
							mFaceContainerLayout.setVisibility(View.GONE);
							effectSelectView.setVisibility(View.GONE);
						} else {
							mFaceContainerLayout.setVisibility(View.VISIBLE);
							effectSelectView.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		} else {
			if (mControlViewHelper != null) {
				mControlViewHelper.showMore();
			}
		}
	}

	protected void showBackHome() {
		if (btnMoreContainer != null) {
			btnMoreContainer.showAndBindEventType("back_to_home", R.drawable.btn_room_back);
		}
	}

	/** 初始化输入框管理, 对键盘的显示和隐藏进行不同的处理 */
	private void initKeyBoardListener() {
		// Keeps the comment bar and the barrage above the keyboard or the navigation bar. When
		// hasDecorFullscreen reports the keyboard gone, the text clears, the comment bar hides,
		// the action row and more button return, and the barrage margin goes back to 72 dp.
		// Otherwise the input is focused after 100 ms if the bar is still visible.
		KeyboardUtils.build().setOnKeyboadHiddenChangedListener((BaseActivity) getActivity(), new KeyboardUtils.KeyboardChangedListener() {

			@Override
			public void onNavigationBarChanged(int bottomMargin, int bottomBarHeight) {
				if (mCommentLayout != null && mBarrageLayout != null) {
					dynamicAdjustCommentLayoutHeight(bottomMargin, bottomBarHeight);
				}
			}

			@Override
			public void onSoftKeyboardHiddenChanged(int heightDiffer, int bottomBarHeight, boolean hasDecorFullscreen) {
				if (mCommentLayout != null && mBarrageLayout != null) {
					if (btnDone != null && btnMoreContainer != null && llAction != null) {
						dynamicAdjustCommentLayoutHeight(heightDiffer, bottomBarHeight);
						if (hasDecorFullscreen) {
							btnDone.setVisibility(View.VISIBLE);
							mCommentET.setText("");

							mCommentLayout.setVisibility(View.INVISIBLE);
							llAction.setVisibility(View.VISIBLE);
							btnMoreContainer.setVisibility(View.VISIBLE);
							FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBarrageLayout.getLayoutParams();
							params.bottomMargin = ScreenUtils.dp2Px(72);
							mBarrageLayout.setLayoutParams(params);
						} else {
							mCommentLayout.setVisibility(View.VISIBLE);
							postDelayed(new Runnable() {
								@Override
								public void run() {
									if (mCommentLayout.getVisibility() == View.VISIBLE) {
										mCommentET.setSelection(mCommentET.getText().length());
										mCommentET.requestFocus();
									}
								}
							}, 100);
						}
					}
				}
			}

			private void dynamicAdjustCommentLayoutHeight(final int bottomMargin, final int bottomBarHeight) {
				// Only heights below 80 % of the screen height are applied, so on a 2000 px screen
				// a value of 1700 is ignored. The barrage then sits 60 dp above the comment bar.
				if (bottomMargin < ScreenUtils.getScreenHeight() * 0.8) {
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCommentLayout.getLayoutParams();
					params.bottomMargin = bottomBarHeight;
					mCommentLayout.setLayoutParams(params);

					params = (FrameLayout.LayoutParams) mBarrageLayout.getLayoutParams();
					params.bottomMargin = bottomBarHeight + ScreenUtils.dp2Px(60);
					mBarrageLayout.setLayoutParams(params);
				}
			}
		});
	}

	/**
	 * Returns the live map itself, not a copy, so callers see and change the same entries.
	 */
	public Map<Integer, Player> getPlayersMap() {
		return mPlayersMap;
	}

	/**
	 * Reads the arguments in priority order. A recovery message rebuilds everything through
	 * doImageRecovery. Otherwise the player count, the role labels and an optional player list
	 * fill the columns: player i goes left while i is below the left count, and otherwise to right
	 * index mPlayerCount - i - 1. With 9 players, i = 5 lands at right index 3, the slot
	 * updateSeat uses for seat 6, so this expects the players listed in seat order.
	 */
	private void initPlayer() {
		Bundle bundle = getArguments();
        if(bundle != null){
			ImageRecoveryMessage imageRecoveryMessage = (ImageRecoveryMessage) bundle.getSerializable("recovery");
			if (imageRecoveryMessage != null) {
				mGameFlag = imageRecoveryMessage.gameFlag;
				doImageRecovery(imageRecoveryMessage);
			} else {
				mPlayerCount = bundle.getInt("playerCount", mPlayerCount);
	            Serializable serializable = bundle.getSerializable("roles");
	            if (serializable != null) {
	                mLabels = (ArrayList<RoleLabel>) serializable;
	            }
				resetPlayers();
				ArrayList<Player> players = (ArrayList<Player>) bundle.getSerializable("players");
				if (players != null && players.size() > 0) {
					int leftPlayerCounts = getLeftPlayerCount();
					for (int i = 0; i < players.size(); i++) {
						Player p = players.get(i);
						updatePlayerMap(p);
						if (i < leftPlayerCounts) {
							mPlayersLeft.set(i, p);
						} else {
							mPlayersRight.set(mPlayerCount - i - 1, p);
						}
					}
				}
			}
		} else {
			resetPlayers();
		}
		
		// mArea is read from the arguments only when recovery did not set it. Outside the two
		// happy areas the jinghuiliu label is added, and this branch also sets the room number,
		// which the recovery path does on its own.
		if (TextUtils.isEmpty(mArea)) {
			mArea = bundle != null ? bundle.getString("area") : "";
            if (!GameRoleAreaUtils.isHappy6Area(mArea) && !GameRoleAreaUtils.isHappy9Area(mArea)) {
                RoleLabel jingHuiLiu = new RoleLabel("jinghuiliu", "流", "警徽流");
                if (mLabels == null) {
                    mLabels = new ArrayList<RoleLabel>();
                }
                if (!mLabels.contains(jingHuiLiu)) {
                    mLabels.add(jingHuiLiu);
                }
            }
			onUpdateRoomNum();
		}
		
		// Sets gift and extra-time visibility for the starting state, before any turn.
		onSpeakingStatusChanged();
	}

	/**
	 * Shows the room id from the socket client, with a plain room label when there is no game flag
	 * and the area's flag name otherwise.
	 */
	private void onUpdateRoomNum() {
		mRoomId = WerewolfSocketClient.getInstance().getRoomId();
		if (TextUtils.isEmpty(mGameFlag)) {
			tvRoomType.setText("房间号");
            tvRoomNumber.setText(String.valueOf(mRoomId));
		} else {
			tvRoomType.setText(GameRoleAreaUtils.getAreaFlagName(mArea, mGameFlag));
			tvRoomNumber.setText(String.valueOf(mRoomId));
		}
	}

	/**
	 * Empties both maps and refills each column with null placeholders, the left count first and
	 * then the right count, so later set(index, player) calls stay in range. The adapters must
	 * therefore draw null seats.
	 */
	private void resetPlayers() {
        mPlayersMap.clear();
        mPlayerSeatMap.clear();
		mPlayersLeft.clear();
		mPlayersRight.clear();

        for (int i = 0; i < getLeftPlayerCount(); i++) {
			mPlayersLeft.add(null);
		}
		for (int i = 0; i < getRightPlayerCount(); i++) {
			mPlayersRight.add(null);
		}
	}

	/**
	 * Registers a player under its seat and keeps it as mPlayerMe when it is flagged isYou or its
	 * user id matches the account. The parameter shadows the field of the same name, hence the
	 * explicit this. Users without a positive uid get no entry in mPlayerSeatMap, so voice events
	 * about them are ignored.
	 */
	private void updatePlayerMap(Player mPlayerMe) {
		if (mPlayerMe != null) {
			if (mPlayerMe.isYou || mPlayerMe.getUserId() == AccountManager.getInstance().getUserId()) {
				this.mPlayerMe = mPlayerMe;
			}

			mPlayersMap.put(mPlayerMe.number, mPlayerMe);
            if (mPlayerMe.user != null && mPlayerMe.user.uid > 0) {
                mPlayerSeatMap.put(String.valueOf(mPlayerMe.user.uid), mPlayerMe.number);
            }
        }
	}

	/**
	 * Resets turn state: no speaker or next speaker, no votes, every player able to vote and
	 * silent, and the draw-vote flag off. The pending vote reset is cancelled and the adapters
	 * drop their selection. mNextSpeakingNumber is 0 by the final check, so the voice meter is
	 * always stopped at the end.
	 */
	private void clearPlayerSpeaking() {
		mSpeakingNumber = 0;
		mNextSpeakingNumber = 0;
		mVoteMap.clear();
		for (Integer key : mPlayersMap.keySet()) {
			Player player = mPlayersMap.get(key);
			if (player != null) {
				player.voiceSpeaking = false;
				player.vote = true;
			}
		}

		mDayDrawVote = false;

		removeDelayed(mClearVoteRunnable);

		if (mPlayersLeftAdapter != null) {
			mPlayersLeftAdapter.clear();
		}

		if (mPlayersRightAdapter != null) {
			mPlayersRightAdapter.clear();
		}

		if (mNextSpeakingNumber == 0) {
			onVoiceDone();
		}
	}

	/**
	 * Rebuilds the room from a snapshot. Users sorted by seat set mPlayerCount and both columns,
	 * their pull URLs become mReceiveUrls, the sheriff is marked, and empty roles get the
	 * golden_water or wolf_checked mark while the game runs. It then replays the night or day
	 * display, the sign-up marks, the expose option or comment mode, the role labels and the area.
	 * It ends with comeback to announce me online.
	 */
	@Override
	protected void doImageRecovery(ImageRecoveryMessage imageRecoveryMessage) {
		super.doImageRecovery(imageRecoveryMessage);
		Logger.d("room", "doImageRecovery websocket");
		List<User> users = imageRecoveryMessage.users;

		if (users != null) {
			mPlayerCount = users.size();
			Collections.sort(users, new Comparator<User>() {

				@Override
				public int compare(User lhs, User rhs) {
					return lhs.number > rhs.number ? 1 : (lhs.number == rhs.number) ? 0 : -1;
				}
			});

			resetPlayers();
			// Filled in seat order, and startPull reads the URL for seat n at index n - 1, so this
			// relies on the snapshot holding each seat from 1 to mPlayerCount exactly once.
			mReceiveUrls = new ArrayList<>(mPlayerCount);
			mPublishUrl = imageRecoveryMessage.push;
			int leftPlayerCounts = getLeftPlayerCount();
			for (int i = 0; i < mPlayerCount; i++) {
				final User user = users.get(i);
				mReceiveUrls.add(user.pull);

				Player p = user.convert();

				if (imageRecoveryMessage.sheriff == p.number) {
					p.sheriff = true;
				}
				// Only seats with no role yet get a mark, and only while the game runs, so a real
				// role from the snapshot is never replaced.
				if (!isGameOver() && TextUtils.isEmpty(p.role)) {
					if (user.isHumanFamily()) {
						p.role = "golden_water";
					} else if (user.isWolfFamily()) {
						p.role = "wolf_checked";
					}
				}
				
				updatePlayerMap(p);
				if (i < leftPlayerCounts) {
					mPlayersLeft.set(i, p);
				} else {
					mPlayersRight.set(mPlayerCount - i - 1, p);
				}
			}

			if (isWatchUser()) {
				showBackHome();
			}
			
			// A night on day 1 changes nothing here. For a later night with no known night
			// message, one is created with type 6 and the recovered day so that getNight answers
			// correctly; its showTime is not set here.
			if (imageRecoveryMessage.isNight()) {
				if (imageRecoveryMessage.day > 1) {
					if (mNightMessage == null) {
						mNightMessage = new NightMessage();
						mNightMessage.type = 6;
						mNightMessage.day = imageRecoveryMessage.day;
					}
					doNight(imageRecoveryMessage.day, 0);
				}
			} else if (imageRecoveryMessage.isDay() || imageRecoveryMessage.isSheriff()) {
				// Day and sheriff phases get a day message created the same way, with type 65,
				// before the day display is replayed.
				if (mDayMessage == null) {
					mDayMessage = new DayMessage();
					mDayMessage.day = imageRecoveryMessage.day;
					mDayMessage.type = 65;
				}
				doDay(imageRecoveryMessage.day, 0);
			} else {
				clearPlayerRunForSheriff();
			}

			showRunForSheriffPlayers(imageRecoveryMessage.participants, true);

			// Living players get the expose option, enabled for wolves outside the happy areas,
			// and their card count. Spectators and dead players switch to comment mode.
			if (!isWatchUser() && !isMeDead()) {
				if (mControlViewHelper != null) {
					mControlViewHelper.enableType(MoreControlViewHelper.SettingType.TYPE_EXPOSE, isMeWolf() && !isHappryArea());
				}
				AccountManager.getInstance().setMoreTimeCardCount(imageRecoveryMessage.moreTimeCardCount);
			} else {
				initComment();
			}
			showMoreTimeBtn();

			mVoiceDiasterToleranceEnable = imageRecoveryMessage.audio == 1;

		}
		
		

        // Each role gets its own label, and doctor, seer and Cupid roles also add their extra mark
        // label. The contains check stops a role that appears twice from being listed twice.
        if (imageRecoveryMessage.roles != null && imageRecoveryMessage.roles.length > 0) {
            for (String role : imageRecoveryMessage.roles) {
                // 如果有合并的角色, 需要处理
                // 银水
                if (GameRoleAreaUtils.isDoctor(role)) {
                    RoleLabel yinShui = new RoleLabel("yinshui", "银", "银水");
                    if (!mLabels.contains(yinShui)) {
                        mLabels.add(yinShui);
                    }
                } else if (GameRoleAreaUtils.isSeer(role)) {
                    RoleLabel jinShui = new RoleLabel("jinshui", "金", "金水");
                    if (!mLabels.contains(jinShui)) {
                        mLabels.add(jinShui);
                    }
                } else if (GameRoleAreaUtils.isCupid(role)) {
                    RoleLabel qingLv = new RoleLabel("qinglv", "CP", "情侣");
                    if (!mLabels.contains(qingLv)) {
                        mLabels.add(qingLv);
                    }
                }

                RoleLabel label = new RoleLabel(role);
                if (!mLabels.contains(label)) {
                    mLabels.add(label);
                }
            }
        }
        
        if (!TextUtils.isEmpty(imageRecoveryMessage.area)) {
        	mArea = imageRecoveryMessage.area;
        	
        	if (!GameRoleAreaUtils.isHappy6Area(mArea) && !GameRoleAreaUtils.isHappy9Area(mArea)) {
        		RoleLabel jingHuiLiu = new RoleLabel("jinghuiliu", "流", "警徽流");
				if (!mLabels.contains(jingHuiLiu)) {
					mLabels.add(jingHuiLiu);
				}
			}
		}

        mGameFlag = imageRecoveryMessage.gameFlag;
        onUpdateRoomNum();
		comeback();
	}

    /**
     * Dispatches server messages by numeric type; the first guard drops everything once onDestroy
     * has nulled the collections. Several cases have no break and continue into the next: 24 into
     * 14, 25 into the 18 group, 92 into 29 and then 83, and 57 into the 61 group. mLastMsgType
     * keeps the type at the end for use by case 77.
     */
    @Override
    protected void handleMessage(BaseMessage msg) {
        if (mPlayersLeft == null || mPlayersRight == null || mPlayersMap == null) return;

        Logger.d("room", "room websocket handle message " + msg.type);
        switch (msg.type) {
            case 1:
                updateSeat((Message) msg);
                break;
            case 2: {
                updateSeat((Message) msg);
                break;
            }
            // updateSeat stores the role, and offline marks are hidden from now on. Only for my
            // own seat do the role music, the countdown and the role card appear.
            case 5: {
                updateSeat((Message) msg);
                mPlayersLeftAdapter.setHideOffline(true);
                mPlayersRightAdapter.setHideOffline(true);
                if (isMe(((Message) msg).number)) {
                    WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_role_asign);
                    startCountDown(((CountDownMessage) msg).count);
                    mRoleConfirmDialog = new RoleConfirmDialog(this, true);
                    mRoleConfirmDialog.show();
                }
                break;
            }
            case 6: {
                doNight((NightMessage) msg);
                break;
            }
            case 7: {
                doDay((DayMessage) msg);
                break;
            }
            // When the speaker's seat holds a wolf-family role, the sign-up marks, the sheriff
            // button, the info dialog and the seat selection are cleared. With no break, the case
            // 14 handling runs next.
            case 24: {
                if (mPlayersMap != null && mPlayersMap.get(((SpeakingMessage) msg).number) != null && GameRoleAreaUtils.isWolfFamily((mPlayersMap.get(((SpeakingMessage) msg).number).role))) {
                    clearPlayerRunForSheriff();
                    btnSheriff.hideAndUnbindEventType();
                    closeInfoConfirmDialog();
                    mPlayersLeftAdapter.setSelectItem(-1);
                    mPlayersRightAdapter.setSelectItem(-1);
                }
            }
            case 14: {
                closeInfoConfirmDialog();
                doSpeaking((SpeakingMessage) msg);
                break;
            }
            case 16: {
                // The checked seat's role is overwritten only when it is empty or one of the two
                // check marks, so a role already revealed stays. The result dialog closes after 5
                // seconds.
                int number = 5 * 1000;
                showStatus(R.drawable.ic_status_night);
                SeerCheckResultMessage message = (SeerCheckResultMessage) msg;
                if (mPlayersMap.containsKey(message.number)) {
                    Player player = mPlayersMap.get(message.number);
                    if (player != null) {
                        if (TextUtils.isEmpty(player.role) || GameRoleAreaUtils.isWolfChecked(player.role) || GameRoleAreaUtils.isGoldenWater(player.role)) {
                            if (message.isWolf()) {
                                player.role = "wolf_checked";
                            } else {
                                player.role = "golden_water";
                            }
                        }
                    }
                }
                clearPlayerSpeaking();
                startCountDown(((CountDownMessage) msg).count);
                doRemainCountDown((CountDownMessage) msg);
                onInfoConfirm((CountDownMessage) msg, SeerCheckResultDialog.class);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeInfoConfirmDialog();
                    }
                }, number);
                break;
            }
            // A nonzero seat number is announced before the save prompt, and the remaining-night
            // countdown is rearmed after the dialog opens.
            case 17:
            case 93: {
                CountDownMessage message = (CountDownMessage) msg;
                if (message.number != 0) {
                    WerewolfMusicManager.getInstance().playNumberMusic(message.number);
                    WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_doctor_save_ask);
                }
                startCountDown(message.count);
                onInfoConfirm(message, DoctorSaveDialog.class);
                doRemainCountDown(message);
                break;
            }
            // Type 25 first stops the background light and then joins the other types in onVote.
            case 25:
                cancelBackgroundLightAnim();
            case 18:
            case 20:
            case 21:
            case 22:
            case 53:
                onVote((CountDownMessage) msg);
                break;
            case 19:
                doUpdateVoteOntime((VoteMessage) msg);
                break;
            case 23: {
                hideStatus();
                setPlayerRole(((VoteMessage) msg).from, "H");
                if (!isWatchUser() && !isMeDead()) {
                    btnDone.hideAndUnbindEventType();
                }
                clearPlayerSpeaking();
                updateDeadPlayer((VoteMessage) msg);
                WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_hunter_kill);
                break;
            }
            case 27: {
                doVoteResult((VoteResultMessage) msg);
                break;
            }
            case 28: {
                doGameOver((GameOverMessage) msg);
                break;
            }
            // Type 92 hides the action button and gives the last guarded seat to the left adapter
            // only, then continues into 29 and 83. Type 29 also rearms the night countdown, and
            // all three end in the guard dialog.
            case 92:
                btnDone.hideAndUnbindEventType();
                mPlayersLeftAdapter.setLastGuardNumber(((CountDownMessage) msg).number);
            case 29:
                showStatus(R.drawable.ic_status_night);
                doRemainCountDown((CountDownMessage) msg);
            case 83: {
                showStatus(R.drawable.ic_status_night);
                clearPlayerSpeaking();
                startCountDown(((CountDownMessage) msg).count);
                onInfoConfirm((CountDownMessage) msg, GuardDialog.class);
                break;
            }
            case 52: {
                doImageRecovery((ImageRecoveryMessage) msg);
                break;
            }
            // Spectators switch to comment mode and get the back-home button; players ignore this
            // message.
            case 30:
                if (isWatchUser()) {
                    initComment();
                    showBackHome();
                }
                break;
            case 107:
                super.doError((ErrorMessage) msg);
                break;
            // Pull template and stream addresses for the camera path; mReceiveUrls is replaced as
            // a whole.
            case 38: {
                StreamAddressMessage streamAddressMessage = (StreamAddressMessage) msg;
                mPullTemplate = streamAddressMessage.pullTemplate;
                mReceiveUrls = streamAddressMessage.getPullAddresses();
                mPublishUrl = streamAddressMessage.getPushAddress();
            }
            break;
            // Marks me dead and disables the expose option. It closes the control panel if open,
            // or else shows the back-home button, then enters comment mode and updates gift
            // visibility.
            case 42: {
                if (mPlayerMe != null) {
                    updateDeadPlayer(mPlayerMe.number, true);
                }
                if (mControlViewHelper != null) {
                    mControlViewHelper.enableType(MoreControlViewHelper.SettingType.TYPE_EXPOSE, false);
                }
                if (mControlViewHelper != null && mControlViewHelper.isMoreControlViewShown()) {
                    mControlViewHelper.hideMore();
                }else {
                    showBackHome();
                }

                initComment();
                onSpeakingStatusChanged();
                break;
            }
            case 47: {
                showLoadingBar();
                break;
            }
            case 45:
            case 46: {
                updateSeat((Message) msg);
                break;
            }
            case 50:
                // Comments appear only once initComment has built the barrage; before that they
                // are dropped.
                if (mBarrageLayout != null) {
                    mBarrageItems.add((CommentMessage) msg);
                    mBarrageAdapter.notifyDataSetChanged();
                    mBarrageLayout.smoothScrollToPosition(mBarrageItems.size());
                }
                break;
            case 51: {
                // The eye icon and the count stay hidden while the count is 0.
                mAudiencesCount = ((WatcherCountMessage) msg).count;
                tvWatcherCount.setText(String.valueOf(mAudiencesCount));
                ivWatcherEye.setVisibility(mAudiencesCount > 0 ? View.VISIBLE : View.GONE);
                tvWatcherCount.setVisibility(mAudiencesCount > 0 ? View.VISIBLE : View.GONE);
                break;
            }
            case 55: {
                doRunForSheriff((CountDownMessage) msg);
                break;
            }
            // Plays the vote music, hides the sheriff button, stops the background light and
            // closes the dialog, then continues into the 61 group and onVote.
            case 57: {
                WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_vote_tips);
                WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_vote);
                btnSheriff.setVisibility(View.GONE);
                cancelBackgroundLightAnim();
                closeInfoConfirmDialog();
            }
            case 61:
            case 62:
            case 70: {
                onVote((CountDownMessage) msg);
                break;
            }
            case 59: {
                doRunForSheriffVoteResult((RunForSheriffVoteResultMessage) msg);
                break;
            }
            case 60: {
                doOntimeToRunForSheriff((OntimeToRunForSheriffMessage) msg);
                break;
            }
            case 63: {
                doSheriffHandleBadgeVoteResult((VoteMessage) msg);
                break;
            }
            case 65: {
                doSimpleDay((DayMessage) msg);
                break;
            }
            // A daytime death list. The day message is reused, or created with the day read from
            // the tip text, and takes the killed list and count with speaking set to 0. doDead
            // runs at once here, whereas doDay waits 3 seconds.
            case 66: {
                closeInfoConfirmDialog();
                DayDeadMessage message = (DayDeadMessage) msg;
                if (mDayMessage == null) {
                    mDayMessage = new DayMessage();
                    mDayMessage.day = getCurrentDay();
                    mDayMessage.type = 65;
                }
                mDayMessage.killed = (message).killed;
                mDayMessage.count = (message).count;
                mDayMessage.speaking = 0;
                startCountDown(mDayMessage.count);
                doDead(mDayMessage);
                clearPlayerRunForSheriff();
                notifyDataSetChanged();

                removeDelayed(mShowStopSpeakingBtnRunnable);
                btnSheriff.hideAndUnbindEventType();
                if (!isWatchUser() && !isMeDead()) {
                    btnDone.hideAndUnbindEventType();
                }
                break;
            }
            case 67: {
                doRunForSheriffResult((RunForSheriffResultMessage) msg);
                break;
            }
            case 69:
                hideStatus();
                setPlayerRole(((CountDownMessage) msg).number, "W");
                updateDeadPlayer((CountDownMessage) msg);
                if (isMeDead() && isMeWolf()) {
                    btnSheriff.hideAndUnbindEventType();
                    if (!isMe(mSpeakingNumber)) {
                        removeDelayed(mShowStopSpeakingBtnRunnable);
                        if (!isWatchUser() && !isMeDead()) {
                            btnDone.hideAndUnbindEventType();
                        }
                    }
                    if (mControlViewHelper != null) {
                        mControlViewHelper.enableType(MoreControlViewHelper.SettingType.TYPE_EXPOSE, false);
                    }
                }
                WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_wolf_suicide);
                break;
            case 72: {
                joinVoiceChat();
                break;
            }
            // Spectators get no cup animation.
            case 79:
                if (!isWatchUser()) {
                    showIncreaseExpAnim(((CupsMessage) msg).cups, true);
                }
                break;
            //回顾最近一条发言
            case 74:
                doReviewSingle((ReviewSingleMessage) msg);
                break;
            //回顾多条发言
            case 75:
                doReviewMulti((ReviewMultiMessage) msg);
                break;
            // Reveals a role. The dialog appears only when the message asks for it, an idiot role
            // plays its music, and setPlayerRole keeps the role shown.
            case 76: {
                ShowRoleMessage message = (ShowRoleMessage) msg;
                startCountDown(message.count);
                if (message.isShowWindow()) {
                    onInfoConfirm(message, ShowRoleDialog.class);
                }
                if (GameRoleAreaUtils.isIdiot(message.role)) {
                    WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_idiot);
                }
                setPlayerRole(message.number, message.role);
                notifyDataSetChanged();
                break;
            }
            case 77: {
                DeadMessage message = (DeadMessage) msg;
                startCountDown(message.count);
                if (message.deads != null && message.deads.size() > 0) {
                    for (int i = 0; i < message.deads.size(); i++) {
                        updateDeadPlayer(message.deads.get(i), false);
                    }
                    notifyDataSetChanged();
                }
                if (message.isShowWindow()) {
                    // 紧接开枪或投票死亡时，延后播放死亡提示音
                    if (mLastMsgType != 78 && mLastMsgType != 23) {
                        WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_death_dialog);
                    } else {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_death_dialog);
                            }
                        }, 1500);
                    }
                    if (message.lover != 0) {
                        // The lover is appended to the message's own dead list, so the dialog that
                        // follows includes them.
                        message.deads.add(message.lover);
                        updateDeadPlayer(message.lover, false);
                        if (mPlayersMap.get(message.lover) != null) {
                            mPlayersMap.get(message.lover).deathType = 1;
                        }
                        // mPlayerMe is read only after isWatchUser has shown it is set.
                        if (!isWatchUser() && mPlayerMe.number == message.lover) {
                            if (mControlViewHelper != null) {
                                mControlViewHelper.enableType(MoreControlViewHelper.SettingType.TYPE_EXPOSE, false);
                            }
                            showBackHome();
                            initComment();
                        }
                        notifyDataSetChanged();
                    }
                    onInfoConfirm(message, DeadInfoDialog.class);
                }
                break;
            }
            case 91: {
                doReviewNew((ReviewNewMessage) msg);
                break;
            }
            case 80:
                showStatus(R.drawable.ic_status_wolf_younger_brother_kill);
                break;
            case 81:
                onVote((CountDownMessage) msg);
                break;
            // Each seat in the list is announced before the save prompt.
            case 82: {
                DoctorSaveMultiMessage message = (DoctorSaveMultiMessage) msg;
                List<Integer> playerNumbers = message.getPlayerNumbers();
                if (playerNumbers != null && !playerNumbers.isEmpty()) {
                    for (Integer playerNumber : playerNumbers) {
                        WerewolfMusicManager.getInstance().playNumberMusic(playerNumber);
                    }
                    WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_doctor_save_ask);
                }
                startCountDown(message.count);
                onInfoConfirm(message, DoctorSaveMultiDialog.class);
                doRemainCountDown(message);
                break;
            }
            case 84:
                onVote((CountDownMessage) msg);
                break;
            //离线惩罚时间
            case 94:
                doOfflinePunish((CountDownMessage) msg);
                break;
            case 113:
                doProps(msg);
                break;
            case 119:
                doRobRole(msg);
                break;
            case 121:
                doRobRoleOntime(msg);
                break;
            case 115:
                doGift(msg);
                break;
            case 116:
                doBalance(msg);
                break;
            case 120:
                if (mRobRoleView != null) this.mRobRoleView.setVisibility(View.GONE);
                ToastUtils.show("恭喜，身份已抢到！");
                break;
            case 111:
                doUseMoreTimeCardResult(msg);
                break;
            // Confirms my own sign-up and redraws the seats.
            case 123: {
                if (mPlayerMe != null) {
                    mPlayerMe.setRunForSheriff();
                    notifyDataSetChanged();
                }
                break;
            }
            case 108: {
                WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_sheriff_give_up);
                showStatus(R.drawable.ic_status_cancel_run_for_sheriff_vote);
                RunForSheriffResultMessage message = (RunForSheriffResultMessage) msg;
                startCountDown(message.count);
                if (!isWatchUser() && message.participants != null && message.participants.contains(mPlayerMe.number)) {
                    btnSheriff.setVisibility(View.VISIBLE);
                }
                stopPullAndPush();
                break;
            }
            case 125:
                ToastUtils.show(((CommentMsg) msg).message);
                break;
            case 135:
                doWolfKnowEachOther((WolfPlayerMessage) msg);
                break;
            case 128:
                doRobberChooseRoleMessage((RobberChooseRoleMessage) msg);
                break;
            case 131:
                doRobberChooseRoleConfirm((RobRoleOntimeMessage) msg);
                break;
            case 122:
                onInfoConfirm((CountDownMessage) msg, PoisonTargetDialog.class);
                break;
            case 132:
                showStatus(R.drawable.ic_status_cupid_choose_lover);
                onVote((CountDownMessage) msg);
                break;
            case 129:
                startCountDown(((CountDownMessage) msg).count);
                break;
            case 134:
                hideStatus();
                doCupidChooseLoverConfirm((CupidChooseLoverResultMessage) msg);
                break;
            // Marks the gifted seat, hides the action button, shows the night status and opens the
            // gift dialog with its countdown.
            case 86: {
                btnDone.hideAndUnbindEventType();
                showStatus(R.drawable.ic_status_night);
                Player player = mPlayersMap.get(((CountDownMessage) msg).number);
                if (player != null) {
                    player.isBeGifted = true;
                    notifyDataSetChanged();
                }
                doRemainCountDown((CountDownMessage) msg);
                startCountDown((((CountDownMessage) msg)).count);
                onInfoConfirm((CountDownMessage) msg, BlackMarketeerGiftDialog.class);
                break;
            }
            // Stores the gift as my extra role; the dead-hunter check in updateDeadPlayers also
            // reads extraRole.
            case 87:
                if (mPlayerMe != null) {
                    mPlayerMe.extraRole = ((BlackMarketeerGiftMessage) msg).gift;
                    mPlayerMe.isBeGifted = true;
                    notifyDataSetChanged();
                }
                WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_receive_gift);
                onInfoConfirm((CountDownMessage) msg, GiftInfoDialog.class);
                break;
            case 88:
                doBlackMarketeerSkill(msg, R.string.black_marketeer_skill_seer_check);
                break;
            case 90:
                doBlackMarketeerSkill(msg, R.string.black_marketeer_skill_hunter_kill);
                break;
            case 89:
                doBlackMarketeerSkill(msg, R.string.black_marketeer_skill_doctor_kill);
                break;
            // Same flow as type 23 without the shooter label: the action button hides, the turn
            // resets and the target is shown dead.
            case 78: {
                hideStatus();
                GunKillMessage message = (GunKillMessage) msg;
                if (!isWatchUser() && !isMeDead()) {
                    btnDone.hideAndUnbindEventType();
                }
                //界面更新
                clearPlayerSpeaking();
                updateDeadPlayer(message);
                WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_hunter_kill);
                break;
            }
            case 999:
                doError((ErrorMessage) msg);
                break;
            // The night-wait picture is used only for backgroundType 1 on the first night.
            // Non-empty content replaces the status text, and players also rearm the night
            // countdown.
            case 136: {
                NoticeContentAndBackground background = (NoticeContentAndBackground) msg;
                showStatus(background.backgroundType == 1 && getNight() == 1 ? R.drawable.ic_status_night_wait
                        : R.drawable.ic_status_night);
                if (!TextUtils.isEmpty(background.content)) {
                    tvStatus.setText(background.content);
                    tvStatus.setVisibility(View.VISIBLE);
                }
                if (!isWatchUser()) {
                    doRemainCountDown(null);
                }
                break;
            }
            case 137:
                showRobberAndLover((ShowLoverAndRobber)msg);
                break;
            default:
                break;
        }
        mLastMsgType = msg.type;
    }

    /**
     * Reveals the robber: its role moves to roleChoosed, role becomes R, and isRobber is set,
     * which makes doGameOver put the final role into roleChoosed. Every listed lover seat gets
     * isLover.
     */
    private void showRobberAndLover(ShowLoverAndRobber msg) {
        Player player = mPlayersMap.get(msg.robberNumber);
        if (player != null) {
            player.roleChoosed = player.role;
            player.role = "R";
            player.isRobber = true;
        }
        for (Integer loverNumber : msg.loverNumbers) {
            Player playerLover = mPlayersMap.get(loverNumber);
            if (playerLover != null) {
                playerLover.isLover = true;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Takes the first two keys of loverMap as the pair; their order depends on the map type. Fewer
     * than two keys, or a key that is not a number, is logged and skipped. The remaining countdown
     * is rearmed in every case.
     */
    private void doCupidChooseLoverConfirm(CupidChooseLoverResultMessage msg) {

        Object[] numbers = msg.loverMap.keySet().toArray();
        try {
            int number1 = Integer.parseInt(numbers[0].toString());
            int number2 = Integer.parseInt(numbers[1].toString());

            mPlayersLeftAdapter.clear();
            mPlayersRightAdapter.clear();
            notifyDataSetChanged();
            mCupidAnimView.chooseLover(getPlayerView(number1), mPlayersMap.get(number1), getPlayerView(number2), mPlayersMap.get(number2), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        doRemainCountDown(null);
    }

    /**
     * wolfs and roles are parallel lists. Only when their sizes match does each listed wolf other
     * than me take its paired role; mismatched lists change nothing.
     */
    private void doWolfKnowEachOther(WolfPlayerMessage msg) {
        if (msg.wolfs != null && msg.roles != null && msg.wolfs.size() == msg.roles.size()) {
            for (int i = 0; i < msg.wolfs.size(); i++) {
                int number = msg.wolfs.get(i);
                Player player = mPlayersMap.get(number);
                if (player != null) {
                    if (isMe(player.number)) {
                    } else {
                        player.role = msg.roles.get(i);
                    }
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Called by CupidAnimView when its animation ends. Both seats become lovers and, apart from my
     * own seat, take their role from loverMap. Spectators see nothing, because mPlayerMe is null
     * for them.
     */
    private void showLoverMark(int number1, int number2, CupidChooseLoverResultMessage message) {
        if (mPlayerMe != null) {
            Player player1 = mPlayersMap.get(number1);
            Player player2 = mPlayersMap.get(number2);

            if (player1 != null) {
                player1.isLover = true;
                if (number1 != mPlayerMe.number) {
                    player1.role = message.loverMap.get(number1);
                }
            }

            if (player2 != null) {
                player2.isLover = true;
                if (number2 != mPlayerMe.number) {
                    player2.role = message.loverMap.get(number2);
                }
            }
            notifyDataSetChanged();
            showStatus(R.drawable.ic_status_night_wait);
        }
    }

    private void doRobberChooseRoleConfirm(RobRoleOntimeMessage message) {
        if (mPlayerMe != null) {
            if (!TextUtils.isEmpty(message.role)) {
                mPlayerMe.roleChoosed = message.role;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * The choice view is inflated on first use and rebound for each message. A message without
     * roles only restarts the countdown and hides the status.
     */
    private void doRobberChooseRoleMessage(RobberChooseRoleMessage message) {
        startCountDown(message.count);
        hideStatus();
        if (message.roles != null && message.roles.size() > 0) {
            if (robberChooseRoleView == null) {
                ViewStub viewStub = (ViewStub) findViewById(R.id.stub_robber_choose_role);
                if (viewStub != null) {
                    viewStub.inflate();
                }
                robberChooseRoleView = (RobberChooseRoleView) findViewById(R.id.robber_choose_role_container);
            }
            robberChooseRoleView.bindMessage(message);
        }
    }

    /**
     * Receives local UI events posted on EventBus as maps keyed by "type". Negative types are
     * local actions, 115 starts a gift animation, and 119, 130 and 133 forward a choice to the
     * server. A map without a type is ignored, and each case casts the keys its poster is expected
     * to supply.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Map<String, Object> map) {
        Object type = map.get("type");
        if (type == null) {
            return;
        }
        switch ((int) type) {
            // Snow starts only at night and stops only while it is snowing.
            case -1003: {//显示隐藏雪花
                if (mSnowHelper != null) {
                    if ((boolean) map.get("switch")) {
                        if (mSnowHelper.isNight()) {
                            mSnowHelper.startParticleSystem();
                        }
                    } else {
                        if (mSnowHelper.isSnowing()) {
                            mSnowHelper.cancelParticleSystem();
                        }
                    }
                }
                break;
            }

            // Replaces the seat's label; an unmarked label only removes the old one.
            case -1000: {//标记玩家
                int number = (int) map.get("number");
                RoleLabel label = (RoleLabel) map.get("label");
                if (mPlayersLabel.containsKey(number)) {
                    mPlayersLabel.remove(number);
                }
                if (label.isMarked) {
                    mPlayersLabel.put(number, label);
                }

                notifyDataSetChanged();

                break;
            }

            case 119: {
                sendMessage(RobRoleOntimeMessage.create(map.get("role").toString()));
                break;
            }

            case -1005: {//购买或使用贴纸
                final EffectItem item = (EffectItem) map.get("effect_item");
                if (item == null) {
                    if (fuRenderer != null) {
                        fuRenderer.onEffectItemSelected("none");
                    }
                    break;
                }
                // A price of 30 against a balance of 20 leads to the recharge branch, while a
                // price of 0 skips buying altogether.
                if (item.pri > 0 && !item.payed) {
                    if (item.pri > AccountManager.getInstance().getBalance()) {
                        if (isMe(mSpeakingNumber)) {
                            ToastUtils.show("余额不足，发言期间不能充值");
                            return;
                        }
                        new ConfirmDialog.Builder()
                                .setMessage("购买贴纸")
                                .setMessageTip("钻石不足，是否充值")
                                .setConfirmListener("确定", new SoundClickListener() {
                                    @Override
                                    public void onClicked(View view) {
                                        PayActivity.launch(getContext());
                                        mNeedShowFlowWindow = false;
                                    }
                                })
                                .setCancelListener("取消", null)
                                .build(getContext())
                                .show();
                        return;
                    }
                    new ConfirmDialog.Builder()
                            .setMessage("购买贴纸")
                            .setMessageTip(String.format("是否花费%s钻石购买该贴纸", item.pri))
                            .setConfirmListener("确定", new SoundClickListener() {
                                @Override
                                public void onClicked(View view) {
                                    wrapRequest(ApiManager.getInstance().getPayLoader().postPayEffect(item.sid))
                                            .subscribe(new ApiObserver() {
                                                @Override
                                                protected void onSuccess(JSONObject result) {
                                                    AccountManager.getInstance().setBalance(result.optInt("balance", 0));
                                                    GameConfigCache.getInstance().setEffectPayed(result.optInt("stickerid", 0), item.label);
                                                    item.setPayed();
                                                    if (effectSelectView != null) {
                                                        effectSelectView.refreshData(item);
                                                    }
                                                    if (fuRenderer != null && !TextUtils.isEmpty(item.source)) {
                                                        fuRenderer.onEffectItemSelected(item.source);
                                                    }
                                                }
                                            });
                                }
                            })
                            .setCancelListener("取消", null)
                            .build(getContext())
                            .show();
                } else {//使用贴纸
                    if (fuRenderer != null && (isMe(mSpeakingNumber) || isMe(mNextSpeakingNumber))) {
                        if (!TextUtils.isEmpty(item.source)) {
                            fuRenderer.onEffectItemSelected(item.source);
                        }
                    } else {
                        ToastUtils.show("只有在您发言时才显示贴纸效果");
                    }
                }
                break;
            }

            case 115: {
                Rect rect = (Rect) map.get("rect");
                GiftMessage giftMessage = (GiftMessage) map.get("gift");
                showGiftExtraAnim(rect, giftMessage);
                break;
            }

            // Sends every Cupid pick and marks the seat as selected. Only the first pick hides the
            // status and starts the first-lover animation.
            case 133: {//丘比特选择情侣
                Player player = (Player) map.get("player");
                sendMessage(CupidChooseLoverMessage.create(player.number));
                if (mPlayersMap.get(player.number) != null) {
                    mPlayersMap.get(player.number).isLoverSelected = true;
                    notifyDataSetChanged();
                }
                if (isFirstChoose) {
                    hideStatus();
                    mCupidAnimView.chooseFirstLover(getPlayerView(player.number), player);
                    isFirstChoose = false;
                }
                break;
            }
            case 130: {
                sendMessage(RobRoleOntimeMessage.create(130, map.get("role").toString(), (int) map.get("isFinish")));
                break;
            }
            case -1006: {//更多按钮
                if (isGameOver() || (mPlayerMe != null && mPlayerMe.isDead() && !isMe(mSpeakingNumber))) {
                    btnMoreContainer.showAndBindEventType("back_to_home", R.drawable.btn_room_back);
                } else {
                    btnMoreContainer.showAndBindEventType("show_more", R.drawable.btn_room_show_more);
                }
                break;
            }


        }
    }

    /**
     * Flies the gift icon from the source rect to the centre of the target's avatar, shrinking and
     * fading over 440 ms, while the seat pulses after 240 ms for 480 ms. The icon hides when the
     * pulse ends. Offsets are centre to centre: source x 100 to 140 and target 300 to 340 give
     * (300 + 340 - 100 - 140) / 2 = 200. A seat without a laid-out view gets no animation.
     */
    protected void showGiftExtraAnim(Rect rect, GiftMessage message) {
        View playerView = getPlayerView(message.number);
        if (playerView != null) {
            Rect targetRect = new Rect();
            playerView.findViewById(R.id.avatar).getGlobalVisibleRect(targetRect);

            int tranX = (targetRect.left + targetRect.right - rect.left - rect.right) / 2;
            int tranY = (targetRect.top + targetRect.bottom - rect.top - rect.bottom) / 2;

            ImageView giftIv = (ImageView) findViewById(R.id.iv_gift);
            SimpleDraweeView draweeView = (SimpleDraweeView) giftIv;
            ImageLoader.getInstance().loadAvatar(draweeView, message.getGiftUrl(), ImageLoader.getInstance().getTransparentOverlayDrawable());
            giftIv.setVisibility(View.VISIBLE);
            // The icon is placed at the source rect's top-left corner with margins, so the
            // translation starts there.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) giftIv.getLayoutParams();
            int topMargin = rect.top;
            int leftMargin = rect.left;
            params.topMargin = topMargin;
            params.leftMargin = leftMargin;
            giftIv.setLayoutParams(params);
            ObjectAnimator translateX = ObjectAnimator.ofFloat(giftIv, "translationX", 0, tranX / 2, tranX, tranX);
            ObjectAnimator translateY = ObjectAnimator.ofFloat(giftIv, "translationY", 0, tranY / 2, tranY, tranY);
            ObjectAnimator scaleGiftX = ObjectAnimator.ofFloat(giftIv, "scaleX", 1.0f, 0.85f, 0.7f, 0f);
            ObjectAnimator scaleGiftY = ObjectAnimator.ofFloat(giftIv, "scaleY", 1.0f, 0.85f, 0.7f, 0f);
            ObjectAnimator alphaGift = ObjectAnimator.ofFloat(giftIv, "alpha", 1.0f, 1.0f, 1.0f, 0f);

            ObjectAnimator scalePlayerX = ObjectAnimator.ofFloat(playerView, "scaleX", 1.0f, 1.1f, 1.0f, 0.9f, 1.0f);
            ObjectAnimator scalePlayerY = ObjectAnimator.ofFloat(playerView, "scaleY", 1.0f, 1.1f, 1.0f, 0.9f, 1.0f);
            scalePlayerX.setStartDelay(240);
            scalePlayerY.setStartDelay(240);
            scalePlayerX.setDuration(480);
            scalePlayerY.setDuration(480);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(translateX, translateY, scaleGiftX, scaleGiftY, alphaGift);
            animatorSet.setDuration(440);

            scalePlayerX.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (getView() != null) {
                        findViewById(R.id.iv_gift).setVisibility(View.GONE);
                    }
                }
            });
            animatorSet.start();
            scalePlayerX.start();
            scalePlayerY.start();
        }
    }

    /**
     * The rob view is inflated on first use; messages without roles are ignored.
     */
    private void doRobRole(BaseMessage message) {
        RobRoleMessage robRoleMessage = (RobRoleMessage) message;
        if (robRoleMessage.roles != null && robRoleMessage.roles.size() > 0) {
            if (mRobRoleView == null) {
                ViewStub viewStub = (ViewStub) findViewById(R.id.stub_rob_role);
                if (viewStub != null) {
                    viewStub.inflate();
                }
                mRobRoleView = (RobRoleView) findViewById(R.id.rob_role_container);
            }
            mRobRoleView.bindData(robRoleMessage);
        }
    }

    /**
     * Updates only when the view exists and the message names a role.
     */
    private void doRobRoleOntime(BaseMessage message) {
        RobRoleOntimeMessage robRoleOntimeMessage = (RobRoleOntimeMessage) message;
        if (mRobRoleView != null && !TextUtils.isEmpty(robRoleOntimeMessage.role)) {
            mRobRoleView.onOntimeUpdate(robRoleOntimeMessage);
        }
    }

    /**
     * Stores the balance and redraws the extra-time price.
     */
    private void doBalance(BaseMessage message) {
        BalanceMessage balanceMessage = (BalanceMessage) message;
        AccountManager.getInstance().setBalance(balanceMessage.balance);
        showMoreTimeBtn();
    }

    /**
     * Looks the gift up in the cached config. A known gift gets its sender avatar, replaced by the
     * seat avatar when the sender has a seat. It goes to the large layout for native or frame
     * animations and to the small one otherwise, and my own gifts also update the box balance. An
     * unknown gift is dropped, and a fetch starts if the cache is empty.
     */
    private void doGift(BaseMessage message) {
        GiftMessage giftMessage = (GiftMessage) message;
        mGiftLayout.setVisibility(View.VISIBLE);
        GiftItem item = GameConfigCache.getInstance().findGift(giftMessage.getGiftId());
        if (item != null) {
            giftMessage.setUserAvatar(ImageLoader.formatAvatar(mAvatarTemplate, giftMessage.getUserAvatar()));
            if (giftMessage.getUserNumber() > 0) {
                giftMessage.setUserAvatar(getAvatar(giftMessage.getUserNumber()));
            }
            giftMessage.gift = item;
            // The large layout's listener passes the message on to the small layout when its own
            // animation ends.
            if (giftMessage.isNativeAnimGift() || giftMessage.isFrameAnimGift()) {
                mLargeGiftLayout.addGift(giftMessage);
            } else {
                mGiftLayout.addGift(giftMessage);
            }
            if (mGiftBox != null && AccountManager.getInstance().getUserId() == giftMessage.getUserId()) {//更新礼物余额界面
                mGiftBox.updateBalance(item, giftMessage.seq);
            }
        } else {
            if (GameConfigCache.getInstance().getGiftList().isEmpty()) {
                GameConfigCache.getInstance().fetchGiftList();
            }
        }
    }

    /**
     * Stores the card count and redraws the extra-time control.
     */
    private void doProps(BaseMessage message) {
        PropsMessage propsMessage = (PropsMessage) message;
        AccountManager.getInstance().setMoreTimeCardCount(propsMessage.moreTimeCardCount);
        showMoreTimeBtn();
    }

    private void doOfflinePunish(CountDownMessage message) {
        onInfoConfirm(message, OfflinePunishDialog.class);
    }

    /**
     * Runs the normal vote setup, then overwrites the status text with the skill text formatted
     * with the remaining times.
     */
    private void doBlackMarketeerSkill(BaseMessage message, int statusRes) {
        BlackMarketeerSkillMessage blackMarketeerSkillMessage = (BlackMarketeerSkillMessage) message;
        onVote(blackMarketeerSkillMessage);
        tvStatus.setText(ThemeResources.getRealResStr(statusRes, blackMarketeerSkillMessage.times));
        tvStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Sets a seat's revealed role unless it is mine, and marks noNeedHideRole so the role stays
     * visible. Revealing a robber keeps the previous role in roleChoosed unless it was empty or
     * already a robber.
     */
    private void setPlayerRole(int number, String role) {
        if (mPlayersMap.containsKey(number)) {
            Player player = mPlayersMap.get(number);
            if (player != null) {
                if (!isMe(player.number)) {
                    if (GameRoleAreaUtils.isRobber(role)) {
                        player.roleChoosed = (TextUtils.isEmpty(player.role) || GameRoleAreaUtils.isRobber(player.role) ? null : player.role);
                    }
                    player.role = role;
                }
                player.noNeedHideRole = true;
            }
        }
    }

    /**
     * Clears the seat selection on both columns before the base handler shows the error.
     */
    @Override
    protected void doError(ErrorMessage msg) {
        mPlayersLeftAdapter.setSelectItem(-1);
        mPlayersRightAdapter.setSelectItem(-1);
        notifyDataSetChanged();
        super.doError(msg);
    }

    /**
     * A number above 0 names the new sheriff and plays the pass music; otherwise the badge was
     * destroyed. The giver, from, loses the badge after the receiver gets it, so if both are the
     * same seat the badge ends up cleared.
     */
    private void doSheriffHandleBadgeVoteResult(final VoteMessage msg) {
        hideStatus();
        clearPlayerSpeaking();
        startCountDown(msg.count);
        onInfoConfirm(msg, SheriffBadgeDialog.class);

        if (!isWatchUser()) {
            btnDone.hideAndUnbindEventType();
        }

        if (msg.number > 0) {
            WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_sheriff_pass);
            if (mPlayersMap.containsKey(msg.number)) {
                Player player = mPlayersMap.get(msg.number);
                if (player != null) {
                    player.clearRunForSheriff();
                    player.sheriff = true;
                }
            }
        } else {
            WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_sheriff_destory);
        }

        if (mPlayersMap.containsKey(msg.from)) {
            Player player = mPlayersMap.get(msg.from);
            if (player != null) {
                player.clearRunForSheriff();
                player.sheriff = false;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Mirrors one seat's sign-up choice as it happens.
     */
    private void doOntimeToRunForSheriff(OntimeToRunForSheriffMessage msg) {
        if (mPlayersMap.containsKey(msg.number)) {
            Player player = mPlayersMap.get(msg.number);
            if (player != null) {
                player.runForSheriff = msg.isParticipate();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * When nobody or everybody ran, the final result shows at once. Otherwise, with votes, the
     * vote table shows first and after 7 seconds either the result or the draw dialog; with no
     * votes the result shows directly. Marks are then rebuilt: on a first draw the tied seats run
     * again, and my button gets the cancel label but stays hidden. The winning seat, if any, gets
     * the badge.
     */
    private void doRunForSheriffVoteResult(final RunForSheriffVoteResultMessage msg) {
        if (!isWatchUser()) {
            btnDone.hideAndUnbindEventType();
        }

        hideStatus();
        stopPullAndPush();
        startCountDown(msg.count);

        if (msg.isNobodyRunFor() || msg.isAllRunFor()) {//流局和全上，直接显示最终结果
            onInfoConfirm(msg, SheriffResultDialog.class);
            btnSheriff.hideAndUnbindEventType();
        } else {//警长结果，先显示投票结果
            if (msg.vote != null && msg.vote.size() > 0) {
                btnSheriff.setVisibility(View.INVISIBLE);
                WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_vote_result_dialog);

                onInfoConfirm(msg, VoteResultDialog.class);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (msg.isRunForResult()) {
                            btnSheriff.hideAndUnbindEventType();
                            onInfoConfirm(msg, SheriffResultDialog.class);
                        } else {
                            onInfoConfirm(msg, SheriffVoteDrawDialog.class);
                        }
                    }
                }, 7000);
            } else {
                btnSheriff.hideAndUnbindEventType();
                onInfoConfirm(msg, SheriffResultDialog.class);
            }
        }
        clearPlayerRunForSheriff();
        if (msg.isRunForFirstDraw() && msg.result != null) {
            for (int i = 0; i < msg.result.size(); i++) {
                int number = msg.result.get(i);
                if (mPlayersMap.containsKey(number)) {
                    Player player = mPlayersMap.get(number);
                    if (player != null) {
                        player.setRunForSheriff();
                        if (mPlayerMe != null && mPlayerMe.getUserId() == player.getUserId()) {
                            btnSheriff.showAndBindEventType("cancel_run_for_sheriff");
                            btnSheriff.setBackgroundResource(R.drawable.bg_btn_red);
                            btnSheriff.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        if (mPlayersMap.containsKey(msg.number)) {
            Player player = mPlayersMap.get(msg.number);
            if (player != null) {
                WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_sheriff_pass);

                player.sheriff = true;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Clears the running mark on every known seat; callers refresh the views themselves.
     */
    private void clearPlayerRunForSheriff() {
        for (Integer number : mPlayersMap.keySet()) {
            Player player = mPlayersMap.get(number);
            if (player != null) {
                player.clearRunForSheriff();
            }
        }
    }

    /**
     * Replaces the marks with the final participant list and closes the dialog.
     */
    private void doRunForSheriffResult(RunForSheriffResultMessage message) {
        clearPlayerRunForSheriff();
        showRunForSheriffPlayers(message.participants, true);
        closeInfoConfirmDialog();
    }

    private void showRunForSheriffPlayers(List<Integer> participants, boolean showCancel) {
        if (participants != null) {
            btnSheriff.hideAndUnbindEventType();
            for (int i = 0; i < participants.size(); i++) {
                int number = participants.get(i);
                if (mPlayersMap.containsKey(number)) {
                    Player player = mPlayersMap.get(number);
                    if (player != null) {
                        player.setRunForSheriff();
                        if (showCancel && mPlayerMe != null && player.getUserId() == mPlayerMe.getUserId()) {
                            btnSheriff.setVisibility(View.VISIBLE);
                            btnSheriff.showAndBindEventType("cancel_run_for_sheriff");
                            btnSheriff.setBackgroundResource(R.drawable.bg_btn_red);
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Opens sign-up: day background, sheriff music, streams stopped, turn reset, countdown and
     * status. Players get the run button and a give-up button. When the count runs out, for
     * example 15 seconds for a count of 15, the run button goes unless it was already switched to
     * cancel, and the dialog and btnDone go too.
     */
    private void doRunForSheriff(final CountDownMessage message) {
        setRoomBackground(R.drawable.room_background_day);
        cancelBackgroundLightAnim();
        WerewolfMusicManager.getInstance().stopDefaultBgMusic();
        WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_sheriff, R.raw.bg_sheriff_music);
        stopPullAndPush();
        clearPlayerSpeaking();
        startCountDown(message.count);
        hideTvSpeaking();
        showStatus(R.drawable.ic_status_run_for_sheriff);
        if (!isWatchUser()) {
            btnSheriff.showAndBindEventType("run_for_sheriff");
            btnSheriff.setBackgroundResource(R.drawable.bg_btn_blue);
            btnDone.showAndBindEventType("cancel_run_for_sheriff", R.drawable.btn_room_cancel);
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                hideStatus();
                if (!isWatchUser()) {
                    if (!btnSheriff.isTag("cancel_run_for_sheriff")) {
                        btnSheriff.hideAndUnbindEventType();
                    }
                    closeInfoConfirmDialog();
                    btnDone.hideAndUnbindEventType();
                    Logger.d("room", "run for sheriff btn done gone");
                }
            }
        }, message.count * 1000);
        Logger.d("room", "do run for sheriff " + message.count);
    }

    /**
     * Schedules mRemainCountDownRunnable count seconds ahead, but only if the night still has time
     * left after that wait. A 90-second night shown 30 seconds ago with a message count of 20
     * gives 30 + 20 = 50 < 90, so after 20 seconds the countdown resumes at 40. A null message
     * counts as 0, and any pending run is removed first.
     */
    private void doRemainCountDown(CountDownMessage message) {
        removeDelayed(mRemainCountDownRunnable);
        if (mNightMessage != null) {
            int count = message != null ? message.count : 0;
            // 夜晚剩余时间足够时才重新安排倒计时
            long elapsed = (System.currentTimeMillis() - mNightMessage.showTime) / 1000L + count;
            if (mNightMessage.count > elapsed) {
                postDelayed(mRemainCountDownRunnable, count * 1000);
            }
        }
    }

    protected boolean isGameOver() {
        return isGameOver;
    }

    /**
     * Replaces the review list with the message's entries, then calls release, which stops music
     * and disconnects the socket. The more button is set visible afterwards.
     */
    protected void doReviewNew(final ReviewNewMessage message) {
        mItems.clear();
        if (message.list != null) {
            for (final ReviewSingleMessage msg : message.list) {
                addReviewMessage(msg);
            }
        }
        if (mMessageAdapter != null) {
            mMessageAdapter.setGameOver(isGameOver());
            mMessageAdapter.notifyDataSetChanged();
        }
        mMessagesRecyclerView.smoothScrollToPosition(mItems.size());

        release();
        btnMoreContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Appends one entry and scrolls to the end.
     */
    private void doReviewSingle(final ReviewSingleMessage message) {
        addReviewMessage(message);
        if (mMessageAdapter != null) {
            mMessageAdapter.setGameOver(isGameOver());
            mMessageAdapter.notifyDataSetChanged();
        }
        mMessagesRecyclerView.smoothScrollToPosition(mItems.size());
    }

    /**
     * Same rebuild as doReviewNew, but without releasing anything.
     */
    protected void doReviewMulti(final ReviewMultiMessage message) {
        mItems.clear();
        if (message.list != null) {
            for (final ReviewSingleMessage msg : message.list) {
                addReviewMessage(msg);
            }
        }
        if (mMessageAdapter != null) {
            mMessageAdapter.setGameOver(isGameOver());
            mMessageAdapter.notifyDataSetChanged();
        }
        mMessagesRecyclerView.smoothScrollToPosition(mItems.size());
    }

    /**
     * Groups entries by title. An entry joins the group with the same label, which keeps its
     * position and its first colour; otherwise it starts a new group at the end.
     */
    private void addReviewMessage(final ReviewSingleMessage message) {
        Logger.e("review", JsonUtils.toJson(message));
        if (message != null) {
            ReviewItemMessage itemMessage = null;
            int index = -1;
            if (!mItems.isEmpty()) {
                for (final ReviewItemMessage item : mItems) {
                    if (TextUtils.equals(item.label, message.title)) {
                        itemMessage = item;
                        index = mItems.indexOf(itemMessage);
                        break;
                    }
                }
            }
            if (itemMessage == null) {
                itemMessage = new ReviewItemMessage();
                itemMessage.label = message.title;
                itemMessage.color = message.color;
                itemMessage.messages = new ArrayList<>();
            }
            itemMessage.messages.add(message);

            if (index >= 0) {
                mItems.remove(index);
                mItems.add(index, itemMessage);
            } else {
                mItems.add(itemMessage);
            }
        }
    }

    /**
     * Shared entry for votes and night-action prompts. It resets the turn, stops media, starts the
     * countdown, and gives the vote type to both adapters so seats become selectable for it. The
     * vote reset is posted count seconds ahead, except for a Cupid player on night 1. Each type
     * then picks its status, music and button.
     */
    private void onVote(final CountDownMessage message) {
        clearPlayerSpeaking();

        mStopPushState = "stop for data";
        stopPullAndPush();
        startCountDown(message.count);

        mPlayersLeftAdapter.setVote(message.type);
        mPlayersRightAdapter.setVote(message.type);

        faceTrackingStatusImageView.setVisibility(View.GONE);

        hideTvSpeaking();

        if (mPlayerMe == null || !GameRoleAreaUtils.isCupid(mPlayerMe.role) || getNight() != 1) {
            postDelayed(mClearVoteRunnable, message.count * 1000);
        }
        switch (message.type) {
            // Type 18 also closes the dialog, then shares the type 89 handling.
            case 18:
                closeInfoConfirmDialog();
            case 89:
                showStatus(R.drawable.ic_status_doctor_ask_kill);
                WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_doctor_kill_ask);
                if (!isWatchUser() && !isMeDead()) {
                    btnDone.showAndBindEventType("doctor_kill", R.drawable.btn_room_cancel);
                }
                doRemainCountDown(message);
                break;
            // Wolves' night vote: background music stops, and living players join the voice
            // conference.
            case 20:
                showStatus(R.drawable.ic_status_wolf_vote);
                stopBgMusic();
                WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_night_wolf);
                tvStatus.setText(ThemeResources.getRealResId(R.string.wolf_kill_tips));
                tvStatus.setVisibility(View.VISIBLE);
                btnDone.hideAndUnbindEventType();

                if (!isMeDead()) {
                    joinVoiceChat();
                }
                break;
            case 21:
            case 88:
                WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_seer_check_ask);
                showStatus(R.drawable.ic_status_seer);
                btnDone.hideAndUnbindEventType();
                doRemainCountDown(message);
                break;
            case 22:
            case 90:
                if (mPlayerMe != null && GameRoleAreaUtils.isWolfKing(mPlayerMe.role)) {
                    showStatus(R.drawable.ic_status_wolf_king);
                } else {
                    showStatus(R.drawable.ic_status_hunter);
                }
                btnDone.showAndBindEventType("hunter_kill", R.drawable.btn_room_cancel);
                break;
            // Day vote: seats listed in voted lose their vote flag for this round and mDayDrawVote
            // turns on. The helper leaves its room so no stream continues.
            case 25:
                WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_vote_tips, R.raw.bg_vote);
                showStatus(R.drawable.ic_status_vote);
                DayVoteMessage dayVoteMessage = (DayVoteMessage) message;
                mDayDrawVote = dayVoteMessage.voted != null && dayVoteMessage.voted.size() > 0 ? true : false;
                if (mDayDrawVote) {
                    for (int i = 0; i < dayVoteMessage.voted.size(); i++) {
                        int number = dayVoteMessage.voted.get(i);
                        if (mPlayersMap.containsKey(number)) {
                            Player player = mPlayersMap.get(number);
                            if (player != null) {
                                player.vote = false;
                            }
                        }
                    }
                }

                if (!isWatchUser() && !isMeDead()) {
                    btnDone.hideAndUnbindEventType();
                }

                if (mPullAndPushHelper != null) {
                    mPullAndPushHelper.leaveRoom();
                }
                break;
            case 53:
                WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_guard_ask);
                showStatus(R.drawable.ic_status_guard);
                btnDone.hideAndUnbindEventType();
                doRemainCountDown(message);
                break;
            // Seats listed in votes cannot vote this round. Participants get their running marks,
            // without the cancel button.
            case 57:
                //警长记录投票人
                showStatus(R.drawable.ic_status_run_for_sheriff_vote);
                RunForSheriffVoteMessage runForSheriffVoteMessage = (RunForSheriffVoteMessage) message;
                clearPlayerRunForSheriff();
                if (runForSheriffVoteMessage.votes != null) {
                    for (int i = 0; i < runForSheriffVoteMessage.votes.size(); i++) {
                        int number = runForSheriffVoteMessage.votes.get(i);
                        if (mPlayersMap.containsKey(number)) {
                            Player player = mPlayersMap.get(number);
                            if (player != null) {
                                player.vote = false;
                            }
                        }
                    }
                }
                showRunForSheriffPlayers(runForSheriffVoteMessage.participants, false);

                if (!isWatchUser()) {
                    if (mPlayerMe.isRunForSheriffVote()) {
                        btnDone.showAndBindEventType("run_for_sheriff_vote_to", R.drawable.btn_room_cancel);
                    } else {
                        btnDone.hideAndUnbindEventType();
                    }
                }
                if (!isWatchUser() && !isMeDead()) {
                    btnDone.hideAndUnbindEventType();
                }
                break;
            case 61:
                showStatus(R.drawable.ic_status_sheriff_handle_badge);
                if (!isWatchUser()) {
                    btnDone.hideAndUnbindEventType();
                }

                if (mPullAndPushHelper != null) {
                    mPullAndPushHelper.leaveRoom();
                }
                break;
            case 62:
                showStatus(R.drawable.ic_status_sheriff_handle_badge);
                btnDone.showAndBindEventType("sheriff_handle_badge_vote_to", R.drawable.btn_room_cancel_run_for_sheriff);
                break;
            case 70:
                doSpeakingOrder(message);
                break;
            case 81:
                showStatus(R.drawable.ic_status_wolf_younger_brother_vote);
                break;
            case 84:
                showStatus(R.drawable.ic_status_black_marketeer_vote);
                btnDone.showAndBindEventType("black_marketeer_gift", R.drawable.btn_room_cancel);
                doBlackMarketeerVote((BlackMarketeerVoteMessage) message);
                break;
            default:
                break;
        }

    }

    /**
     * The sheriff gets two buttons labelled from the message; left sends -1 and right sends 1. Any
     * other player named as msg.left or msg.right prepares a stream through doSpeakingStream(0,
     * seat), which treats them as the next speaker.
     */
    private void doSpeakingOrder(final BaseMessage message) {
        showStatus(R.drawable.ic_status_sheriff_decide_speaking_order);
        WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_sheriff_decide_order);
        final SheriffDecideSpeakingOrderMessage msg = (SheriffDecideSpeakingOrderMessage) message;
        if (mPlayerMe != null && mPlayerMe.isSheriff()) {
            final ViewStub viewStub = (ViewStub) findViewById(R.id.stub_order);
            if (viewStub != null) {
                viewStub.inflate();
            }

            btnOrderLeft = (AnimateButton) findViewById(R.id.btn_order_left);
            btnOrderLeft.setVisibility(View.VISIBLE);
            btnOrderLeft.setText(msg.getOrderLeft());
            btnOrderLeft.setTypeface(FontCache.getMFTongXinFont());
            btnOrderLeft.setOnClickListener(new SoundClickListener() {
                @Override
                public void onClicked(View view) {
                    onBtnDoneClick();
                    btnOrderLeft.setVisibility(View.GONE);
                    btnOrderRight.setVisibility(View.GONE);
                    sendMessage(SheriffDecideSpeakingOrderSetMessage.create(-1));
                }

            });
            btnOrderRight = (AnimateButton) findViewById(R.id.btn_order_right);
            btnOrderRight.setVisibility(View.VISIBLE);
            btnOrderRight.setText(msg.getOrderRight());
            btnOrderRight.setTypeface(FontCache.getMFTongXinFont());
            btnOrderRight.setOnClickListener(new SoundClickListener() {
                @Override
                public void onClicked(View view) {
                    onBtnDoneClick();
                    btnOrderLeft.setVisibility(View.GONE);
                    btnOrderRight.setVisibility(View.GONE);
                    sendMessage(SheriffDecideSpeakingOrderSetMessage.create(1));
                }
            });
        } else {
            int sheriff = 0;
            if (isMe(msg.left)) {
                sheriff = msg.left;
            } else if (isMe(msg.right)) {
                sheriff = msg.right;
            }
            if (sheriff > 0) {
                doSpeakingStream(0, sheriff);
            }
        }

    }

    /**
     * Inflates the status stub once and shows a horizontal list of the message's gifts. The
     * adapter is built on the first vote and refilled on later ones, with old selections cleared.
     * Tapping a gift sends the vote with the seat selected in the left adapter, if there is one.
     */
    private void doBlackMarketeerVote(BlackMarketeerVoteMessage message) {
        ViewStub viewStub = (ViewStub) findViewById(R.id.stub_status);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.view_stub_status);
            viewStub.inflate();
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.status_recycler);
        recyclerView.setVisibility(View.VISIBLE);
        List<String> status_list=message.gifts;
        if(mStatusAdapter==null){
            mStatusAdapter = new RoleSelectAdapter(getContext(), status_list);
            mStatusAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {

                    int number = getSelectedItem();
                    if (number > 0) {
                        sendMessage(VoteMsg.createBlackMarketeerVoteToMessage(number, mStatusAdapter.getSelectedStatus()));
                    }

                }

                @Override
                public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                    return false;
                }
            });
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            recyclerView.setAdapter(mStatusAdapter);
        }else{
            mStatusAdapter.updateItems(status_list);
        }
        mStatusAdapter.clearSelectedStatus();
        startCountDown(message.count);
        doRemainCountDown(message);
    }

    /**
     * Shows the vote table. If exactly one seat was voted out and count exceeds 7, after 7 seconds
     * the same message becomes that seat's death notice with 7 seconds less; a count of 20 shows
     * the death with 13 left.
     */
    private void doVoteResult(final VoteResultMessage msg) {
        hideStatus();
        if (!isWatchUser() && !isMeDead()) {
            btnDone.hideAndUnbindEventType();
        }

        clearPlayerSpeaking();
        startCountDown(msg.count);
        WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_vote_result_dialog);
        onInfoConfirm(msg, VoteResultDialog.class);
        if (msg.result != null && msg.result.size() == 1 && msg.count > 7) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    msg.number = msg.result.get(0);
                    msg.count = msg.count - 7;
                    updateDeadPlayer(msg);
                }
            }, 7 * 1000);
        }
    }

    /**
     * Ends the game. It stops snow and media, closes dialogs and input, clears the in-game state
     * and the floating-view service, and copies each final role onto its seat. Timers and buttons
     * stop, the back-home and rematch buttons appear, the result plays, experience shows, and
     * game_over is broadcast with the winner.
     */
    private void doGameOver(final GameOverMessage message) {
        RecoveryHelper.clear();

        if (mSnowHelper != null && mSnowHelper.isSnowing()) {
            mSnowHelper.cancelParticleSystem();
        }

        if (mPullAndPushHelper != null) {
            mPullAndPushHelper.leaveRoom();
        }
        mStopPushState = "stop when game over";
        stopPullAndPush();

        closeInfoConfirmDialog();
        hideComment();
        hideStatus();
        AccountManager.getInstance().setInGame(false);

        if (mContext != null) {
            mContext.stopService(new Intent(mContext.getApplicationContext(), FlowViewService.class));
        }
        if (!isWatchUser()) {
            AccountManager.getInstance().setRefreshGameArea(true);
        }

        if (effectSelectView != null && effectSelectView.getVisibility() == View.VISIBLE) {
            effectSelectView.setVisibility(View.GONE);
        }

        mPlayersLeftAdapter.setHideRole(false);
        mPlayersRightAdapter.setHideRole(false);

        clearPlayerSpeaking();

        removeDelayed(mShowStopSpeakingBtnRunnable);

        int expToMe = 0;
        if (message.result != null) {
            for (int i = 0; i < message.result.size(); i++) {
                List<String> player = message.result.get(i);
                if(player==null||player.size()<1){
                    continue;
                }
                // Each result row starts with seat and role; for my seat, index 3 holds the
                // experience gain when the row has at least four entries. Robbers keep role R and
                // get the final role in roleChoosed.
                int number = Integer.valueOf(player.get(0));
                String role = player.get(1);
                Player p = mPlayersMap.get(number);
                if (p != null) {
                    p.offline = false;
                    if (p.isRobber) {
                        p.roleChoosed = role;
                    } else {
                        p.role = role;
                    }
                    if (p.isYou) {
                        if (player.size() >= 4) {
                            expToMe = Integer.valueOf(player.get(3));
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }

        // A zero countdown shows 00:00 right away.
        startCountDown(0);

        cancelBackgroundLightAnim();
        ivAd.setVisibility(View.GONE);
        hideTvSpeaking();
        tvSpeakingTips.setVisibility(View.GONE);
        mMarqueeTextSwitcher.setVisibility(View.GONE);
        btnDone.hideAndUnbindEventType();
        btnSheriff.hideAndUnbindEventType();
        hideBtnOrder();
        mMoreTimeContainer.setVisibility(View.INVISIBLE);
        btnGift.setVisibility(View.INVISIBLE);
        mGiftBox.setVisibility(View.GONE);

        btnReview.setVisibility(View.VISIBLE);

        if (mControlViewHelper != null && mControlViewHelper.isMoreControlViewShown()) {
            mControlViewHelper.hideMore();
        } else {
            showBackHome();
        }
        // Voice is joined only after the result music finishes, and only while the activity is
        // alive.
        showGameOverStatus(message, new MusicPlayer.OnPlayCompleteListener() {
            @Override
            public void onComplete() {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    joinVoiceChat();
                }
            }
        }, false);

        // The experience animation runs only for players and not in the ranking theme.
        if (!ThemeResources.isRankingTheme() && !isWatchUser()) {
            showIncreaseExpAnim(expToMe, false);
        }

        showAgain();

        Intent intent = new Intent();
        intent.setAction("game_over");
        intent.putExtra("data", message.win);

        LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).sendBroadcast(intent);
    }

    /**
     * Installs one callback on the voice api. Event 3 marks joined, while 5, 6 and any other event
     * mark not joined, with a toast for 6; init only logs. Microphone status 0 for a user marks
     * that seat as speaking, and status 6 carries a level that feeds the waveform. Member list
     * updates keep voiceSpeaking only for seats still present.
     */
    private void setVoiceChatListener() {
        api.SetCallback(new YouMeCallBackInterface() {

            @Override
            public void onInitEvent(int event, int errorCode) {
                if (event == 0) {
                    Logger.d("YoumeAndroid", "初始化成功");
                } else {
                    Logger.e("YoumeAndroid", "初始化失败, error code:" + errorCode);
                }
            }

            @Override
            public void onCallEvent(int event, int errorCode) {
                if (event == 3) {
                    Logger.d("YoumeAndroid", "进入房间成功");
                    mVoiceInRoom = true;
                } else if (event == 6) {
                    Logger.e("YoumeAndroid", "进入房间失败, error code:" + errorCode);
                    mVoiceInRoom = false;
                    ToastUtils.show("语音引擎初始化失败！");
                } else if (event == 5) {
                    Logger.d("YoumeAndroid", "离开房间成功, error code:" + errorCode);
                    mVoiceInRoom = false;
                } else if (event == 8) {
                    Logger.d("YoumeAndroid", "背景音乐播放结束, error code:" + errorCode);
                } else {
                    Logger.e("YoumeAndroid", "其他事件类型" + event + ", error code:" + errorCode);
                    mVoiceInRoom = false;
                }
            }

            @Override
            public void OnCommonEventStatus(int status, String userId, int mickStatus) {
                switch (status) {
                    case 0:
                        Logger.d("YoumeAndroid", userId + ":麦克风 " + (mickStatus == 0 ? "开" : "关"));
                        showPlayerVoiceSpeaking(userId, mickStatus == 0);
                        break;
                    case 1:
                        Logger.d("YoumeAndroid", userId + ":扬声器 " + (mickStatus == 0 ? "开" : "关"));
                        break;
                    case 2:
                        Logger.d("YoumeAndroid", "我被" + userId + (mickStatus == 0 ? "开" : "关") + "麦克风");
                        break;
                    case 3:
                        Logger.d("YoumeAndroid", "我被" + userId + (mickStatus == 0 ? "开" : "关") + "扬声器");
                        break;
                    case 4:
                        Logger.d("YoumeAndroid", "我被" + userId + (mickStatus == 0 ? "取消" : "") + "屏蔽 ");
                        break;
                    case 5:
                        Logger.d("YoumeAndroid", userId + ":麦克风 others " + (mickStatus == 0 ? "开" : "关"));
                        break;
                    case 6:
                        Logger.d("YoumeAndroid", userId + ":麦克风 音量" + mickStatus);
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mVoiceEffect!=null) {
                                    mVoiceEffect.updateAmplitude(mickStatus*1.5f / 100);
                                }
                            }
                        });
                        break;
                }
            }

            @Override
            public void OnMemberChangeMsg(String[] members) {
                Logger.d("YoumeAndroid", "会议成员有：");
                for (int i = 0; i < members.length; i++) {
                    Logger.d("YoumeAndroid", members[i]);
                }
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayerSeatMap != null) {
                            // binarySearch needs a sorted array, hence the sort. Only seats
                            // currently marked as speaking are rechecked.
                            Arrays.sort(members);
                            for (String userId : mPlayerSeatMap.keySet()) {
                                Integer seat = mPlayerSeatMap.get(userId);
                                if (seat > 0 && mPlayersMap.containsKey(seat) && mPlayersMap.get(seat).voiceSpeaking) {
                                    mPlayersMap.get(seat).voiceSpeaking = Arrays.binarySearch(members, userId) >= 0;
                                }
                            }
                            notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void OnRequestRestApi(String s) {
            }

        });
        // The mic-level callback, the volume and the server region are set once here.
        api.setMicLevelCallback(100);
        api.setVolume(100);
        api.setServerRegion(0);
    }

    /**
     * Spectators have no seat, so mPlayerMe stays null for them; many methods read mPlayerMe only
     * after this returns false.
     */
    private boolean isWatchUser() {
        return mPlayerMe == null;
    }

    /**
     * Living players get btnDone as press-to-talk. Pressing unmutes when joined, or toasts and
     * retries joining. Releasing disables the button and mutes 500 ms later, then enables it
     * again. After that the conference is joined with the mic muted, but only while the activity
     * is alive.
     */
    private void joinVoiceChat() {
        if (btnDone!=null) {
            if (!isWatchUser()) {
                btnDone.showAndBindEventType("voice", R.drawable.btn_room_voice);
                btnDone.addOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction()==MotionEvent.ACTION_DOWN) {
                            if (mVoiceInRoom) {
                                api.setMicrophoneMute(false);
                                showPlayerVoiceSpeaking(""+mPlayerMe.getUserId(),true);
                                onVoiceStart();
                            } else {
                                ToastUtils.show("语音引擎初始化失败，请稍候重试...");
                                joinVoiceChat();
                            }
                        } else if (event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL) {
                            btnDone.setEnabled(false);
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    api.setMicrophoneMute(true);
                                    btnDone.setEnabled(true);
                                }
                            },500);
                            showPlayerVoiceSpeaking(""+mPlayerMe.getUserId(),false);
                            onVoiceDone();
                        }
                        return true;
                    }
                });
            }
            Activity activity = getActivity();
            if (activity!=null && !activity.isFinishing()) {
                api.setMicrophoneMute(true);
                api.joinConference2("" + AccountManager.getInstance().getUserId(),
                        ""+WerewolfSocketClient.getInstance().getRoomId(), true, true, true, true);
            }
        }
    }

    /**
     * isOpen is passed straight to setMicrophoneMute, so true mutes. doSpeakingVoice passes !isMe,
     * which leaves only the speaker's microphone on.
     */
    private void joinVoiceChat(boolean isOpen) {
        api.setMicrophoneMute(isOpen);
        api.joinConference2("" + AccountManager.getInstance().getUserId(),
                ""+WerewolfSocketClient.getInstance().getRoomId(), true, true, true, true);
    }

    /**
     * Mutes the microphone and leaves the conference named by the room id.
     */
    private void leaveVoiceChat() {
        api.setMicrophoneMute(true);
        api.leaveConference(""+WerewolfSocketClient.getInstance().getRoomId());
    }

    /**
     * After the game, the sheriff button becomes the rematch button for players. Ranking areas
     * open the ranking lobby, private areas the private lobby with this room, and others the group
     * or single lobby depending on how the activity was opened. normalQuit then leaves.
     */
    private void showAgain() {
        if (!isWatchUser()) {
            btnSheriff.addEvent("again",
                    GameRoleAreaUtils.isPrivateArea(mArea) ? "返回私房" : "再来一局",
                    new SoundClickListener() {
                        @Override
                        public void onClicked(View v) {
                            RoomActivity at = (RoomActivity) getActivity();
                            if (at == null || at.isFinishing()) {
                                return;
                            }
                            if (GameRoleAreaUtils.isRankingArea(mArea)) {
                                RoomIndexActivity.launch(getContext(), mArea, "ranking");
                            } else if (GameRoleAreaUtils.isPrivateArea(mArea)) {
                                RoomIndexActivity.launch(getContext(), mArea, "private", 0, mRoomId);
                            } else {
                                if (at.isFromGroupMatch()) {
                                    RoomIndexActivity.launch(getContext(), mArea, "group");
                                } else {
                                    RoomIndexActivity.launch(getContext(), mArea, "single");
                                }
                            }
                            normalQuit();
                        }
                    });
            btnSheriff.setBackgroundResource(R.drawable.bg_btn_blue);
            btnSheriff.showAndBindEventType("again");
        }
    }

    /**
     * Marks the game over and shows the result. For players, a myWin of -2 means reading the fifth
     * field of my row (-1 draw or quit, 0 loss, 1 win); any other value is taken from myWin
     * directly. If none matched, the side result decides, using my wolf, lover or Cupid status.
     * Spectators see a draw or the winning side. The listener runs after the music, or at once
     * when no music was chosen.
     */
    protected void showGameOverStatus(GameOverMessage gameOverMessage, MusicPlayer.OnPlayCompleteListener listener, boolean showEmptyIcon) {
        isGameOver = true;
        hideStatus();
        mGameOverAnimView.setVisibility(View.VISIBLE);
        int musicResId = 0;
        if (!isWatchUser()) {
            boolean meWin = false;
            boolean meFail = false;
            boolean meNormalOrQuit = false;
            if (gameOverMessage.myWin == -2) {//myWin为-2时从result中查找自己的胜负
                if (gameOverMessage.result != null) {
                    for (int j = 0; j < gameOverMessage.result.size(); j++) {
                        List<String> result = gameOverMessage.result.get(j);
                        if (result != null && result.size() >= 1) {
                            int number = Integer.valueOf(result.get(0));
                            if (mPlayerMe != null && mPlayerMe.number == number) {//自己
                                if (result.size() >= 5) {
                                    meNormalOrQuit = Integer.valueOf(result.get(4)) == -1;
                                    meFail = Integer.valueOf(result.get(4)) == 0;
                                    meWin = Integer.valueOf(result.get(4)) == 1;
                                }
                                break;
                            }
                        }
                    }
                }
            } else {
                meNormalOrQuit = gameOverMessage.myWin == -1;
                meFail = gameOverMessage.myWin == 0;
                meWin = gameOverMessage.myWin == 1;
            }
            if (meWin || meFail || meNormalOrQuit) {
                if (meWin) {
                    mGameOverAnimView.showWin(showEmptyIcon);
                    musicResId = R.raw.bg_win;
                } else if (meFail) {
                    mGameOverAnimView.showFail();
                    musicResId = R.raw.bg_lost;
                } else {
                    mGameOverAnimView.showDrawn();
                    musicResId = R.raw.bg_draw;
                }
            } else {
                if (gameOverMessage.isGoodGroupWin()) {
                    if (isMeWolf()) {
                        mGameOverAnimView.showFail();
                        musicResId = R.raw.bg_lost;
                    } else {
                        mGameOverAnimView.showWin(showEmptyIcon);
                        musicResId = R.raw.bg_win;
                    }
                } else if (gameOverMessage.isWolfGroupWin()) {
                    if (isMeWolf()) {
                        mGameOverAnimView.showWin(showEmptyIcon);
                        musicResId = R.raw.bg_win;
                    } else {
                        mGameOverAnimView.showFail();
                        musicResId = R.raw.bg_lost;
                    }
                } else if (gameOverMessage.isLoversWin()) {
                    // mPlayerMe is read only in the player branch.
                    if (mPlayerMe.isLover() || GameRoleAreaUtils.isCupid(mPlayerMe.role) || GameRoleAreaUtils.isCupid(mPlayerMe.roleChoosed)) {
                        mGameOverAnimView.showWin(showEmptyIcon);
                        musicResId = R.raw.bg_win;
                    } else {
                        mGameOverAnimView.showFail();
                        musicResId = R.raw.bg_lost;
                    }
                } else if (gameOverMessage.isDraw()) {
                    mGameOverAnimView.showDrawn();
                    musicResId = R.raw.bg_draw;
                }
            }
        } else {
            // Spectators see a draw (win -1) with the draw music, otherwise the winning side with
            // the win music.
            if (gameOverMessage.isDraw()) {
                mGameOverAnimView.showDrawn();
                musicResId=R.raw.bg_draw;
            } else {
                mGameOverAnimView.showWatcherWin(showEmptyIcon, gameOverMessage.win);
                musicResId = R.raw.bg_win;
            }
        }
        if (musicResId > 0 && listener != null) {
            playBgMusic(musicResId, listener);
        } else if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * After 120 ms the background grows from 0 to the row width over 160 ms; after 200 ms the text
     * counts from 0 to exp over 400 ms. Without canWin, -1 and -3 show fixed notices and other
     * negative values show an empty text.
     */
    protected void showIncreaseExpAnim(final int exp, final boolean canWin) {
        llExp.setVisibility(View.INVISIBLE);
        bgExp.postDelayed(new Runnable() {
            @Override
            public void run() {
                llExp.setVisibility(View.VISIBLE);
                tvExp.setTypeface(FontCache.getMFTongXinFont());
                ValueAnimator anim = ValueAnimator.ofInt(0, llExp.getWidth());
                final ViewGroup.LayoutParams layoutParams = bgExp.getLayoutParams();
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final int curValue = (int) animation.getAnimatedValue();
                        layoutParams.width = curValue;
                        bgExp.setLayoutParams(layoutParams);
                        bgExp.requestLayout();
                    }
                });
                anim.setDuration(160);
                anim.start();
            }
        }, 120);
        tvExp.postDelayed(new Runnable() {
            @Override
            public void run() {
                llExp.setVisibility(View.VISIBLE);
                if (!canWin && exp < 0) {
                    ivExp.setVisibility(View.GONE);
                    tvExp.setText(exp == -1 ? "今日经验已达上限" : exp == -3 ? "挂机惩罚不加经验" : "");
                } else {
                    ivExp.setVisibility(View.VISIBLE);
                    if (canWin) {
                        ivExp.setImageResource(R.drawable.ic_cup);
                    } else {
                        ivExp.setImageResource(R.drawable.room_exp);
                    }
                    // With canWin and a negative exp this counts down, e.g. -5 shows +0, -1 ... -5.
                    ValueAnimator anim = ValueAnimator.ofInt(0, exp);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            final int curValue = (int) animation.getAnimatedValue();
                            if (curValue >= 0) {
                                tvExp.setText(String.format("+%s", curValue));
                            } else {
                                tvExp.setText(String.valueOf(curValue));
                            }
                        }
                    });
                    anim.setDuration(400);
                    anim.start();
                }
            }
        }, 200);
    }

    /**
     * Waits 2 seconds and shows the warning only if the socket is still down and the game is
     * running; otherwise it hides the warning.
     */
    @Override
    protected void showNetworkNotWell() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!WerewolfSocketClient.getInstance().isConnected() && !isGameOver()) {
                    if (mLoadingBar.getVisibility()==View.VISIBLE) {
                        mLoadingBar.hide();
                    }
                    RoomFragment.super.showNetworkNotWell();
                } else {
                    hideNetworkNotWell();
                }
            }
        }, 2000);
    }

    /**
     * With no kills, it plays the peaceful-night sound and shows the silent-night status for 3
     * seconds. Otherwise each killed seat is marked dead and the killed dialog shows for 3
     * seconds. The status then stays up if the game ended or any dead seat is a hunter, by role or
     * by extra role.
     */
    private void updateDeadPlayers(DayMessage dayMessage) {
        if (dayMessage == null || dayMessage.killed == null || dayMessage.killed.size() <= 0) {
            WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_peace_eve);
            showStatus(R.drawable.ic_status_night_silent);
            hideStatus(3000);
        } else {
            for (int i = 0; i < dayMessage.killed.size(); i++) {
                updateDeadPlayer(dayMessage.killed.get(i), false);
            }
            notifyDataSetChanged();
            //播放死亡音乐
            WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_death_dialog);
            onInfoConfirm(dayMessage, DayKilledDialog.class);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeInfoConfirmDialog();
                    if (!isGameOver() && !isHunterDead()) {
                        hideStatus();
                    }
                }

                private boolean isHunterDead() {
                    for (Integer key : mPlayersMap.keySet()) {
                        Player p = mPlayersMap.get(key);
                        if (p != null && p.isDead() &&
                                (GameRoleAreaUtils.isHunter(p.role) || (!TextUtils.isEmpty(p.extraRole)&&GameRoleAreaUtils.isHunter(p.extraRole)))) {
                            return true;
                        }
                    }
                    return false;
                }
            }, 3000);
        }
    }

    /**
     * Redraws both columns; the seat lists and the map share the same Player objects.
     */
    private void notifyDataSetChanged() {
        if (mPlayersLeftAdapter != null) {
            mPlayersLeftAdapter.notifyDataSetChanged();
        }
        if (mPlayersRightAdapter != null) {
            mPlayersRightAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Type 69 uses the base info dialog without the death music; other types play it and use the
     * dead-player dialog. Either dialog closes after 3 seconds.
     */
    private void updateDeadPlayer(CountDownMessage message) {
        updateDeadPlayer(message.number, true);
        if (message.type == 69) {
            onInfoConfirm(message, BasePlayerInfoDialog.class);
        } else {
            //播放死亡音乐
            WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_death_dialog);
            onInfoConfirm(message, DeadPlayerDialog.class);
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                closeInfoConfirmDialog();
            }
        }, 3000);
    }

    /**
     * Marks the seat dead and drops its sign-up. If the seat is mine, mPlayerMe is marked too and
     * the account leaves the in-game state. Unknown seats are ignored, and notify false lets
     * callers mark several seats and refresh once.
     */
    private void updateDeadPlayer(int number, boolean notify) {
        if (mPlayersMap.containsKey(number)) {
            Player p = mPlayersMap.get(number);
            if (p != null) {
                p.clearRunForSheriff();
                p.dead = true;
            }
            if (isMe(number)) {
                mPlayerMe.dead = true;
                AccountManager.getInstance().setInGame(false);
            }
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * A later vote from the same seat replaces its earlier target.
     */
    public void doUpdateVoteOntime(VoteMessage message) {
        mVoteMap.put(message.from, message.number);
        notifyDataSetChanged();
    }

    /**
     * Stores the night with the current time as the base for the remaining-night countdown, then
     * leaves the helper's room.
     */
    private void doNight(NightMessage msg) {
        mNightMessage = msg;
        mNightMessage.showTime = System.currentTimeMillis();
        doNight(msg.day, msg.count);
        if (mPullAndPushHelper!=null) {
            mPullAndPushHelper.leaveRoom();
        }
    }

    /**
     * Switches to night. It ends a running stop-speaking state, plays night music for spectators,
     * the dead and non-wolves, starts snow and tips, and stops media and voice. Turn and sign-up
     * reset, buttons hide and expose is disabled. The background light pulses from 1 to 0.3 and
     * back every 4 seconds.
     */
    private void doNight(int day, int count) {
        cancelBackgroundLightAnim();
        setRoomBackground(R.drawable.room_background_night);
        if (btnDone != null && btnDone.getTag() != null && TextUtils.equals(btnDone.getTag().toString(), "stop_speaking")) {
            btnDone.hideAndUnbindEventType();
        }

        if (mPlayerMe == null || mPlayerMe.isDead() || !GameRoleAreaUtils.isWolfFamily(mPlayerMe.role)) {
            WerewolfMusicManager.getInstance().playDefaultBgMusic(R.raw.bg_night);
        }
        // isWatchUser guards the mPlayerMe read in the second test.
        if (isWatchUser() || !GameRoleAreaUtils.isWolfFamily(mPlayerMe.role)) {
            WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_night_begin);
        }
        if (getActivity() != null) {
            mSnowHelper = new SnowHelper(getActivity(), mSnowLayout);
            mSnowHelper.setNight(true);
            mSnowHelper.startParticleSystem();
        }
        mMarqueeTextSwitcher.setVisibility(View.VISIBLE);
        mMarqueeTextSwitcher.startNow();

        mStopPushState = "stop when night";
        stopPullAndPush();
        hideTvSpeaking();

        if (day == 1) {
            tvTips.setText(ThemeResources.getRealResStr(R.string.game_tips_first_night));
        } else {
            tvTips.setText(ThemeResources.getRealResStr(R.string.game_tips_night, day));
        }
        showStatus(R.drawable.ic_status_night);
        startCountDown(count);

        mPlayersLeftAdapter.setHideOffline(true);
        mPlayersRightAdapter.setHideOffline(true);

        clearPlayerSpeaking();
        clearPlayerRunForSheriff();
        notifyDataSetChanged();
        closeInfoConfirmDialog();
        leaveVoiceChat();
        removeDelayed(mShowStopSpeakingBtnRunnable);
        btnSheriff.hideAndUnbindEventType();
        hideBtnOrder();

        if (!isWatchUser() && !isMeDead()) btnDone.hideAndUnbindEventType();
        onSpeakingStatusChanged();

        if (mControlViewHelper != null) {
            mControlViewHelper.enableType(MoreControlViewHelper.SettingType.TYPE_EXPOSE, false);
        }

        ImageLoader.loadSimpleImage(ivBackgroundLight, ThemeResources.getRealResId(R.drawable.room_background_night_light), ScalingUtils.ScaleType.CENTER_CROP);
        ivBackgroundLight.setVisibility(View.VISIBLE);
        ivBackgroundLight.setRotation(0);
        ObjectAnimator showAnim = ObjectAnimator.ofFloat(ivBackgroundLight, "alpha", 1f, 0.3f, 1f);
        // The pulse repeats forever; only cancelBackgroundLightAnim stops it.
        showAnim.setRepeatCount(ValueAnimator.INFINITE);

        mNightLightAnim = new AnimatorSet();
        mNightLightAnim.playTogether(showAnim);
        mNightLightAnim.setDuration(4000);
        mNightLightAnim.setInterpolator(new LinearInterpolator());
        mNightLightAnim.start();
    }

    /**
     * Shows the day at once and the night's deaths 3 seconds later.
     */
    private void doDay(final DayMessage msg) {
        doSimpleDay(msg);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                doDead(msg);
            }
        }, 3000);
    }

    private void doSimpleDay(DayMessage msg) {
        mDayMessage = msg;
        showStatus(R.drawable.ic_status_day);
        doDay(msg.day, 0);
        WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_day);
    }

    private void doDead(DayMessage msg) {
        updateDeadPlayers(msg);
    }

    /**
     * Recovers the day number from the tip text through ThemeResources; an empty tip means day 1.
     */
    public int getCurrentDay() {
        String tip = tvTips.getText().toString();
        if (!TextUtils.isEmpty(tip)) {
            return ThemeResources.getRealDay(tip);
        }
        return 1;
    }

    /**
     * Switches to day. It stops night music, light and snow, stops media and voice, hides the
     * marquee, shows offline marks, and resets turn and sign-up. Day tips and countdown are set,
     * the status hides after 3 seconds, or at once after game over, and expose is enabled for
     * living wolves outside the happy areas.
     */
    private void doDay(int day, int count) {
        WerewolfMusicManager.getInstance().stopDefaultBgMusic();
        cancelBackgroundLightAnim();
        setRoomBackground(R.drawable.room_background_day);
        if (mSnowHelper != null) {
            mSnowHelper.setNight(false);
            mSnowHelper.cancelParticleSystem();
        }

        mStopPushState = "stop when day";
        stopPullAndPush();
        leaveVoiceChat();

        mMarqueeTextSwitcher.setVisibility(View.GONE);
        mMarqueeTextSwitcher.stop();

        mPlayersLeftAdapter.setHideOffline(false);
        mPlayersRightAdapter.setHideOffline(false);

        clearPlayerSpeaking();
        clearPlayerRunForSheriff();

        closeInfoConfirmDialog();
        removeDelayed(mShowStopSpeakingBtnRunnable);

        if (!isWatchUser() && !isMeDead()) btnDone.hideAndUnbindEventType();
        onSpeakingStatusChanged();

        tvTips.setText(ThemeResources.getRealResStr(R.string.game_tips_day, day));
        startCountDown(count);

        hideTvSpeaking();
        if (isGameOver()) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideStatus();
                }
            });
        } else {
            hideStatus(3000);
        }

        if (mControlViewHelper != null) {
            mControlViewHelper.enableType(MoreControlViewHelper.SettingType.TYPE_EXPOSE, !isMeDead() && isMeWolf() && !isHappryArea());
        }
    }

    /**
     * Extra time shows only during my turn. Players see the gift button only while alive and
     * someone speaks; spectators always see it.
     */
    private void onSpeakingStatusChanged() {
        if (isMe(mSpeakingNumber)) {
            mMoreTimeContainer.setVisibility(View.VISIBLE);
        } else {
            mMoreTimeContainer.setVisibility(View.INVISIBLE);
        }
        if (!isWatchUser() && (isMeDead() || mSpeakingNumber <= 0)) {
            btnGift.setVisibility(View.INVISIBLE);
            mGiftBox.setVisibility(View.GONE);
        } else {
            btnGift.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels any pending hide, shows the themed status picture, and hides the status text and the
     * ad.
     */
    private void showStatus(int drawable) {
        removeDelayed(mHideStatusRunnable);
        ivStatus.setVisibility(View.VISIBLE);
        ImageLoader.loadSimpleImage(ivStatus, ThemeResources.getRealResId(drawable), ScalingUtils.ScaleType.CENTER_INSIDE);
        tvStatus.setVisibility(View.GONE);
        ivAd.setVisibility(View.GONE);
    }

    private void hideStatus() {
        hideStatus(0);
    }

    /**
     * Replaces any pending hide with one after the given delay; hideStatus() passes 0.
     */
    private void hideStatus(int delayed) {
        removeDelayed(mHideStatusRunnable);
        postDelayed(mHideStatusRunnable, delayed);
    }

    /**
     * Starts a turn: cancels the pending vote reset and records the speaker and the next speaker.
     * The announcement and banner are skipped when the speaker equals mLastNetworkNumber. A dead
     * wolf-family speaker with a revealed role gets the self-exposure text. Media then goes
     * through voice only or through streams, depending on mode, and an offline speaker who is not
     * me triggers the swing animation.
     */
    private void doSpeaking(SpeakingMessage msg) {
        removeDelayed(mClearVoteRunnable);
        hideStatus();
        if (mSnowHelper != null && mSnowHelper.isSnowing()) {
            mSnowHelper.cancelParticleSystem();
        }
        startCountDown(msg.count);
        final int number = msg.number;
        int next = msg.next;
        mPlayersLeftAdapter.setSpeaking(number);
        mPlayersRightAdapter.setSpeaking(number);
        mSpeakingNumber = number;
        mNextSpeakingNumber = next;

        boolean canShowTvSpeaking = mLastNetworkNumber != number;
        if (canShowTvSpeaking) {
            WerewolfMusicManager.getInstance().stopForegroundMusic();
            WerewolfMusicManager.getInstance().playNumberMusic(number);
            WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_player_speak);

            showTvSpeaking();
            tvSpeaking.setText(msg.getContent());
            if (mPlayersMap.containsKey(msg.number)) {
                Player player = mPlayersMap.get(msg.number);
                if (player != null && player.isDead() && GameRoleAreaUtils.isWolfFamily(player.role) && player.noNeedHideRole) {
                    tvSpeaking.setText(ThemeResources.getRealResStr(R.string.game_self_suicide_speaking, msg.number));
                }
            }
        }
        tvSpeakingTips.setVisibility(View.GONE);

        if (!isWatchUser() && !isMeDead()) btnDone.hideAndUnbindEventType();
        // A sign-up already switched to cancel stays visible during speeches; any other
        // sheriff-button state is removed.
        if (btnSheriff.isTag("cancel_run_for_sheriff")) {
            btnSheriff.setVisibility(View.VISIBLE);
        } else {
            btnSheriff.hideAndUnbindEventType();
        }
        onSpeakingStatusChanged();
        hideBtnOrder();

        if (mVoiceDiasterToleranceEnable) {
            doSpeakingVoice(number, next);
        } else {
            doSpeakingStream(number, next);
        }
        showMoreTimeBtn();

        cancelBackgroundLightAnim();
        if (!isMe(number) && mPlayersMap != null && isOffline(number)) {
            showOfflineAnim();
        }
    }

    private void hideBtnOrder() {
        if (btnOrderLeft != null) {
            btnOrderLeft.setVisibility(View.GONE);
        }
        if (btnOrderRight != null) {
            btnOrderRight.setVisibility(View.GONE);
        }
    }

    /**
     * Also shows the ad again, which showOfflineAnim and showStatus hide.
     */
    private void cancelBackgroundLightAnim() {
        if (mNightLightAnim != null) {
            mNightLightAnim.cancel();
            mNightLightAnim = null;
        }
        ivBackgroundLight.setVisibility(View.GONE);
        ivAd.setVisibility(View.VISIBLE);
    }

    /**
     * Swings the offline image around the bottom centre of the screen, starting at 90 degrees and
     * settling near 0 with shrinking swings over 2 seconds.
     */
    private void showOfflineAnim() {
        ImageLoader.loadSimpleImage(ivBackgroundLight, ThemeResources.getRealResId(R.drawable.room_background_day_offline), ScalingUtils.ScaleType.CENTER_CROP);
        ivBackgroundLight.setVisibility(View.VISIBLE);
        ivBackgroundLight.setPivotX(ScreenUtils.getScreenWidth() / 2);
        ivBackgroundLight.setPivotY(ScreenUtils.getScreenHeight() + ScreenUtils.getNavigationBarHeight());
        ivBackgroundLight.setAlpha(1);
        ObjectAnimator showAnim = ObjectAnimator.ofFloat(ivBackgroundLight, View.ROTATION,
                90, 56, 22, -12, -6, -0.5f, 5, 1, -3, -0.5f, 2);

        mNightLightAnim = new AnimatorSet();
        mNightLightAnim.setDuration(2000);
        mNightLightAnim.playTogether(showAnim);
        mNightLightAnim.setInterpolator(new LinearInterpolator());
        mNightLightAnim.start();
        ivAd.setVisibility(View.GONE);
    }

    /**
     * Runs later through postDelayed; unknown or empty ids are ignored.
     */
    private void showPlayerVoiceSpeaking(final String userId, final boolean isStart) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPlayerSeatMap != null && mPlayerSeatMap.containsKey(userId)) {
                    if (!TextUtils.isEmpty(userId)) {
                        int seatId = mPlayerSeatMap.get(userId);
                        if (seatId > 0 && mPlayersMap.containsKey(seatId)) {
                            mPlayersMap.get(seatId).voiceSpeaking = isStart;
                        }
                        notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void doSpeakingStream(final int number, final int next) {
        boolean isMe = isMe(number);

        if (mPlayerMe != null && mPlayerMe.isRunForSheriff()){
            btnSheriff.setVisibility(View.VISIBLE);
        }
        if (mPullAndPushHelper != null) {
            mPullAndPushHelper.joinRoom(mRoomId, AccountManager.getInstance().getUserId());
        }

        stopPull();
        if (isMe) {
            if (mRoleConfirmDialog != null) mRoleConfirmDialog.dismiss();
            mShowStopSpeakingBtnRunnable = new Runnable() {
                @Override
                public void run() {
                    hideTvSpeaking();
                    btnDone.showAndBindEventType("stop_speaking", R.drawable.btn_room_stop_speaking);
                }
            };
            postDelayed(mShowStopSpeakingBtnRunnable, 3 * 1000);
            postDelayed(mVoiceLevelRunnable, VOICE_REFRESH_INTERNAL);
            onVoiceStart();

            // The preview fills the screen including the navigation bar, with translations reset
            // so an earlier lift by the effect selector is undone; the mask is hidden.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPreviewView.getLayoutParams();
            params.width = ScreenUtils.getScreenWidth();
            params.height = ScreenUtils.getScreenHeight() + ScreenUtils.getNavigationBarHeight();
            params.bottomMargin = 0;
            params.gravity = Gravity.CENTER;
            mPreviewView.setTranslationX(0);
            mPreviewView.setTranslationY(0);
            mPreviewViewMask.setTranslationX(0);
            mPreviewViewMask.setTranslationY(0);
            mPreviewView.setLayoutParams(params);
            mPreviewViewMask.setVisibility(View.GONE);

            FrameLayout.LayoutParams signParams = (FrameLayout.LayoutParams) btnSheriff.getLayoutParams();
            signParams.bottomMargin = ScreenUtils.dp2Px(100);
            btnSheriff.setLayoutParams(signParams);

            if (mPullAndPushHelper != null) {
                mPullAndPushHelper.pushStream();
            } else {
                mMute = false;
                if (mPublisher == null) {
                    mStartPushState = "start speak";
                    startPush(mSpeakingNumber);
                } else {
                    mPublisher.mute(mMute);
                }
            }
            // The speaking animation starts only when the preview is already opaque, as it is
            // after startPush has shown it.
            if (mPreviewView.getAlpha() == 1) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mSpeakingAnimHelper != null) {
                            mSpeakingAnimHelper.startSpeaking(mPreviewView, getPlayerView(mSpeakingNumber), mMirrorAvatar, mPlayersMap.get(mSpeakingNumber));
                        }
                    }
                });
            }

        } else {
            removeDelayed(mShowStopSpeakingBtnRunnable);
            onVoiceDone();

            // when the local player speaks next, show a small muted preview and prepare the push
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideTvSpeaking();
                    if (!isMe(mSpeakingNumber) && isMe(mNextSpeakingNumber)) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPreviewView.getLayoutParams();
                        params.width = ScreenUtils.dp2Px(72);
                        params.height = ScreenUtils.dp2Px(128);
                        params.bottomMargin = ScreenUtils.dp2Px(26);
                        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        mPreviewView.setLayoutParams(params);

                        FrameLayout.LayoutParams newParams = (FrameLayout.LayoutParams) mPreviewViewMask.getLayoutParams();
                        newParams.width = ScreenUtils.dp2Px(96);
                        newParams.height = ScreenUtils.dp2Px(152);
                        newParams.bottomMargin = ScreenUtils.dp2Px(14);
                        newParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        mPreviewViewMask.setLayoutParams(newParams);

                        mPreviewViewMask.setVisibility(View.VISIBLE);

                        // The lift depends on what is open: 260 dp with both the face panel and
                        // the control panel, 180 dp with the face panel only, 80 dp with the
                        // control panel only, and 0 with neither.
                        if (mFaceContainerLayout.getVisibility() == View.VISIBLE && mControlViewHelper != null && mControlViewHelper.isMoreControlViewShown()) {
                            mPreviewView.setTranslationY(-AppHelper.dp2Int(260));
                            mPreviewViewMask.setTranslationY(-AppHelper.dp2Int(260));
                        } else if (mFaceContainerLayout.getVisibility() == View.VISIBLE) {
                            mPreviewView.setTranslationY(-AppHelper.dp2Int(180));
                            mPreviewViewMask.setTranslationY(-AppHelper.dp2Int(180));
                        } else if (mControlViewHelper != null && mControlViewHelper.isMoreControlViewShown()) {
                            mPreviewView.setTranslationY(-AppHelper.dp2Int(80));
                            mPreviewViewMask.setTranslationY(-AppHelper.dp2Int(80));
                        } else {
                            mPreviewView.setTranslationY(0);
                            mPreviewViewMask.setTranslationY(0);
                        }
                        tvSpeakingTips.setVisibility(View.GONE);

                        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) btnSheriff.getLayoutParams();
                        params2.bottomMargin = ScreenUtils.dp2Px(170);
                        btnSheriff.setLayoutParams(params2);

                        // Prepares muted, so nothing is heard until my turn; it restores the saved
                        // effect after 5 seconds and vibrates.
                        mMute = true;
                        restoreEffectStateDeley();
                        mStartPushState = "prespeak";
                        if (mPullAndPushHelper != null) {
                            mPullAndPushHelper.pushPrepare(String.valueOf(mPlayerMe.getUserId()));
                        } else {
                            startPush(mNextSpeakingNumber);
                        }
                        vibrate();
                    } else if (mPreviewViewMask != null) {
                        mPreviewViewMask.setVisibility(View.GONE);
                    }
                }
            }, 3 * 1000);
            // Runs at once, before the delayed preparation above. The pull starts only when the
            // speaker is online, and updateSeat restarts it when they come back.
            stopPush();
            if (!isOffline(number)) {
                mStopPushState = "stop for pull";
                startPull();
            }
        }
    }

    /**
     * Voice-only turn: the conference is joined with the microphone open only for the speaker. The
     * speaker gets the stop button after 3 seconds, plus the waveform. Others stop the meter and,
     * if they speak next, vibrate after 3 seconds.
     */
    private void doSpeakingVoice(final int number, final int next) {
        boolean isMe = isMe(number);
        joinVoiceChat(!isMe);
        if (isMe) {
            mShowStopSpeakingBtnRunnable = new Runnable() {
                @Override
                public void run() {
                    hideTvSpeaking();
                    btnDone.showAndBindEventType("stop_speaking", R.drawable.btn_room_stop_speaking);
                }
            };

            postDelayed(mShowStopSpeakingBtnRunnable, 3 * 1000);
            postDelayed(mVoiceLevelRunnable, VOICE_REFRESH_INTERNAL);
            onVoiceStart();
        } else {
            removeDelayed(mShowStopSpeakingBtnRunnable);
            onVoiceDone();

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideTvSpeaking();
                    if (!isMe(mSpeakingNumber)) {
                        if (isMe(mNextSpeakingNumber)) {
                            vibrate();
                        }
                    }
                }
            }, 3 * 1000);
        }
    }

    /**
     * Shows the voice layout and starts its waveform.
     */
    private void onVoiceStart() {
        mVoiceLayout.setVisibility(View.VISIBLE);
        mVoiceEffect.start();
    }

    /**
     * Spectators count as not dead.
     */
    private boolean isMeDead() {
        return mPlayerMe != null && mPlayerMe.isDead();
    }

    /**
     * Unknown seats count as online.
     */
    private boolean isOffline(int number) {
        return mPlayersMap != null && mPlayersMap.get(number) != null && mPlayersMap.get(number).isOffline();
    }

    public boolean isMe(int number) {
        return mPlayerMe != null && number == mPlayerMe.number;
    }

    /**
     * A robber counts as a wolf when the chosen role is in the wolf family.
     */
    public boolean isMeWolf() {
        return mPlayerMe != null && (GameRoleAreaUtils.isWolfFamily(mPlayerMe.role)
                || GameRoleAreaUtils.isWolfFamily(mPlayerMe.roleChoosed));
    }

    /**
     * True for the happy group, 6 and 9 areas, where the expose option is not enabled.
     */
    public boolean isHappryArea(){
        return GameRoleAreaUtils.isHappyGroupArea(mArea)||GameRoleAreaUtils.isHappy6Area(mArea)||GameRoleAreaUtils.isHappy9Area(mArea);
    }

    /**
     * True only while the activity exists, is not finishing, and reports itself resumed.
     */
    public boolean isOnResume() {
        BaseActivity activity = (BaseActivity) getActivity();
        return activity != null && !activity.isFinishing() && activity.isOnResume;
    }

    /**
     * 推流
     */

    private void startPush(int number) {
        // A first attempt, which resets the push statistics.
        startPush(number, false);
    }

    /**
     * The helper path pushes at once. The camera path needs a URL and the foreground: the preview
     * shows, the camera is set up (a failure only toasts), and a publisher is created. Its connect
     * callback applies mMute, starts, hooks into the renderer, reports start_push once, and checks
     * permissions 2 seconds later. Errors stop without stats and retry a second later. If pushing
     * is impossible during my unmuted turn, a reminder may toast and the 10-second end-turn
     * fallback is posted.
     */
    private void startPush(final int number, final boolean repushflag) {
        Logger.d("room", "startPush player " + number + " - " + mPublishUrl);

        stopBgMusic();

        if (mPullAndPushHelper != null) {
            mPullAndPushHelper.pushStream();
        } else if (!TextUtils.isEmpty(mPublishUrl) && isOnResume()) {
            mPreviewView.setVisibility(View.VISIBLE);
            mPreviewView.setAlpha(1f);
            if (mCamera != null) {
                try {
                    mCamera.setUpCamera();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    ToastUtils.show("也许你的摄像头打不开哦~");
                }
            }

            mPublisher = MediaPublisher.create(1);

            mPublisher.setOnConnectListener(new MediaPublisher.OnConnectedListener() {
                @Override
                public void onConnected(MediaPublisher mediaPublisher) {
                    Logger.d("room", "push connected");
                    try {
                        mPublisher.mute(mMute);
                        mPublisher.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (mCamera != null && mCamera.isCameraEnable()) {
                        mRenderer.setSink(mPublisher);
                    }
                    mVideoPushing = true;
                    mHasSuccess = true;

                    if (!mHasReport) {
                        long pushTime = SystemClock.elapsedRealtime() - mStartPushTime;
                        Logger.e("abc", "I:start_push S:1 T:" + pushTime);
                        streamStat("start_push", true, pushTime);
                        mHasReport = true;
                    }

                    //检测视频权限是否可用
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(null!=mPublisher) {
                                boolean isRecordable = mPublisher.isRecordEnable(); //音频权限是否可用
                                boolean isCameraEable = mCamera != null && mCamera.isCameraEnable();//摄像头权限是否可以
                                StatAgent.onEvent(getContext(),"permission",AccountManager.getInstance().getUserId
                                                        ()+"","open camera or audio info",isCameraEable + "",isRecordable + "");
                            }
                        }
                    },2000);
                }
            });
            mPublisher.setOnInfoListener(new MediaPublisher.OnInfoListener() {
                @Override
                public void onInfo(MediaPublisher mediaPublisher, int status, int reason) {
                    Logger.d("room", "push info " + status + "," + reason);

                    // Status 2 counts as a bad-network report; type 48 goes to the server unless
                    // this push was the next-speaker preparation.
                    if (status == 2) {
                        StatAgent.onEvent(getContext(), "push_stream", AccountManager.getInstance().getUserId
                                () +"",
                                "bad network", status+"",mReportCount+"-"+getDay());
                        mReportCount++;
                        mBadNetworkCount++;
                        if(number!=mNextSpeakingNumber){
                            sendMessage(BaseMessage.create(48));
                        }
                    }
                }
            });

            mPublisher.setOnErrorListener(new MediaPublisher.OnErrorListener() {
                @Override
                public void onError(MediaPublisher mediaPublisher, int status, int reason) {
                    Logger.e("room", "push error " + status + ", " + reason);

                    StatAgent.onEvent(getContext(),"push_stream",AccountManager.getInstance().getUserId() + "","error", status + "" , reason + "-" + mReportCount + "-" + getDay());
                    mReportCount++;

                    mRepushCount++;
                    // The error-path stop keeps the preview and camera ready for the retry posted
                    // next.
                    stopPush(true);
                    // 推流失败，重新推流
                    postDelayed(mRepushRunnable, 1000);

                    mVideoPushing = false;
                    if (!mHasReport) {
                        long pushTime = SystemClock.elapsedRealtime() - mStartPushTime;
                        Logger.e("abc", "I:start_push S:0 T:" + pushTime);
                        streamStat("start_push", false, pushTime);
                        mHasReport = true;
                    }

                    // A failure during a retry also tells the server, with type 124.
                    if (repushflag) {
                        sendMessage(BaseMessage.create(124));
                    }
                }
            });
            if (mCamera != null && mCamera.isCameraEnable()) {
                mPublisher.setDimension(240,428);
            }
            // A retry keeps the counters and start time of the first attempt, so the final report
            // covers the whole turn.
            if (!repushflag) {
                mStartPushTime = SystemClock.elapsedRealtime();
                mRepushCount = 0;
                mBadNetworkCount = 0;
                mHasReport = false;
                mHasSuccess = false;
            }

            // Strips the previous dns suffix first, so repeated calls keep a single suffix: "u
            // dns=A" becomes "u", and then gets " dns=" plus the freshly looked-up address when
            // the lookup returns one.
            if (!TextUtils.isEmpty(mPublishUrl) && mPublishUrl.contains(" dns=")) {
                mPublishUrl = mPublishUrl.substring(0, mPublishUrl.indexOf(" dns="));
            }
            String domain = HttpRequestClient.getDomain(mPublishUrl);
            String dns = HttpDnsManager.instance().getHttpDnsIp(domain);
            if (!TextUtils.isEmpty(dns)) {
                mPublishUrl += " dns=" + dns;
            }

            mPublisher.setURL(mPublishUrl);
            try {
                mPublisher.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
            StatAgent.onEvent(getContext(), "push_stream", AccountManager.getInstance().getUserId() +"",
                    "start", mStartPushState, mPublishUrl);
        } else {

            StatAgent.onEvent(getContext(), "push_stream", AccountManager.getInstance().getUserId() +"",
                    "cannot push", "url:" + mPublishUrl, null);
            // Applies only during my actual turn, when mMute is false; a failed next-speaker
            // preparation stays silent.
            if (!TextUtils.isEmpty(mPublishUrl)) {
                BaseActivity activity = (BaseActivity) getActivity();
                if (!mMute && activity != null && !activity.isFinishing()) {
                    if (!activity.isOnResume){
                        ToastUtils.show(AppHelper.formatAppName("%s：轮到你发言啦！赶紧回来吧！小心挂机惩罚哦~"));
                    }
                    postDelayed(mWaitPushBackgroundRunnable, 10000);
                }
            }
            Logger.d("room", "startPush failed is not on resume");
        }
    }

    private void stopPush() {
        stopPush(false);
    }

    /**
     * fromManual true is the error path: no bitrate or stop report is sent, and the preview and
     * camera stay up for the retry. Otherwise the stats are sent, the preview and mask hide, and
     * the camera is released.
     */
    private void stopPush(boolean fromManual) {
        removeDelayed(mRepushRunnable);
        hideLoadingBar();

        if (mPullAndPushHelper != null) {
            mPullAndPushHelper.stopPush();
        } else {
            if (mPublisher != null) {
                StatisticsInfo info = new StatisticsInfo();
                if (!fromManual) mPublisher.getBitrateInfo(info);
                mRenderer.setSink(null);
                mPublisher.stop();
                mPublisher = null;

                Logger.d("room", "audio send data size:" + info.mAudioSendDataSize
                        + " video send data size:" + info.mVideoSendDataSize);

                if (!fromManual) {
                    StatAgent.onEvent(getContext(), "push_stream", AccountManager.getInstance().getUserId() +"",
                            "stop", mStopPushState + " repush:" + mRepushCount
                                    + " audio send:" + info.mAudioSendDataSize
                                    + " video send:" + info.mVideoSendDataSize, (SystemClock.elapsedRealtime() - mStartPushTime) + "");
                    Logger.e("abc", "I:stop_push S:" + mHasSuccess + "E:" + mRepushCount + "B:" + mBadNetworkCount);
                    streamStat("stop_push", mHasSuccess, mRepushCount, mBadNetworkCount);
                }
            }

            if (!fromManual && mPreviewView != null) {
                mPreviewView.setVisibility(View.GONE);
                mPreviewViewMask.setVisibility(View.GONE);
                if (mCamera != null) {
                    mCamera.releaseCamera();
                }
                mVideoPushing = false;
            }
        }
    }

    /**
     * 拉流
     */

    private void startPull() {
        // The helper path pulls by the speaker's user id. The camera path needs a speaker other
        // than me, a URL at index speaker - 1 and a living activity. Save-traffic mode appends
        // only-audio=1, and a dns suffix is added. The player is created once and reused; each
        // pull resets the counters and stores the URL in mStartPullFlag.
        if (mPullAndPushHelper != null) {
            Player player = mPlayersMap.get(mSpeakingNumber);
            if (player != null) {
                mPullAndPushHelper.pullStream(String.valueOf(player.getUserId()));
            }
        } else {
            FragmentActivity activity = getActivity();
            if (mReceiveUrls != null && mDisplayView != null && mReceiveUrls.size() > mSpeakingNumber - 1 && mSpeakingNumber > 0 && activity != null && !activity.isFinishing() && !isMe(mSpeakingNumber)) {
                String url = mReceiveUrls.get(mSpeakingNumber - 1);

                if (!TextUtils.isEmpty(url)) {
                    if (AccountManager.getInstance().isSaveTrafficModeEnabled()) {
                        // "a" becomes "a?only-audio=1", and "a?x=1" becomes "a?x=1&only-audio=1".
                        url += url.contains("?") ? "&only-audio=1" : "?only-audio=1";
                    }

                    String domain = HttpRequestClient.getDomain(url);
                    String dns = HttpDnsManager.instance().getHttpDnsIp(domain);
                    if (!TextUtils.isEmpty(dns)) {
                        url += " dns=" + dns;
                    }
                    Logger.d("room", "startPull player " + mSpeakingNumber + " - " + url);

                    mDisplayView.setVisibility(View.VISIBLE);
                    mDisplayView.setAlpha(0f);
                    showLoadingBar();

                    if (mVideoPlayer == null) {
                        mVideoPlayer = VideoPlayer.create(true);
                        mVideoPlayer.setOnPreparedListener(new VideoPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(VideoPlayer videoPlayer) {
                                Logger.d("room", "pull prepared " + mVideoPlayer.getVideoWidth() + "，" + mVideoPlayer.getVideoHeight());
                                mVideoPlayer.start();
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The display turns opaque only when the stream reports a
                                        // video size, so audio-only pulls stay invisible.
                                        if (mVideoPlayer.getVideoWidth() != 0 && mVideoPlayer.getVideoHeight() != 0) {
                                            mDisplayView.setAlpha(1f);
                                            postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mSpeakingAnimHelper != null) {
                                                        mSpeakingAnimHelper.startSpeaking(mDisplayView, getPlayerView
                                                                (mSpeakingNumber), mMirrorAvatar, mPlayersMap.get(mSpeakingNumber));
                                                    }
                                                }
                                            });
                                        } else {
                                            mDisplayView.setAlpha(0f);
                                        }
                                    }
                                });
                                hideLoadingBar();
                                mPullHasSuccess = true;
                                if (!mPullHasReport) {
                                    long pullTime = SystemClock.elapsedRealtime() - mStartPullTime;
                                    Logger.e("abc", "I:start_pull S:1 T:" + pullTime);
                                    streamStat("start_pull", true, pullTime);
                                    mPullHasReport = true;
                                }
                            }
                        });
                        mVideoPlayer.setOnErrorListener(new VideoPlayer.OnErrorListener() {
                            @Override
                            public void onError(VideoPlayer videoPlayer, int status, int reason) {
                                Logger.e("room", "pull error " + status + ", " + reason);

                                showLoadingBar();
                                mDisplayView.setAlpha(0f);
                                // 拉流失败，重新拉流
                                postDelayed(mRepullRunnable, 1000);
                                mVideoPlaying = false;

                                StatAgent.onEvent(getContext(),"pull_stream",AccountManager.getInstance().getUserId() + "", "error", status + "" , reason + "-" + mReportCount + "-" + getDay());
                                mReportCount++;

                                mRepullCount++;
                            }
                        });
                        mVideoPlayer.setOnInfoListener(new VideoPlayer.OnInfoListener() {
                            @Override
                            public void onInfo(VideoPlayer videoPlayer, int status, int reason) {
                                Logger.d("room", "pull info " + status + ", " + reason);

                                // Status 2 begins buffering and shows the bar; status 3 ends it.
                                switch (status) {
                                    case 2:
                                        mBufferingCount++;
                                        showLoadingBar();
                                        break;
                                    case 3:
                                        hideLoadingBar();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    }

                    mRepullCount = 0;
                    mBufferingCount = 0;
                    mPullHasReport = false;
                    mPullHasSuccess = false;
                    mStartPullFlag = url;
                    mStartPullTime = SystemClock.elapsedRealtime();
                    // Without a surface, playback is prepared without one. When the surface
                    // appears, the listener sees mVideoPlaying false and starts the pull over.
                    mVideoPlaying = mSurface != null;


                    mVideoPlayer.setSurface(mSurface, mWidth, mHeight);
                    mVideoPlayer.setDataSource(url);
                    mVideoPlayer.prepareAsync();
                }
            }
        }
    }

    /**
     * Ends all media for the turn and clears both speaker seats first, so later
     * isMe(mSpeakingNumber) checks fail. The voice mic is muted, and gift and extra-time
     * visibility refresh.
     */
    private void stopPullAndPush() {
        mSpeakingNumber = 0;
        mNextSpeakingNumber = 0;
        hideTvSpeaking();
        tvSpeakingTips.setVisibility(View.GONE);
        stopPush();
        stopPull();
        api.setMicrophoneMute(true);
        onSpeakingStatusChanged();
    }

    /**
     * Cancels pull retries. In the camera path it also hides the display, stops the player, and
     * sends one stop_pull report per started pull.
     */
    private void stopPull() {
        hideLoadingBar();
        removeDelayed(mRepullRunnable);

        if (mPullAndPushHelper != null) {
            mPullAndPushHelper.stopPull();
        } else {
            if (mDisplayView != null) {
                mDisplayView.setVisibility(View.GONE);
            }
            if (mVideoPlayer != null) {
                mVideoPlayer.stop();
            }
            mVideoPlaying = false;
            if (!TextUtils.isEmpty(mStartPullFlag)) {
                Logger.e("abc", "I:stop_pull S:" + mPullHasSuccess + "E:" + mRepullCount + "B:" + mBufferingCount);
                streamStat("stop_pull", mPullHasSuccess, mRepullCount, mBufferingCount);
                mStartPullFlag = null;
            }
        }
    }

    /**
     * Sends through the socket singleton; every send in this class goes through here.
     */
    private void sendMessage(BaseMessage message) {
        WerewolfSocketClient.getInstance().sendMessage(message);
    }

    /**
     * When the ping check reports a poor network, the bar is hidden instead. Otherwise it is shown
     * with show(200), unless the network warning is already showing.
     */
    protected void showLoadingBar() {
        if (WerewolfSocketClient.getInstance().isNetworkNotWellByPing()) {

            if (mLoadingBar.getVisibility() == View.VISIBLE) {
                mLoadingBar.hide();
            }
        } else {

            if (mLoadingBar.getVisibility() != View.VISIBLE) {
                if (mNetworkStatusView.getVisibility() != View.VISIBLE) {
                    mLoadingBar.show(200);
                }
            }
        }
    }

    /**
     * Hides the bar, and also the network warning when nobody is speaking or the ping check
     * reports no poor network.
     */
    protected void hideLoadingBar() {
        if (mLoadingBar.getVisibility() == View.VISIBLE) {
            mLoadingBar.hide();
        }

        if (mNetworkStatusView.getVisibility() == View.VISIBLE) {
            if (mSpeakingNumber == 0 || !WerewolfSocketClient.getInstance().isNetworkNotWellByPing()) {
                hideNetworkNotWell();
            }
        }
    }

    private void streamStat(String state, boolean result, int events, int badTimesBytes) {
        Map<String, String> params = new HashMap<>();
        params.put("I", state);
        params.put("S", result ? "1" : "0");
        params.put("E", Integer.toString(events));
        params.put("B", Integer.toString(badTimesBytes));

        String address = null;
        if ("stop_pull".equalsIgnoreCase(state) && !TextUtils.isEmpty(mStartPullFlag)
                && mStartPullFlag.contains(" dns=")) {
            address = mStartPullFlag.substring(mStartPullFlag.indexOf(" dns=") + 5);
        } else if ("stop_push".equalsIgnoreCase(state) && !TextUtils.isEmpty(mPublishUrl)
                && mPublishUrl.contains(" dns=")) {
            address = mPublishUrl.substring(mPublishUrl.indexOf(" dns=") + 5);
        }

        if (!TextUtils.isEmpty(address)) {
            params.put("A", address);
        }

        streamStat(params);
    }

    /**
     * Start reports carry the duration under T instead of the counts.
     */
    private void streamStat(String state, boolean result, long duration) {
        Map<String, String> params = new HashMap<>();
        params.put("I", state);
        params.put("S", result ? "1" : "0");
        params.put("T", Long.toString(duration));
        streamStat(params);
    }

    /**
     * Falls back to the tip text before any day message exists.
     */
    public int getDay() {
        if (mDayMessage != null) {
            return mDayMessage.day;
        }
        return getCurrentDay();
    }

    public int getNight() {
        if (mNightMessage != null) {
            return mNightMessage.day;
        }
        return getCurrentDay();
    }

    @Override
    protected boolean needShowFlowWindow() {
        return mNeedShowFlowWindow && !isGameOver() && !isWatchUser() && !mPlayerMe.isDead();
    }

    /**
     * 更新座位信息
     */
    private void updateSeat(Message message) {
        // Applies seat messages only for seats 1 to mPlayerCount, creating a Player the first
        // time. Type 1 sets user and isYou, 5 sets the role, 2 and 45 mark offline unless the game
        // is over and clear the voice mark, and 46 marks online and restarts the pull if that seat
        // is speaking. The player then goes into the map and its column slot: left number - 1,
        // right mPlayerCount - number.
        int number = message.number;
        if (number > 0 && number <= mPlayerCount) {
            Player player = mPlayersMap.get(number);
            if (player == null) {
                player = new Player();
            }
            player.number = number;
            if (message.type == 1) {
                EnterMessage enterMessage = (EnterMessage) message;
                player.isYou = enterMessage.isYou;
                player.offline = false;

                player.user = enterMessage.user;
            } else if (message.type == 5) {
                player.role = ((AssignRoleMessage) message).role;
                player.offline = false;
            } else if (message.type == 2 || message.type == 45) {
                player.offline = !isGameOver();
                player.voiceSpeaking = false;
            } else if (message.type == 46) {
                player.offline = false;
                if (mSpeakingNumber == message.number && !isMe(mSpeakingNumber)) {
                    stopPush();
                    startPull();
                }
            }
            updatePlayerMap(player);
            if (isLeftPlayer(number)) {
                mPlayersLeft.set(number - 1, player);
                mPlayersLeftAdapter.notifyDataSetChanged();
            } else {
                mPlayersRight.set(mPlayerCount - number, player);
                mPlayersRightAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Floor of half; with 9 seats the right column holds 4.
     */
    public int getRightPlayerCount() {
        return mPlayerCount / 2;
    }

    /**
     * Ticks every 500 ms for remainTime seconds plus 500 ms, so the first tick shows the full
     * count. In the last 10 seconds the colour alternates each second, with even seconds in the
     * timeout colour. The text is mm:ss, so 75 shows 01:15. doCancelCountDownTimer runs first.
     */
    private void startCountDown(long remainTime) {
        doCancelCountDownTimer();
        mCountDownTimer = new CountDownTimer(1000 * remainTime + 500, 500) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, used for both the colour and the text.
                millisUntilFinished /= 1000;
                if (millisUntilFinished >= 0 && millisUntilFinished <= 10) {
                    if (millisUntilFinished % 2 == 0) {
                        tvCountDown.setTextColor(JsonUtils.getInstance().getAppContext().getResources().getColor(R.color.count_down_timeout));
                        tvCountDown.setStrokeColor(JsonUtils.getInstance().getAppContext().getResources().getColor(R.color.count_down_timeout_stroke));
                    } else {
                        tvCountDown.setTextColor(JsonUtils.getInstance().getAppContext().getResources().getColor(R.color.white));
                        tvCountDown.setStrokeColor(JsonUtils.getInstance().getAppContext().getResources().getColor(R.color.count_down_normal_stroke));
                    }
                } else {
                    tvCountDown.setTextColor(JsonUtils.getInstance().getAppContext().getResources().getColor(R.color.white));
                    tvCountDown.setStrokeColor(JsonUtils.getInstance().getAppContext().getResources().getColor(R.color.count_down_normal_stroke));
                }

                long minute = millisUntilFinished / 60;
                long second = millisUntilFinished % 60;

                StringBuilder sb = new StringBuilder();
                if (minute < 10) {
                    sb.append(0);
                }
                sb.append(minute).append(':');
                if (second < 10) {
                    sb.append(0);
                }
                sb.append(second);
                tvCountDown.setText(sb.toString());
            }

            @Override
            public void onFinish() {
                tvCountDown.setText("00:00");
            }
        };
        mCountDownTimer.start();
    }

    /**
     * Announces me back online whenever the fragment starts, for players only.
     */
    @Override
    public void onStart() {
        super.onStart();
        comeback();
    }

    /**
     * Restarts night snow, then resumes media for the current turn. The helper pushes or pulls and
     * prepares a next-speaker push; the camera path pulls once the surface exists and retries the
     * push when the camera works. It then drops the lobby socket, reconnects the room socket if
     * needed, and announces me online.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.d("room", "onResume");
        if (mSnowHelper != null && mSnowHelper.isNight()) {
            mSnowHelper.startParticleSystem();
        }
        if (mPullAndPushHelper != null) {
            if (mSpeakingNumber > 0) {
                if (isMe(mSpeakingNumber)) {
                    if (mPullAndPushHelper != null)
                        mPullAndPushHelper.pushStream();
                } else {
                    startPull();
                }
            }
            if (isMe(mNextSpeakingNumber)) {
                if (mPullAndPushHelper != null)
                    mPullAndPushHelper.pushPrepare(String.valueOf(AccountManager.getInstance().getUserId()));
            }
        } else {
            if (mDisplayView != null) {
                if (mSurface == null) {
                    mDisplayView.setVisibility(View.VISIBLE);
                    mDisplayView.setAlpha(0);
                } else {
                    startPull();
                }
            }
            if (mPreviewView != null) {
                if (mCamera != null && mCamera.isCameraEnable()) {
                    tryPush("onResume");
                } else {
                    mPreviewView.setVisibility(View.VISIBLE);
                    mPreviewView.setAlpha(0);
                }
            }
        }
        LogicalSocketClient.getInstance().disconnect();
        if (!WerewolfSocketClient.getInstance().isConnected()) {
            connectRoom();
        }
        comeback();
    }

    /**
     * Stops snow, reports me offline while connected, and stores the time the game was last
     * played.
     */
    @Override
    public void onStop() {
        super.onStop();
        Logger.d("room", "onStop");
        if (mSnowHelper != null && mSnowHelper.isSnowing()) {
            mSnowHelper.cancelParticleSystem();
        }
        if (WerewolfSocketClient.getInstance().isConnected())
            leave();
        PreferenceUtils.instance().putLong("lastPlayTime", System.currentTimeMillis());
    }

    /**
     * Sends type 43 once; mPlayerMe.offline blocks repeats until comeback clears it.
     */
    private void leave() {
        if (mPlayerMe != null) {
            if (!mPlayerMe.isOffline()) {
                sendMessage(BaseMessage.create(43));
                mPlayerMe.offline = true;
            }
        }
    }

    private void comeback() {
        if (mPlayerMe != null) {
            sendMessage(BaseMessage.create(44));
            mPlayerMe.offline = false;

            AccountManager.getInstance().setInGame(!mPlayerMe.isDead());
        }
    }

    /**
     * Stops music, frees the loading bar, disconnects and detaches the socket, releases the
     * player, and destroys the face renderer's surface. doReviewNew and finish also call it.
     */
    @Override
    public void release() {
        super.release();
        WerewolfMusicManager.getInstance().stopDefaultBgMusic();
        WerewolfMusicManager.getInstance().stopForegroundMusic();
        mLoadingBar.releaseResource();
        WerewolfSocketClient.getInstance().disconnect();
        WerewolfSocketClient.getInstance().detach();
        mStopPushState = "stop for release";
        if (mVideoPlayer != null) {
            mVideoPlayer.release();
            mVideoPlayer = null;
        }
        if (fuRenderer != null) {
            fuRenderer.onSurfaceDestroyed();
        }
    }

    /**
     * Unregisters from EventBus before anything else here, then ends voice and media, releases
     * widgets and listeners, and nulls the shared collections. handleMessage's guard relies on
     * those nulls for any late message.
     */
    @Override
    public void onDestroy() {
        Logger.d("room", "RoomFragment onDestroy");
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        closeInfoConfirmDialog();
        leaveVoiceChat();
        stopPullAndPush();
        if (bvBattery != null) bvBattery.unregister();
        if (mPullAndPushHelper != null)
            mPullAndPushHelper.release();
        if (btnDone != null) {
            btnDone.release();
            btnDone = null;
        }
        if (effectSelectView != null) {
            effectSelectView.destory();
            effectSelectView = null;
        }
        if (btnOrderLeft != null) {
            btnOrderLeft.release();
            btnOrderLeft = null;
        }
        if (btnOrderRight != null) {
            btnOrderRight.release();
            btnOrderRight = null;
        }
        if (btnSheriff != null) {
            btnSheriff.release();
            btnSheriff = null;
        }
        if (btnGift != null) {
            btnGift.release();
            btnGift = null;
        }
        if (btnReview != null) {
            btnReview.release();
            btnReview = null;
        }
        if (btnMoreTime != null) {
            btnMoreTime.release();
            btnMoreTime = null;
        }
        if (btnMoreContainer != null) {
            btnMoreContainer.release();
            btnMoreContainer = null;
        }
        if (mFrameAnimationView != null) {
            mFrameAnimationView.release();
            mFrameAnimationView = null;
        }
        mGiftBox.releaseResource();
        mAudiencesView.releaseResource();
        mGiftLayout.releaseResource();
        mLargeGiftLayout.releaseResource();
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            tm.listen(mLivePhoneStateListener, PhoneStateListener.LISTEN_NONE);
        mPublishUrl = null;
        if (mReceiveUrls != null) {
            mReceiveUrls.clear();
            mReceiveUrls = null;
        }
        if (mPlayersLeft != null) {
            mPlayersLeft.clear();
            mPlayersLeft = null;
        }
        if (mPlayersRight != null) {
            mPlayersRight.clear();
            mPlayersRight = null;
        }
        if (mItems != null) {
            mItems.clear();
            mItems = null;
        }
        if (mPlayersMap != null) {
            mPlayersMap.clear();
            mPlayersMap = null;
        }
        if (mPlayerSeatMap != null) {
            mPlayerSeatMap.clear();
            mPlayerSeatMap = null;
        }
        if (mVoteMap != null) {
            mVoteMap.clear();
            mVoteMap = null;
        }
        mNightMessage = null;
        mDayMessage = null;
        if (mSpeakAnim != null) {
            mSpeakAnim.cancel();
            mSpeakAnim = null;
        }
        cancelBackgroundLightAnim();
    }

    /**
     * Type 8 records my vote locally as a type 19 update before sending. Type 10 with a target
     * marks that seat as silver water unless it is mine or both of us are lovers, plays the save
     * music, and rearms the night countdown. Other types are sent unchanged.
     */
    public void doRoleAction(VoteMsg msg) {
        if (msg != null) {
            if (msg.type == 8) {
                if (mPlayerMe != null) {
                    VoteMessage voteMessage = new VoteMessage();
                    voteMessage.number = msg.number;
                    voteMessage.from = mPlayerMe.number;
                    voteMessage.type = 19;
                    doUpdateVoteOntime(voteMessage);
                    sendMessage(msg);
                }
            } else if (msg.type == 10) {
                if (msg.number != 0) {
                    Player player = mPlayersMap.get(msg.number);
                    if (player != null && !isMe(player.number) && (!mPlayerMe.isLover() || !player.isLover())) {
                        player.isSilverWater = true;
                        notifyDataSetChanged();
                    }
                    WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_doctor_save);
                }
                doRemainCountDown(null);
                sendMessage(msg);
            } else {
                sendMessage(msg);
            }
        }
    }

    /**
     * Preview surface ready: sets up the camera, reinstalls the mosaic filter, recreates the face
     * renderer's surface, and tries to push.
     */
    @Override
    public void onSurfaceTextureAvailable() {
        Logger.d("room", "preivew onSurfaceTextureAvailable:" + mSpeakingNumber);
        if (mCamera != null) {
            try {
                mCamera.setUpCamera();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        if (mRenderer != null) {
            mRenderer.setFilter(new MosaicFilter(getContext()), false);
        }

        if (fuRenderer != null) {
            fuRenderer.onSurfaceCreated();
        }
        tryPush("onSurfaceAvailable");
    }

    /**
     * Preview surface gone: releases the camera and the renderer's surface.
     */
    @Override
    public void onSurfaceTextureDestroyed() {
        Logger.d("room", "preview onSurfaceTextureDestroyed");
        if (mCamera != null) {
            mCamera.releaseCamera();
        }
        if (fuRenderer != null) {
            fuRenderer.onSurfaceDestroyed();
        }
    }

    private void tryPush(final String from) {
        removeDelayed(mWaitPushBackgroundRunnable);
        if (mTryPushRunnable == null) {
            mTryPushRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mPullAndPushHelper != null) {
                        mPullAndPushHelper.pushStream();
                    } else if (mPublisher != null) {
                        mPreviewView.setVisibility(View.VISIBLE);
                        mPreviewView.setAlpha(1f);
                        try {
                            mCamera.setUpCamera();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            ToastUtils.show("也许你的摄像头打不开哦~");
                        }
                    } else if (isMe(mSpeakingNumber)) {
                        hideLoadingBar();
                        mStartPushState = from + " is me";
                        startPush(mSpeakingNumber);
                    } else if (isMe(mNextSpeakingNumber)) {
                        mStartPushState = from + " next is me";
                        startPush(mNextSpeakingNumber);
                    } else {
                        mPreviewView.setVisibility(View.VISIBLE);
                        mPreviewView.setAlpha(0);
                    }
                }
            };
        }
        removeDelayed(mTryPushRunnable);
        postDelayed(mTryPushRunnable);
    }

    private void showHelpDialog() {
        NoviceGuideDialog helpDialog = new NoviceGuideDialog(this);
        helpDialog.show();
    }

    /**
     * Stops the waveform polling and hides the meter.
     */
    private void onVoiceDone() {
        removeDelayed(mVoiceLevelRunnable);
        mVoiceEffect.stop();
        mVoiceLayout.setVisibility(View.GONE);
    }

    /**
     * For players only; mPlayerMe must be set.
     */
    public View getPlayerView() {
        return getPlayerView(mPlayerMe.number);
    }

    /**
     * Maps a seat to its row view, using left index seat - 1 and right index mPlayerCount - seat.
     * Returns null when the index is outside the column's current child count.
     */
    public View getPlayerView(int number) {
        if (isLeftPlayer(number)) {
            int index = number - 1;
            if (index >= 0 && index < mPlayersLeftRecyclerView.getChildCount()) {
                return mPlayersLeftRecyclerView.getChildAt(index);
            }
        } else {
            int index = mPlayerCount - number;
            if (index >= 0 && index < mPlayersRightRecyclerView.getChildCount()) {
                return mPlayersRightRecyclerView.getChildAt(mPlayerCount - number);
            }

        }
        return null;
    }

    /**
     * Empty when the seat is unknown and during the ranking first night.
     */
    public String getAvatar(int number) {
        Player player = mPlayersMap.get(number);
        return player == null || isRankingFirstNight() ? "" : player.getUserAvatar();
    }

    /**
     * Both adapters get the same selection, so the left one answers for both.
     */
    public int getSelectedItem() {
        return mPlayersLeftAdapter.getSelectItem();
    }

    /**
     * For pull reports, when mPullTemplate has one $ with text on both sides and the pulled URL
     * starts and ends with that text, the middle piece is added under N; template a$b and URL
     * aXYZb give XYZ. Only players post the report.
     */
    public void streamStat(Map<String, String> params) {
        String action = params.get("I");
        if (!TextUtils.isEmpty(action) && action.contains("_pull")) {
            if (!TextUtils.isEmpty(mPullTemplate) && mPullTemplate.contains("$")) {
                if (!TextUtils.isEmpty(mStartPullFlag)) {
                    String[] result = mPullTemplate.split("\\$");
                    if (result.length == 2 && !TextUtils.isEmpty(result[0]) && !TextUtils.isEmpty(result[1])) {
                        if (mStartPullFlag.startsWith(result[0]) && mStartPullFlag.endsWith(result[1])) {
                            params.put("N", mStartPullFlag.substring(result[0].length(), mStartPullFlag.length() - result[1].length()));
                        }
                    }
                }
            }
        }
        if (!isWatchUser()) {
            wrapRequest(ApiManager.getInstance().getGameLoader().postStreamStat(WerewolfSocketClient.getInstance().getRoomId(), getDay(), params)).subscribe(new ApiObserver() {
                @Override
                protected void onSuccess(JSONObject t) {
                }
            });
        }
    }

    /**
     * Only a voteType above 0 other than 28 or 61 selects the seat. A dead player may still select for
     * vote types 22, 90 and 62; all other clicks fall through to the sound or dialog branch below.
     */
    public void doAvatarClicked(int number, int voteType) {
        if (voteType > 0
                && voteType != 28
                && voteType != 61
                && mPlayerMe != null
                && (!mPlayerMe.isDead() || (mPlayerMe.isDead() && (voteType == 22 || voteType == 90 || voteType == 62)))) {
            mPlayersLeftAdapter.setSelectItem(number);
            mPlayersRightAdapter.setSelectItem(number);

            switch (voteType) {
                case 18:
                case 89:
                    // For 18 and 89, clicking a seat whose idiot role is revealed only plays the
                    // button sound and leaves the prompt open. Any other seat ends the action:
                    // status and button hide, voting turns off on both columns, and the night
                    // countdown is rearmed.
                    Player player = mPlayersMap.get(number);
                    if (player != null
                            && GameRoleAreaUtils.isIdiot(player.role)
                            && player.noNeedHideRole) {
                        WerewolfMusicManager.getInstance().playButtonPressMusic();
                        break;
                    }
                    WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_doctor_kill);
                    hideStatus();
                    btnDone.hideAndUnbindEventType();
                    mPlayersLeftAdapter.setVote(0);
                    mPlayersRightAdapter.setVote(0);
                    doRemainCountDown(null);
                    break;
                case 20:
                case 81:
                    WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_wolf_kill);
                    break;
                case 21:
                case 88:
                    WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_seer_check);
                    break;
                case 26:
                    WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_vote_select);
                    break;
                case 25:
                case 57:
                    WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_day_vote);
                    break;
                case 53:
                    WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_guard);
                    break;
                case 22:
                case 90:
                    btnDone.hideAndUnbindEventType();
                    break;
                default:
                    WerewolfMusicManager.getInstance().playButtonPressMusic();
                    break;
            }

            notifyDataSetChanged();
        } else if (!getActivity().isFinishing()) {
            WerewolfMusicManager.getInstance().playButtonPressMusic();
            if (mPlayerMe != null && isMe(number)) {
                /**
                 * 当数字相等说明是发言状态并且可能在编辑资料或者点击发言
                 * 不能触发翻牌操作
                 */
                if (!isMe(mSpeakingNumber)) {
                    // 我点我自己
                    mRoleConfirmDialog = new RoleConfirmDialog(this, false);
                    mRoleConfirmDialog.show();
                }
            }else if(isRankingFirstNight()) {
                ToastUtils.show("首夜无法查看资料");
            }else {
                // 否则点击查看他人信息
                RoleLabel label = mPlayersLabel.get(number);

                for(RoleLabel temp : mLabels) {
                    temp.isMarked = (label != null && TextUtils.equals(temp.role, label.role));
                }

                final UserInfoDialog dialog = new UserInfoDialog(this, mPlayersMap.get(number), mLabels, isGameOver());
                dialog.show();
            }
        }
    }

    /**
     * True in the ranking theme on night 1, before any day message.
     */
    public boolean isRankingFirstNight(){
        return  ThemeResources.isRankingTheme()&&getNight()==1&&mDayMessage==null;
    }

    /**
     * The button's selected state decides whether the review panel shows.
     */
    protected void showOrHideReview() {
        btnReview.setSelected(!btnReview.isSelected());
        llMessages.setVisibility(btnReview.isSelected() ? View.VISIBLE : View.GONE);
    }

    /**
     * The speaker sends request 110 when holding a card or when the balance is not below the
     * price, and otherwise gets the pay dialog. Others are told it is not their turn, or get the
     * recharge offer when their balance is below the price.
     */
    private void doUseMoreTimeCard() {
        long count = AccountManager.getInstance().getMoreTimeCardCount();
        if(isMe(mSpeakingNumber)) {
            if(count <= 0) {// 加时卡不足
                // 查询余额
                if(AccountManager.getInstance().getBalance() < AccountManager.getInstance().getMoreTimeCardPrice()) {
                    showToPayDialog();
                }else {
                    sendMessage(Message.create(110, mSpeakingNumber));
                }
            }else {
                sendMessage(Message.create(110, mSpeakingNumber));
            }
        }else {
            if(count <= 0) {// 加时卡不足
                // 查询余额
                if(AccountManager.getInstance().getBalance() < AccountManager.getInstance().getMoreTimeCardPrice()) {
                    showToPayDialog();
                }else {
                    ToastUtils.show("非本人发言时间，不能使用加时卡");
                }
            }else {
                ToastUtils.show("非本人发言时间，不能使用加时卡");
            }
        }
    }

    /**
     * A one-off dialog, so later confirm dialogs do not dismiss it.
     */
    private void showToPayDialog() {
        // 立即充值
        showConfirmDialog("钻石不足，是否充值？", "立刻充值", "取消", new Runnable() {
            @Override
            public void run() {
                toPayActivity();
            }
        }, true);
    }

    private void showConfirmDialog(String message, String positiveText, String negativeText, final Runnable action) {
        showConfirmDialog(message, positiveText, negativeText, action, false);
    }

    /**
     * Keeps a single tracked confirm dialog and dismisses a showing one first. A one-off dialog is
     * shown but not tracked.
     */
    private void showConfirmDialog(String message, String positiveText, String negativeText, final Runnable action, boolean isOnceDialog) {
        if(mSimpleConfirmDialog != null && mSimpleConfirmDialog.getWindow() != null && mSimpleConfirmDialog.isShowing()) {
            mSimpleConfirmDialog.dismiss();
            mSimpleConfirmDialog = null;
        }
        SimpleDialog dialog = new SimpleDialog(getContext()) {
            @Override
            public void onPositiveActionClicked(SimpleDialog dialog) {
                super.onPositiveActionClicked(dialog);
                if(action != null) {
                    action.run();
                }
            }
        };
        dialog.message(message).positiveAction(positiveText).negativeAction(negativeText).show();;
        if(!isOnceDialog) {
            mSimpleConfirmDialog = dialog;
        }
    }

    /**
     * Clears the flow-window flag before opening the pay screen.
     */
    private void toPayActivity() {
        mNeedShowFlowWindow = false;
        PayActivity.launch(getActivity());
    }

    /**
     * A giftId above 0 means the time came from a gift, named from the cache or with a generic
     * name.
     */
    private void doUseMoreTimeCardResult(BaseMessage baseMessage) {
        closeInfoConfirmDialog();
        MoreTimeMessage moreTimeMessage = (MoreTimeMessage) baseMessage;
        startCountDown(moreTimeMessage.count);
        if(moreTimeMessage.giftId > 0) {// 如果是礼物换的时间
            GiftItem item = GameConfigCache.getInstance().findGift(moreTimeMessage.giftId);
            String giftName = item == null ? "礼物" : item.gn;
            ToastUtils.show(JsonUtils.getInstance().getAppContext().getString(R.string.use_gift_more_time, moreTimeMessage.number, giftName, moreTimeMessage.addedTime));
        }else {
            ToastUtils.show(JsonUtils.getInstance().getAppContext().getString(R.string.use_card_more_time, moreTimeMessage.number, moreTimeMessage.addedTime));
        }
    }

    /**
     * Empty or blank text shows a toast; the field clears after sending.
     */
    private void doComment() {
        String msg = mCommentET.getText().toString().trim();
        if (TextUtils.isEmpty(msg)) {
            ToastUtils.show(getString(R.string.comment_empty));
            return;
        }
        sendMessage(CommentMsg.create(msg));
        mCommentET.setText("");
    }

    /**
     * Does nothing until the comment bar and all the buttons exist.
     */
    private void hideComment() {
        if (mCommentET == null || mCommentLayout == null || btnDone == null || llAction == null || btnMoreContainer == null) {
            return;
        }
        mCommentET.setText("");

        KeyboardUtils.hideSoftInput(getActivity());
        mCommentLayout.setVisibility(View.INVISIBLE);
        btnDone.setVisibility(View.VISIBLE);
        llAction.setVisibility(View.VISIBLE);
        btnMoreContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Common reset after a button action: the button goes, the banner and status hide, and turn
     * state clears.
     */
    private void onBtnDoneClick() {
        btnDone.hideAndUnbindEventType();
        hideTvSpeaking();
        hideStatus();
        clearPlayerSpeaking();
    }

    /**
     * Cancels the banner animation and hides the banner.
     */
    private void hideTvSpeaking() {
        if (mSpeakAnim != null) {
            mSpeakAnim.cancel();
            mSpeakAnim = null;
        }
        tvSpeakingLayout.setVisibility(View.GONE);
    }

    /**
     * Two bars slide in opposite directions by the screen width and back over 2 seconds; the
     * animator set is kept and reused.
     */
    private void showTvSpeaking() {
        tvSpeakingLayout.setVisibility(View.VISIBLE);
        int distance1 = ScreenUtils.getScreenWidth();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(tvSpeakingRunning1, "translationX", 0, distance1, 0);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(tvSpeakingRunning2, "translationX", 0, -distance1, 0);
        if (mSpeakAnim == null) {
            mSpeakAnim = new AnimatorSet();
        }
        mSpeakAnim.playTogether(animator1, animator2);
        mSpeakAnim.setDuration(2000L);
        mSpeakAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        mSpeakAnim.start();
    }

    /**
     * Back closes, in order, the gift box, the audience list and the comment bar; only when none
     * is open does the base class handle it.
     */
    @Override
    public void onBackPressed() {

        if(findViewById(R.id.gift_box).getVisibility() == View.VISIBLE){
            findViewById(R.id.gift_box).setVisibility(View.GONE);
        }else if (mAudiencesView.getVisibility() == View.VISIBLE) {
            mAudiencesView.setVisibility(View.GONE);
        } else if (mCommentLayout != null && mCommentLayout.getVisibility() == View.VISIBLE) {
            llAction.setVisibility(View.VISIBLE);
            btnMoreContainer.setVisibility(View.VISIBLE);
            mCommentLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stops call listening and releases the helper and the socket before finishing.
     */
    @Override
    protected void finish() {
        TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            manager.listen(mLivePhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (mPullAndPushHelper != null) {
            mPullAndPushHelper.release();
        }
        release();
        super.finish();
    }

    /**
     * A living player in a running game must confirm before leaving.
     */
    @Override
    protected boolean isForceQuitRequired() {
        return !isWatchUser() && !isMeDead() && !isGameOver();
    }

    /**
     * After reconnecting, rechecks the traffic-saving mode with the toast allowed.
     */
    @Override
    protected void onNetworkConnected() {
        super.onNetworkConnected();

        doEnableSaveTrafficModeIfNeed(true);
    }

    /**
     * Remembers who was speaking, so doSpeaking can skip the repeated announcement.
     */
    @Override
    protected void onNetworkDisconnected() {
        super.onNetworkDisconnected();

        mLastNetworkNumber = mSpeakingNumber;

    }

    /**
     * The pinned label for a seat, or null.
     */
    public RoleLabel getRoleLabel(int seat) {
        return mPlayersLabel.containsKey(seat) ? mPlayersLabel.get(seat) : null;
    }

    /**
     * Tracking status 1 hides the no-face marker for the speaker; everyone else has the marker
     * gone.
     */
    @Override
    public void onTrackingStatusChanged(final int status) {
        if (faceTrackingStatusImageView == null) {
            return;
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isMe(mSpeakingNumber)) {
                    faceTrackingStatusImageView.setVisibility(status == 1 ? View.INVISIBLE : View.VISIBLE);
                } else {
                    faceTrackingStatusImageView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The error text shows for everyone except the current speaker.
     */
    @Override
    public void onSystemError(final String error) {
        if (systemErrorTextView == null) {
            return;
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                systemErrorTextView.setVisibility(isMe(mSpeakingNumber) ? View.INVISIBLE : View.VISIBLE);
                systemErrorTextView.setText(error);
            }
        });
    }

    /**
     * Restores the saved effects 5 seconds later.
     */
    public void restoreEffectStateDeley() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                restoreEffectState();
            }
        }, 5 * 1000);
    }

    /**
     * Reads the saved selection from the cache under effect_selected and applies sticker, filter,
     * blur, colour, red, face shape, eye and cheek levels, the levels scaled against 100. Nothing
     * happens without a renderer or saved data.
     */
    public void restoreEffectState() {
        String jsonString = AppController.getInstance().getACache().getAsString("effect_selected");
        EffectSelected effectSelected = null;
        if (!TextUtils.isEmpty(jsonString)) {
            effectSelected = JsonUtils.fromJson(jsonString, EffectSelected.class);
        }
        if (fuRenderer == null || effectSelected == null) {
            return;
        }
        fuRenderer.onEffectItemSelected(effectSelected.effectSource);
        fuRenderer.onFilterSelected(effectSelected.filterSource);
        fuRenderer.onBlurLevelSelected(effectSelected.blurLevel);
        fuRenderer.onColorLevelSelected(effectSelected.colorLevel, 100);
        fuRenderer.onRedLevelSelected(effectSelected.redLevel, 100);
        fuRenderer.onFaceShapeSelected(effectSelected.faceShapeType);
        fuRenderer.onFaceShapeLevelSelected(effectSelected.faceShapeLevel, 100);
        fuRenderer.onEnlargeEyeSelected(effectSelected.eyeLevel, 100);
        fuRenderer.onCheekThinSelected(effectSelected.cheekThinLevel, 100);
    }
}
