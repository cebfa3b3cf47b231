package qsbk.app.werewolf.ui.room;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Map;
import qsbk.app.werewolf.AppController;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.PlayerSeatAdapter;
import qsbk.app.werewolf.dialog2.RoleConfirmDialog;
import qsbk.app.werewolf.dialog.SimpleDialog;
import qsbk.app.werewolf.dialog.UserInfoDialog;
import qsbk.app.werewolf.model.BaseMessage;
import qsbk.app.werewolf.model.CommentMsg;
import qsbk.app.werewolf.model.DayMessage;
import qsbk.app.werewolf.model.Message;
import qsbk.app.werewolf.model.MoreTimeMessage;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.RoleLabel;
import qsbk.app.werewolf.ui.faceunity.EffectSelected;
import qsbk.app.werewolf.ui.pay.PayActivity;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.AnimateButton;
import qsbk.app.werewolf.widget.AudiencesView;
import qsbk.app.werewolf.widget.MultiEventAnimateButton;
import qsbk.app.ye.videotools.faceunity.FaceUnityRenderer;
import qsbk.app.ye.videotools.camera.CameraRenderer;
import qsbk.app.core.model.GiftItem;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.GameConfigCache;
import qsbk.app.werewolf.utils.KeyboardUtils;
import qsbk.app.werewolf.utils.ThemeResources;
import qsbk.app.werewolf.videocall.VideoCallHelper;

public class RoomFragment extends BaseRoomFragment implements FaceUnityRenderer.OnSystemErrorListener, FaceUnityRenderer.OnTrackingStatusChangedListener, CameraRenderer.RendererCallback {

    private Map<Integer, Player> mPlayersMap;
    private Map<Integer, RoleLabel> mPlayersLabel;      // 角色标记
    private ArrayList<RoleLabel> mLabels; //角色标记

    private PlayerSeatAdapter mPlayersLeftAdapter;
    private PlayerSeatAdapter mPlayersRightAdapter;
    protected MultiEventAnimateButton btnDone;
    protected AnimateButton btnReview;
    protected MultiEventAnimateButton btnMoreContainer;


    private AudiencesView mAudiencesView;
    private EditText mCommentET;

    private RelativeLayout mCommentLayout;
    private DayMessage mDayMessage;
    private View tvSpeakingLayout;
    private View tvSpeakingRunning1;
    private View tvSpeakingRunning2;
    private boolean isGameOver;
    private View llAction;
    private View llMessages;

    private AnimatorSet mSpeakAnim;
    private RoleConfirmDialog mRoleConfirmDialog;
    private int mLastNetworkNumber;//网络切换的时候需要的记录的number
    private VideoCallHelper mPullAndPushHelper;
    private PhoneStateListener mLivePhoneStateListener;
    private FaceUnityRenderer fuRenderer;
    private ImageView faceTrackingStatusImageView;
    private TextView systemErrorTextView;
    private   int mSpeakingNumber;

    /**
     * Only a role above 0 other than 28 or 61 selects the seat. A dead player may still select for
     * roles 22, 90 and 62; all other clicks fall through to the sound or dialog branch below.
     */
    public void doAvatarClicked(int number, int role) {
        if (role > 0
                && role != 28
                && role != 61
                && mPlayerMe != null
                && (!mPlayerMe.isDead() || (mPlayerMe.isDead() && (role == 22 || role == 90 || role == 62)))) {
            // Both seat columns get the same number so the highlight shows whichever side the seat
            // is on.
            mPlayersLeftAdapter.setSelectItem(number);
            mPlayersRightAdapter.setSelectItem(number);

            switch (role) {
                case 18:
                case 89:
                    Player player = mPlayersMap.get(number);
                    // An idiot whose role no longer needs hiding cannot be targeted this way: only
                    // the press sound plays, and btnDone, votes and countdown are left as they
                    // were.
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

            // Runs after every case so the new selection is drawn, including the idiot case that
            // breaks out early.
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

                // Marks are reset on the shared list on every click. Only the label matching the
                // clicked seat's role stays marked; with no label for that seat, none do.
                for(RoleLabel temp : mLabels) {
                    temp.isMarked = (label != null && TextUtils.equals(temp.role, label.role));
                }

                final UserInfoDialog dialog = new UserInfoDialog(this, mPlayersMap.get(number), mLabels, isGameOver());
                dialog.show();
            }
        }
    }
    /**
     * True only on night 1 of the ranking theme, before any day message has arrived.
     */
    public boolean isRankingFirstNight(){
        return  ThemeResources.isRankingTheme()&&getNight()==1&&mDayMessage==null;
    }

    protected void showOrHideReview() {
        btnReview.setSelected(!btnReview.isSelected());
        llMessages.setVisibility(btnReview.isSelected() ? View.VISIBLE : View.GONE);
    }

    /**
     * With no card and too little balance, the pay prompt comes first, even when it is not my
     * turn. With enough balance or a card, the request is sent only during my own speaking turn.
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
     * Passed as a one-off dialog, so it is not tracked and a later confirm dialog will not dismiss
     * it.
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

    private void showConfirmDialog(String message, String title1, String title2, final Runnable action) {
        showConfirmDialog(message, title1, title2, action, false);
    }
    /**
     * Only the tracked dialog is closed first. One-off dialogs are never stored, so they can stay
     * open alongside a new one.
     */
    private void showConfirmDialog(String message, String title1, String title2, final Runnable action, boolean isOnceDialog) {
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
        // The dialog is stored only after show(), and only when it is not one-off.
        dialog.message(message).positiveAction(title1).negativeAction(title2).show();;
        if(!isOnceDialog) {
            mSimpleConfirmDialog = dialog;
        }
    }

    private void toPayActivity() {
        mNeedShowFlowWindow = false;
        PayActivity.launch(getActivity());
    }

    private void doUseMoreTimeCardResult(BaseMessage baseMessage) {
        closeInfoConfirmDialog();
        MoreTimeMessage moreTimeMessage = (MoreTimeMessage) baseMessage;
        // The countdown restarts from the count the message carries rather than being extended
        // locally.
        startCountDown(moreTimeMessage.count);
        if(moreTimeMessage.giftId > 0) {// 如果是礼物换的时间
            GiftItem item = GameConfigCache.getInstance().findGift(moreTimeMessage.giftId);
            // A gift id missing from the cache still gives a readable toast by using a generic
            // name.
            String giftName = item == null ? "礼物" : item.gn;
            ToastUtils.show(JsonUtils.getInstance().getAppContext().getString(R.string.use_gift_more_time, moreTimeMessage.number, giftName, moreTimeMessage.addedTime));
        }else {
            ToastUtils.show(JsonUtils.getInstance().getAppContext().getString(R.string.use_card_more_time, moreTimeMessage.number, moreTimeMessage.addedTime));
        }
    }

    private void doComment() {
        // Trimmed, so input of only spaces counts as empty and is kept in the box.
        String msg = mCommentET.getText().toString().trim();
        if (TextUtils.isEmpty(msg)) {
            ToastUtils.show(getString(R.string.comment_empty));
            return;
        }
        sendMessage(CommentMsg.create(msg));
        mCommentET.setText("");
    }

    private void hideComment() {
        // Any of these views may not be bound yet; hiding is skipped entirely rather than done in
        // part.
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

    private void onBtnDoneClick() {
        btnDone.hideAndUnbindEventType();
        hideTvSpeaking();
        hideStatus();
        clearPlayerSpeaking();
    }

    private void hideTvSpeaking() {
        // Cancelled and dropped so the next showTvSpeaking builds a new set instead of restarting
        // a stale one.
        if (mSpeakAnim != null) {
            mSpeakAnim.cancel();
            mSpeakAnim = null;
        }
        tvSpeakingLayout.setVisibility(View.GONE);
    }

    private void showTvSpeaking() {
        tvSpeakingLayout.setVisibility(View.VISIBLE);
        // Each runner travels a full screen width and back, in opposite directions, over 2 s. On a
        // 1080 px screen the first goes 0 → 1080 → 0 and the second 0 → -1080 → 0.
        int distance1 = ScreenUtils.getScreenWidth() + 0;
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(tvSpeakingRunning1, "translationX", 0, distance1, 0);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(tvSpeakingRunning2, "translationX", (-1 * 0), -distance1, (-1 * 0));
        if (mSpeakAnim == null) {
            mSpeakAnim = new AnimatorSet();
        }
        mSpeakAnim.playTogether(animator1, animator2);
        mSpeakAnim.setDuration(2000L);
        mSpeakAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        mSpeakAnim.start();
    }

    @Override
    public void onBackPressed() {

        // Back closes one overlay per press, in this order: gift box, audiences, comment box. Only
        // when none is visible does it leave the room.
        if(findViewById(R.id.gift_box).getVisibility() == View.VISIBLE){
            findViewById(R.id.gift_box).setVisibility(View.GONE);
        }else if (mAudiencesView.getVisibility() == View.VISIBLE) {
            mAudiencesView.setVisibility(View.GONE);
        } else if (mCommentLayout != null && mCommentLayout.getVisibility() == View.VISIBLE) {
            // Unlike hideComment, this keeps the typed text and leaves btnDone and the keyboard
            // untouched.
            llAction.setVisibility(View.VISIBLE);
            btnMoreContainer.setVisibility(View.VISIBLE);
            mCommentLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void finish() {
        // The phone listener is unregistered and the video helper released before release() and
        // super.finish().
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

    @Override
    protected boolean isForceQuitRequired() {
        // Leaving needs a forced quit only for a seated, living player while the game is still
        // running.
        return !isWatchUser() && !isMeDead() && !isGameOver();
    }

    @Override
    protected void onNetworkConnected() {
        super.onNetworkConnected();

        doEnableSaveTrafficModeIfNeed(true);
    }

    @Override
    protected void onNetworkDisconnected() {
        super.onNetworkDisconnected();

        // The speaker at the moment the connection drops is kept for use once the network returns.
        mLastNetworkNumber = mSpeakingNumber;

    }

    public RoleLabel getRoleLabel(int position) {
        // Seats without a label give null.
        return mPlayersLabel.containsKey(position) ? mPlayersLabel.get(position) : null;
    }

    @Override
    public void onTrackingStatusChanged(final int status) {
        // The view change is posted rather than done in the renderer callback, and the view may
        // not be bound yet.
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

    public void restoreEffectStateDeley() {
        // The saved effects are applied 5 s (5 × 1000 ms) after the call.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                restoreEffectState();
            }
        }, 5 * 1000);
    }

    public void restoreEffectState() {
        // The selection is read from the cache under "effect_selected". A missing or empty entry,
        // or no renderer, leaves the current effects unchanged.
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
