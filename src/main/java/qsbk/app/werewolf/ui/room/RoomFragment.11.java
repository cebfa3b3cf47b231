package qsbk.app.werewolf.ui.room;
import android.animation.AnimatorSet;
import android.content.Context;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import java.util.List;
import java.util.Map;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.widget.FrameAnimationView;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.PlayerSeatAdapter;
import qsbk.app.werewolf.dialog.NoviceGuideDialog;
import qsbk.app.werewolf.leonids.SnowHelper;
import qsbk.app.werewolf.model.AssignRoleMessage;
import qsbk.app.werewolf.model.BaseMessage;
import qsbk.app.werewolf.model.DayMessage;
import qsbk.app.werewolf.model.EnterMessage;
import qsbk.app.werewolf.model.Message;
import qsbk.app.werewolf.model.NightMessage;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.ReviewItemMessage;
import qsbk.app.werewolf.model.VoteMessage;
import qsbk.app.werewolf.model.VoteMsg;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.faceunity.EffectSelectGameView;
import qsbk.app.werewolf.ui.gift.large.LargeGiftLayout;
import qsbk.app.werewolf.utils.WerewolfSocketClient;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.LogicalSocketClient;
import qsbk.app.werewolf.videocall.VideoCallHelper;
import qsbk.app.werewolf.widget.AnimateButton;
import qsbk.app.werewolf.widget.AudiencesView;
import qsbk.app.werewolf.widget.BatteryView;
import qsbk.app.werewolf.widget.GiftBox;
import qsbk.app.werewolf.widget.GiftLayout;
import qsbk.app.werewolf.widget.LoadingBar;
import qsbk.app.werewolf.widget.MultiEventAnimateButton;
import qsbk.app.werewolf.widget.StrokeTextView;
import qsbk.app.werewolf.widget.WaveformView;
import qsbk.app.ye.videotools.faceunity.FaceUnityRenderer;
import qsbk.app.ye.videotools.filter.MosaicFilter;
import qsbk.app.ye.videotools.camera.Camera2;
import qsbk.app.ye.videotools.camera.CameraRenderer;
import qsbk.app.ye.videotools.live.MediaPublisher;
import qsbk.app.ye.videotools.player.VideoPlayer;

/**
 * 游戏房间
 */
public class RoomFragment extends BaseRoomFragment implements FaceUnityRenderer.OnSystemErrorListener, FaceUnityRenderer.OnTrackingStatusChangedListener, CameraRenderer.RendererCallback {
    public int mPlayerCount;
    private LoadingBar mLoadingBar;
    private VideoPlayer mVideoPlayer;
    private MediaPublisher mPublisher;
    private Camera2 mCamera;
    private CameraRenderer mRenderer;
    private RecyclerView mPlayersLeftRecyclerView;
    private RecyclerView mPlayersRightRecyclerView;
    private TextureView mPreviewView;
    private TextureView mDisplayView;
    private String mPublishUrl;
    private List<String> mReceiveUrls;
    // 状态容器
    private List<Player> mPlayersLeft;
    private List<Player> mPlayersRight;
    private Map<Integer, Player> mPlayersMap;
    private Map<String, Integer> mPlayerSeatMap;
    private Map<Integer, Integer> mVoteMap;
    protected List<ReviewItemMessage> mItems;
    protected AnimateButton btnGift;
    private boolean isGameOver;
    private String mStartPushState;
    private String mStopPushState;
    private int mSpeakingNumber;
    private String mStartPullFlag;
    private View mVoiceLayout;
    private WaveformView mVoiceEffect;
    private AnimatorSet mSpeakAnim;
    private Runnable mVoiceLevelRunnable;
    private VideoCallHelper mPullAndPushHelper;
    protected MultiEventAnimateButton btnDone;
    private AnimateButton btnOrderLeft;
    private AnimateButton btnOrderRight;
    private MultiEventAnimateButton btnSheriff;
    private BatteryView bvBattery;
    private Surface mSurface;
    private Runnable mWaitPushBackgroundRunnable;
    private Runnable mTryPushRunnable;
    protected AnimateButton btnReview;
    protected AnimateButton btnMoreTime;
    protected MultiEventAnimateButton btnMoreContainer;
    private FrameAnimationView mFrameAnimationView;
    private int mNextSpeakingNumber;
    private GiftBox mGiftBox;
    private PhoneStateListener mLivePhoneStateListener;
    private AudiencesView mAudiencesView;
    private GiftLayout mGiftLayout;
    private LargeGiftLayout mLargeGiftLayout;
    private DayMessage mDayMessage;
    private NightMessage mNightMessage;
    private FaceUnityRenderer fuRenderer;
    private EffectSelectGameView effectSelectView;
    private SnowHelper mSnowHelper;

    public int getDay() {
        // Day and night numbers come from the latest day or night message. Before either message
        // arrives, they fall back to getCurrentDay.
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
        // mPlayerMe is dereferenced here, so it must be set whenever this check runs.
        return mNeedShowFlowWindow && !isGameOver() && !isWatchUser() && !mPlayerMe.isDead();
    }

    /**
     * 更新座位信息
     */
    private void updateSeat(Message message) {
        int number = message.number;
        // Seat numbers are 1-based. A message whose number is outside 1..mPlayerCount changes
        // nothing.
        if (number > 0 && number <= mPlayerCount) {
            Player player = mPlayersMap.get(number);
            // An unknown seat gets a fresh Player. The same object is then put into the map and
            // into the side list, so later edits through either are seen by both.
            if (player == null) {
                player = new Player();
            }
            player.number = number;
            // Type 1 is read as an EnterMessage and type 5 as an AssignRoleMessage. Both of these
            // mark the player online.
            if (message.type == 1) {
                EnterMessage enterMessage = (EnterMessage) message;
                player.isYou = enterMessage.isYou;
                player.offline = false;

                player.user = enterMessage.user;
            } else if (message.type == 5) {
                player.role = ((AssignRoleMessage) message).role;
                player.offline = false;
            } else if (message.type == 2 || message.type == 45) {
                // Once the game is over, types 2 and 45 no longer mark the player offline, but
                // they still clear the speaking flag.
                player.offline = !isGameOver();
                player.voiceSpeaking = false;
            } else if (message.type == 46) {
                player.offline = false;
                // When the current speaker comes back and is someone else, the stream is restarted
                // by pulling again.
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
                // Right-hand seats are stored in reverse: seat mPlayerCount goes to index 0 and
                // the lowest right seat to the last index. With 12 players, seat 12 is index 0 and
                // seat 7 is index 5.
                mPlayersRight.set(mPlayerCount - number, player);
                mPlayersRightAdapter.notifyDataSetChanged();
            }
        }
    }

    public int getRightPlayerCount() {
        // Integer division, so 9 players give 4 right-hand seats.
        return mPlayerCount / 2;
    }

    private PlayerSeatAdapter mPlayersLeftAdapter;
    private PlayerSeatAdapter mPlayersRightAdapter;


    private StrokeTextView tvCountDown;

    private void startCountDown(long remainTime) {
        doCancelCountDownTimer();
        // The extra 500 ms and the 500 ms tick make the first tick show the full remainTime rather
        // than one second less. For example, remainTime 75 gives 75500 ms, whose first tick shows
        // "01:15".
        mCountDownTimer = new CountDownTimer(1000 * remainTime + 500, 500) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, which is integer division. Within the last 10 seconds the
                // colour swaps on even and odd seconds, giving a blink.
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

                // Minutes and seconds are each padded to two digits. For example, 605 seconds
                // gives "10:05" and 9 seconds gives "00:09".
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

    @Override
    public void onStart() {
        super.onStart();
        comeback();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("room", "onResume");
        if (mSnowHelper != null && mSnowHelper.isNight()) {
            mSnowHelper.startParticleSystem();
        }
        // With the helper, the local user pushes while speaking and everyone else pulls. Push is
        // prepared early when the local user speaks next.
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
                    // The view is made visible at alpha 0 rather than left hidden, so it is laid
                    // out but not seen until a stream is shown.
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
        // The logical socket is dropped while in the room. The room socket is reconnected only if
        // it is down.
        LogicalSocketClient.getInstance().disconnect();
        if (!WerewolfSocketClient.getInstance().isConnected()) {
            connectRoom();
        }
        // comeback also runs from onStart, so a normal return sends message 44 twice.
        comeback();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.d("room", "onStop");
        if (mSnowHelper != null && mSnowHelper.isSnowing()) {
            mSnowHelper.cancelParticleSystem();
        }
        // Leave is sent only while the room socket is connected. The last play time is stored on
        // every stop.
        if (WerewolfSocketClient.getInstance().isConnected())
            leave();
        PreferenceUtils.instance().putLong("lastPlayTime", System.currentTimeMillis());
    }

    private void leave() {
        if (mPlayerMe != null) {
            // Message 43 is sent only once per absence, because the player is marked offline right
            // after it is sent.
            if (!mPlayerMe.isOffline()) {
                sendMessage(BaseMessage.create(43));
                mPlayerMe.offline = true;
            }
        }
    }

    private void comeback() {
        if (mPlayerMe != null) {
            // Message 44 is sent on every call, whatever the current offline state. The in-game
            // flag is cleared for a dead player.
            sendMessage(BaseMessage.create(44));
            mPlayerMe.offline = false;

            AccountManager.getInstance().setInGame(!mPlayerMe.isDead());
        }
    }

    @Override
    public void release() {
        super.release();
        WerewolfMusicManager.getInstance().stopDefaultBgMusic();
        WerewolfMusicManager.getInstance().stopForegroundMusic();
        mLoadingBar.releaseResource();
        WerewolfSocketClient.getInstance().disconnect();
        WerewolfSocketClient.getInstance().detach();
        // The stop reason is recorded before the video player is released and set to null.
        mStopPushState = "stop for release";
        if (mVideoPlayer != null) {
            mVideoPlayer.release();
            mVideoPlayer = null;
        }
        if (fuRenderer != null) {
            fuRenderer.onSurfaceDestroyed();
        }
    }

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
        // These four views are released without a null check, so they must have been created
        // before onDestroy.
        mGiftBox.releaseResource();
        mAudiencesView.releaseResource();
        mGiftLayout.releaseResource();
        mLargeGiftLayout.releaseResource();
        // The phone state listener is unregistered with LISTEN_NONE so it no longer receives calls
        // after the fragment is gone.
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

    public void doRoleAction(VoteMsg msg) {
        if (msg != null) {
            // The vote is applied locally as a type 19 message before sending, so the local vote
            // display updates without waiting for the server.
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
                    // The mark is not set on the player's own seat. It is also not set when both
                    // this player and the target are lovers.
                    if (player != null && !isMe(player.number) && (!mPlayerMe.isLover() || !player.isLover())) {
                        player.isSilverWater = true;
                        notifyDataSetChanged();
                    }
                    WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_doctor_save);
                }
                // After a type 10 action the remaining countdown is ended and the message is sent,
                // even when number is 0.
                doRemainCountDown(null);
                sendMessage(msg);
            } else {
                sendMessage(msg);
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable() {
        Logger.d("room", "preivew onSurfaceTextureAvailable:" + mSpeakingNumber);
        if (mCamera != null) {
            // Camera setup errors are swallowed here so that the filter and the face renderer
            // still get set up before the push is tried.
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
        // A pending background-wait task is dropped before a push is tried.
        removeDelayed(mWaitPushBackgroundRunnable);
        // The runnable is built once and reused. Removing it before posting keeps at most one copy
        // pending.
        if (mTryPushRunnable == null) {
            mTryPushRunnable = new Runnable() {
                @Override
                public void run() {
                    // The order of checks is the priority: helper push, then the publisher camera,
                    // then speaking now, then speaking next. If none of these applies, the preview
                    // stays invisible.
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

    private void onVoiceDone() {
        removeDelayed(mVoiceLevelRunnable);
        mVoiceEffect.stop();
        mVoiceLayout.setVisibility(View.GONE);
    }

    public View getPlayerView() {
        // mPlayerMe must be set before this is called.
        return getPlayerView(mPlayerMe.number);
    }

    public View getPlayerView(int number) {
        if (isLeftPlayer(number)) {
            int index = number - 1;
            if (index >= 0 && index < mPlayersLeftRecyclerView.getChildCount()) {
                return mPlayersLeftRecyclerView.getChildAt(index);
            }
        } else {
            // Same reversed mapping as in updateSeat. The index is checked against the laid-out
            // child count, so null comes back for a seat whose view is not attached yet.
            int index = mPlayerCount - number;
            if (index >= 0 && index < mPlayersRightRecyclerView.getChildCount()) {
                return mPlayersRightRecyclerView.getChildAt(mPlayerCount - number);
            }

        }
        return null;
    }

    public String getAvatar(int number) {
        Player player = mPlayersMap.get(number);
        // An empty string is returned for an unknown seat and while isRankingFirstNight is true,
        // which hides avatars then.
        return player == null || isRankingFirstNight() ? "" : player.getUserAvatar();
    }

    public int getSelectedItem() {
        return mPlayersLeftAdapter.getSelectItem();
    }


    public void streamStat(Map<String, String> params) {
        String action = params.get("I");
        if (!TextUtils.isEmpty(action) && action.contains("_pull")) {
            // The N parameter is added only for pull actions when the flag fits the template.
            // Otherwise params is passed on unchanged.
            if (!TextUtils.isEmpty(mPullTemplate) && mPullTemplate.contains("$")) {
                if (!TextUtils.isEmpty(mStartPullFlag)) {
                    // The template is split on a literal '$', which is escaped because split takes
                    // a regex. Only a template with exactly one '$' and text on both sides is
                    // used. With template "ab$cd" and flag "ab123cd", N becomes "123".
                    String[] result = mPullTemplate.split("\\$");
                    if (result.length == 2 && !TextUtils.isEmpty(result[0]) && !TextUtils.isEmpty(result[1])) {
                        if (mStartPullFlag.startsWith(result[0]) && mStartPullFlag.endsWith(result[1])) {
                            params.put("N", mStartPullFlag.substring(result[0].length(), mStartPullFlag.length() - result[1].length()));
                        }
                    }
                }
            }
        }
        // Watch users never post stream statistics. The result of the post is ignored.
        if (!isWatchUser()) {
            wrapRequest(ApiManager.getInstance().getGameLoader().postStreamStat(WerewolfSocketClient.getInstance().getRoomId(), getDay())).subscribe(new ApiObserver() {
                @Override
                protected void onSuccess(JSONObject t) {
                }
            });
        }
    }
}
