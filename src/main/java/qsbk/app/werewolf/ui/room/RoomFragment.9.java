package qsbk.app.werewolf.ui.room;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import java.util.Map;
import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.PlayerSeatAdapter;
import qsbk.app.werewolf.dialog2.RoleConfirmDialog;
import qsbk.app.werewolf.leonids.SnowHelper;
import qsbk.app.werewolf.model.DayMessage;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.SpeakingMessage;
import qsbk.app.werewolf.ui.room.animhelper.SpeakingAnimHelper;
import qsbk.app.werewolf.ui.room.uihelper.MoreControlViewHelper;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.ImageLoader;
import qsbk.app.werewolf.utils.ThemeResources;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.videocall.VideoCallHelper;
import qsbk.app.werewolf.widget.AnimateButton;
import qsbk.app.werewolf.widget.GiftBox;
import qsbk.app.werewolf.widget.MarqueeTextSwitcher;
import qsbk.app.werewolf.widget.MultiEventAnimateButton;
import qsbk.app.ye.videotools.camera.CameraRenderer;
import qsbk.app.ye.videotools.live.MediaPublisher;
import qsbk.app.ye.videotools.render.FaceUnityRenderer;

public class RoomFragment extends BaseRoomFragment implements FaceUnityRenderer.OnSystemErrorListener, FaceUnityRenderer.OnTrackingStatusChangedListener, CameraRenderer.RendererCallback {

    protected MultiEventAnimateButton btnDone;
    protected ImageView ivBackgroundLight;
    protected ImageView ivAd;
    protected AnimateButton btnGift;
    protected View mMoreTimeContainer;

    private int mRoomId;

    private ImageView ivStatus;
    private TextView tvStatus;
    private TextView tvTips;
    private MultiEventAnimateButton btnSheriff;
    private AnimateButton btnOrderLeft;
    private AnimateButton btnOrderRight;
    private Map<Integer, Player> mPlayersMap;
    private Map<String, Integer> mPlayerSeatMap;

    private MediaPublisher mPublisher;
    private TextureView mPreviewView;
    private View mPreviewViewMask;
    private SimpleDraweeView mMirrorAvatar;
    private AnimatorSet mNightLightAnim;
    private boolean mMute;
    private SpeakingAnimHelper mSpeakingAnimHelper;
    public boolean mVoiceDiasterToleranceEnable;
    private GiftBox mGiftBox;

    private VideoCallHelper mPullAndPushHelper;

    private SnowHelper mSnowHelper;
    private View mSnowLayout;
    private Runnable mShowStopSpeakingBtnRunnable;
    private Runnable mVoiceLevelRunnable;

    private MoreControlViewHelper mControlViewHelper;
    private DayMessage mDayMessage;
    private RoleConfirmDialog mRoleConfirmDialog;
    private View mFaceContainerLayout;

    private PlayerSeatAdapter mPlayersLeftAdapter;
    private PlayerSeatAdapter mPlayersRightAdapter;

    private MarqueeTextSwitcher mMarqueeTextSwitcher;

    private String mStartPushState;
    private String mStopPushState;
    private int mLastNetworkNumber;
    private int mSpeakingNumber;
    private int mNextSpeakingNumber;
    private boolean isGameOver;
    private TextView tvSpeaking;
    private TextView tvSpeakingTips;
    private Runnable mClearVoteRunnable;
    private Runnable mHideStatusRunnable;

    /**
     * Night always starts from a clean state: the old light animation, the stop-speaking button,
     * any stream, voice chat, pending timers and the sheriff and order buttons are cleared before
     * the night scene is built.
     */
    private void doNight(int day, int count) {
        cancelBackgroundLightAnim();
        setRoomBackground(R.drawable.room_background_night);
        // The tag marks which action btnDone is bound to; only a visible stop-speaking button is
        // removed here.
        if (btnDone != null && btnDone.getTag() != null && TextUtils.equals(btnDone.getTag().toString(), "stop_speaking")) {
            btnDone.hideAndUnbindEventType();
        }

        // Living wolf-family players do not get the default night music; spectators without a
        // seat, dead players and other roles do.
        if (mPlayerMe == null || mPlayerMe.isDead() || !GameRoleAreaUtils.isWolfFamily(mPlayerMe.role)) {
            WerewolfMusicManager.getInstance().playDefaultBgMusic(R.raw.bg_night);
        }
        if (isWatchUser() || !GameRoleAreaUtils.isWolfFamily(mPlayerMe.role)) {
            WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_night_begin);
        }
        // SnowHelper needs an Activity, so the snow is skipped while the fragment is detached.
        if (getActivity() != null) {
            mSnowHelper = new SnowHelper(getActivity(), mSnowLayout);
            mSnowHelper.setNight(true);
            mSnowHelper.startParticleSystem();
        }
        mMarqueeTextSwitcher.setVisibility(View.VISIBLE);
        mMarqueeTextSwitcher.startNow();

        // The push-state label is set before stopping so the stop carries this reason.
        mStopPushState = "stop when night";
        stopPullAndPush();
        hideTvSpeaking();

        // Day 1 has its own first-night tip; later nights put the day number into the text.
        if (day == 1) {
            tvTips.setText(ThemeResources.getRealResStr(R.string.game_tips_first_night));
        } else {
            tvTips.setText(ThemeResources.getRealResStr(R.string.game_tips_night, day));
        }
        showStatus(R.drawable.ic_status_night);
        startCountDown(count);

        // Offline players are hidden at night and shown again in doDay.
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

        // Spectators and dead players keep their btnDone state; only living players lose the
        // pending action.
        if (!isWatchUser() && !isMeDead()) btnDone.hideAndUnbindEventType();
        onSpeakingStatusChanged();

        if (mControlViewHelper != null) {
            mControlViewHelper.enableType(MoreControlViewHelper.SettingType.TYPE_EXPOSE, false);
        }

        ImageLoader.loadSimpleImage(ivBackgroundLight, ThemeResources.getRealResId(R.drawable.room_background_night_light), ScalingUtils.ScaleType.CENTER_CROP);
        ivBackgroundLight.setVisibility(View.VISIBLE);
        ivBackgroundLight.setRotation(0);
        // Alpha goes 1 to 0.3 and back to 1, one 4000 ms linear cycle, repeated until
        // cancelBackgroundLightAnim cancels it.
        ObjectAnimator showAnim = ObjectAnimator.ofFloat(ivBackgroundLight, "alpha", 1f, 0.3f, 1f);
        showAnim.setRepeatCount(ValueAnimator.INFINITE);

        // mNightLightAnim is shared with showOfflineAnim, so only one background animation runs at
        // a time.
        mNightLightAnim = new AnimatorSet();
        mNightLightAnim.playTogether(showAnim);
        mNightLightAnim.setDuration(4000);
        mNightLightAnim.setInterpolator(new LinearInterpolator());
        mNightLightAnim.start();
    }

    /**
     * The day scene shows first; dead players are revealed 3000 ms later.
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

    /**
     * The countdown is started with 0 here.
     */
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
     * The day number is parsed back out of the tip text set by doNight and doDay, so it depends on
     * that text format; an empty tip counts as day 1.
     */
    public int getCurrentDay() {
        String tip = tvTips.getText().toString();
        if (!TextUtils.isEmpty(tip)) {
            return ThemeResources.getRealDay(tip);
        }
        return 1;
    }

    private void doDay(int day, int count) {
        WerewolfMusicManager.getInstance().stopDefaultBgMusic();
        cancelBackgroundLightAnim();
        setRoomBackground(R.drawable.room_background_day);
        // mSnowHelper is only created at night, so it can still be null on the first day.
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
        // After game over the status is hidden on the next post instead of after the 3000 ms
        // delay.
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
            // The expose option is enabled only for a living wolf outside the isHappryArea mode.
            mControlViewHelper.enableType(MoreControlViewHelper.SettingType.TYPE_EXPOSE, !isMeDead() && isMeWolf() && !isHappryArea());
        }
    }

    /**
     * More-time controls are visible only while the local player is the speaker. Spectators always
     * see the gift button; for seated players it is hidden when they are dead or when no one is
     * speaking (mSpeakingNumber <= 0).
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

    private void showStatus(int drawable) {
        // A pending hide is cancelled so an older timer cannot hide this new status.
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
     * Only the latest delay counts; any earlier pending hide is replaced.
     */
    private void hideStatus(int delayed) {
        removeDelayed(mHideStatusRunnable);
        postDelayed(mHideStatusRunnable, delayed);
    }

    private void doSpeaking(SpeakingMessage msg) {
        // A new speaker cancels any pending vote clearing.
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

        // When the speaker equals mLastNetworkNumber, the announcement, music and speaking text
        // are skipped.
        boolean canShowTvSpeaking = mLastNetworkNumber != number;
        if (canShowTvSpeaking) {
            WerewolfMusicManager.getInstance().stopForegroundMusic();
            WerewolfMusicManager.getInstance().playNumberMusic(number);
            WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_player_speak);

            showTvSpeaking();
            tvSpeaking.setText(msg.getContent());
            if (mPlayersMap.containsKey(msg.number)) {
                Player player = mPlayersMap.get(msg.number);
                // A dead wolf-family player whose role is shown gets the self-suicide text instead
                // of the normal speaking content.
                if (player != null && player.isDead() && GameRoleAreaUtils.isWolfFamily(player.role) && player.noNeedHideRole) {
                    tvSpeaking.setText(ThemeResources.getRealResStr(R.string.game_self_suicide_speaking, msg.number));
                }
            }
        }
        tvSpeakingTips.setVisibility(View.GONE);

        if (!isWatchUser() && !isMeDead()) btnDone.hideAndUnbindEventType();
        // A player who is running for sheriff keeps the cancel button during speeches; any other
        // sheriff action is removed.
        if (btnSheriff.isTag("cancel_run_for_sheriff")) {
            btnSheriff.setVisibility(View.VISIBLE);
        } else {
            btnSheriff.hideAndUnbindEventType();
        }
        onSpeakingStatusChanged();
        hideBtnOrder();

        // This flag chooses between the voice-chat path and the video stream path.
        if (mVoiceDiasterToleranceEnable) {
            doSpeakingVoice(number, next);
        } else {
            doSpeakingStream(number, next);
        }
        showMoreTimeBtn();

        cancelBackgroundLightAnim();
        // The light animation is cancelled just before this, so the offline swing replaces it.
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

    private void cancelBackgroundLightAnim() {
        if (mNightLightAnim != null) {
            mNightLightAnim.cancel();
            mNightLightAnim = null;
        }
        ivBackgroundLight.setVisibility(View.GONE);
        // The ad is shown only while no background light animation runs; showStatus and
        // showOfflineAnim hide it.
        ivAd.setVisibility(View.VISIBLE);
    }

    private void showOfflineAnim() {
        ImageLoader.loadSimpleImage(ivBackgroundLight, ThemeResources.getRealResId(R.drawable.room_background_day_offline), ScalingUtils.ScaleType.CENTER_CROP);
        ivBackgroundLight.setVisibility(View.VISIBLE);
        ivBackgroundLight.setPivotX(ScreenUtils.getScreenWidth() / 2);
        // The pivot sits at the bottom centre, below the navigation bar, so the image swings like
        // a pendulum from 90 degrees and settles near 2 over 2000 ms.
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

    private void showPlayerVoiceSpeaking(final String userId, final boolean isStart) {
        // The update runs from the posted task, not in the caller's frame. Seat ids of 0 or less
        // are ignored, but the list is still refreshed.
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
            // joinRoom is called on every speaking turn whenever the helper exists.
            mPullAndPushHelper.joinRoom(mRoomId, AccountManager.getInstance().getUserId());
        }

        // Any pull is stopped before choosing a role, so at most one pull runs.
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
            // The stop-speaking button appears 3000 ms after the turn starts, after the speaking
            // banner has been shown.
            postDelayed(mShowStopSpeakingBtnRunnable, 3 * 1000);
            postDelayed(mVoiceLevelRunnable, 150);
            onVoiceStart();

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPreviewView.getLayoutParams();
            params.width = ScreenUtils.getScreenWidth();
            // The preview fills the whole screen including the navigation bar, with offsets reset
            // from the small next-speaker layout.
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
            // The avatar animation starts only when the preview is fully opaque.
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
                    // The speaker fields are read again after the delay, because another speaking
                    // message may have changed them.
                    if (!isMe(mSpeakingNumber) && isMe(mNextSpeakingNumber)) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPreviewView.getLayoutParams();
                        params.width = ScreenUtils.dp2Px(72);
                        params.height = ScreenUtils.dp2Px(128);
                        params.bottomMargin = ScreenUtils.dp2Px(26);
                        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        mPreviewView.setLayoutParams(params);

                        // The mask is 24 dp larger in each dimension, and its bottom margin is 12
                        // dp smaller (14 vs 26), so it frames the 72x128 preview with a 12 dp
                        // border.
                        FrameLayout.LayoutParams newParams = (FrameLayout.LayoutParams) mPreviewViewMask.getLayoutParams();
                        newParams.width = ScreenUtils.dp2Px(96);
                        newParams.height = ScreenUtils.dp2Px(152);
                        newParams.bottomMargin = ScreenUtils.dp2Px(14);
                        newParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        mPreviewViewMask.setLayoutParams(newParams);

                        mPreviewViewMask.setVisibility(View.VISIBLE);

                        // The preview is lifted above the panels that are open: 260 dp with both
                        // face and more-control panels, 180 dp with face only, 80 dp with
                        // more-control only.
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

                        // The early push starts muted; the audio is turned on only when this
                        // player's own turn begins.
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
            // The local push stops at once, not after the delay, and a pull starts only when the
            // speaker is online.
            stopPush();
            if (!isOffline(number)) {
                mStopPushState = "stop for pull";
                startPull();
            }
        }
    }

    private void doSpeakingVoice(final int number, final int next) {
        boolean isMe = isMe(number);
        // The argument is true when someone else is speaking.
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
            postDelayed(mVoiceLevelRunnable, 150);
            onVoiceStart();
        } else {
            removeDelayed(mShowStopSpeakingBtnRunnable);
            onVoiceDone();

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideTvSpeaking();
                    // Only the next speaker is alerted, and only if it is still not their turn
                    // when the 3000 ms delay ends.
                    if (!isMe(mSpeakingNumber)) {
                        if (isMe(mNextSpeakingNumber)) {
                            vibrate();
                        }
                    }
                }
            }, 3 * 1000);
        }
    }

}
