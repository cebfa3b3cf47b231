package qsbk.app.werewolf.ui.room;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.List;
import java.util.Map;
import qsbk.app.core.utils.Logger;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.adapter.PlayerSeatAdapter;
import qsbk.app.werewolf.dialog2.BlackMarketeerGiftDialog;
import qsbk.app.werewolf.dialog.confirm.DeadInfoDialog;
import qsbk.app.werewolf.dialog2.DoctorSaveDialog;
import qsbk.app.werewolf.dialog2.DoctorSaveMultiDialog;
import qsbk.app.werewolf.dialog2.GiftInfoDialog;
import qsbk.app.werewolf.dialog.confirm.GuardDialog;
import qsbk.app.werewolf.dialog2.PoisonTargetDialog;
import qsbk.app.werewolf.dialog2.RoleConfirmDialog;
import qsbk.app.werewolf.dialog2.SeerCheckResultDialog;
import qsbk.app.werewolf.dialog2.ShowRoleDialog;
import qsbk.app.werewolf.model.BaseMessage;
import qsbk.app.werewolf.model.BlackMarketeerGiftMessage;
import qsbk.app.werewolf.model.CommentMessage;
import qsbk.app.werewolf.model.CommentMsg;
import qsbk.app.werewolf.model.CountDownMessage;
import qsbk.app.werewolf.model.CupidChooseLoverResultMessage;
import qsbk.app.werewolf.model.CupsMessage;
import qsbk.app.werewolf.model.DayDeadMessage;
import qsbk.app.werewolf.model.DayMessage;
import qsbk.app.werewolf.model.DeadMessage;
import qsbk.app.werewolf.model.DoctorSaveMultiMessage;
import qsbk.app.werewolf.model.ErrorMessage;
import qsbk.app.werewolf.model.GameOverMessage;
import qsbk.app.werewolf.model.GunKillMessage;
import qsbk.app.werewolf.model.ImageRecoveryMessage;
import qsbk.app.werewolf.model.Message;
import qsbk.app.werewolf.model.NightMessage;
import qsbk.app.werewolf.model.NoticeContentAndBackground;
import qsbk.app.werewolf.model.OntimeToRunForSheriffMessage;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.ReviewMultiMessage;
import qsbk.app.werewolf.model.ReviewNewMessage;
import qsbk.app.werewolf.model.ReviewSingleMessage;
import qsbk.app.werewolf.model.RobRoleOntimeMessage;
import qsbk.app.werewolf.model.RobberChooseRoleMessage;
import qsbk.app.werewolf.model.RunForSheriffResultMessage;
import qsbk.app.werewolf.model.RunForSheriffVoteResultMessage;
import qsbk.app.werewolf.model.SeerCheckResultMessage;
import qsbk.app.werewolf.model.ShowLoverAndRobber;
import qsbk.app.werewolf.model.ShowRoleMessage;
import qsbk.app.werewolf.model.SpeakingMessage;
import qsbk.app.werewolf.model.StreamAddressMessage;
import qsbk.app.werewolf.model.VoteMessage;
import qsbk.app.werewolf.model.VoteResultMessage;
import qsbk.app.werewolf.model.WatcherCountMessage;
import qsbk.app.werewolf.model.WolfPlayerMessage;
import qsbk.app.werewolf.ui.room.uihelper.MoreControlViewHelper;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.MultiEventAnimateButton;
import qsbk.app.werewolf.widget.RobRoleView;
import qsbk.app.ye.videotools.render.FaceUnityRenderer;
import qsbk.app.ye.videotools.camera.CameraRenderer;

/**
 * 游戏主界面
 */
public class RoomFragment extends BaseRoomFragment implements
        FaceUnityRenderer.OnSystemErrorListener, FaceUnityRenderer.OnTrackingStatusChangedListener, CameraRenderer.RendererCallback {

    /**
     * Seats are split into left and right columns, and also indexed by seat number in mPlayersMap.
     * handleMessage does nothing until all three are set.
     */
    private List<Player> mPlayersLeft;
    private List<Player> mPlayersRight;
    private Map<Integer, Player> mPlayersMap;

    protected MultiEventAnimateButton btnDone;
    private MultiEventAnimateButton btnSheriff;

    private PlayerSeatAdapter mPlayersLeftAdapter;
    private PlayerSeatAdapter mPlayersRightAdapter;

    private DayMessage mDayMessage;
    /**
     * Seat number of the current speaker. Case 69 compares it with the local player.
     */
    private int mSpeakingNumber;

    private MoreControlViewHelper mControlViewHelper;

    private Runnable mShowStopSpeakingBtnRunnable;

    //观战人数
    private TextView tvWatcherCount;
    private ImageView ivWatcherEye;

    //听众人数
    private int mAudiencesCount;

    //天黑 / 天亮
    private TextView tvStatus;

    private List<String> mReceiveUrls;
    private String mPublishUrl;
    /**
     * Type of the previous message handled, read by case 77 to time the death sound.
     */
    private int mLastMsgType;

    private RoleConfirmDialog mRoleConfirmDialog;

    private RobRoleView mRobRoleView;

    private RecyclerView mBarrageLayout;
    private SelectableAdapter mBarrageAdapter;
    private List<CommentMessage> mBarrageItems;

    /**
     * Dispatches on the numeric msg.type. Each cast assumes the server sent the matching message
     * class for that type; a mismatch throws ClassCastException.
     */
    @Override
    protected void handleMessage(BaseMessage msg) {
        // Every message is ignored until both seat lists and the seat map exist. Many cases below
        // dereference them without further checks.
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
            case 5: {
                updateSeat((Message) msg);
                // From role assignment onward, both seat adapters hide offline markers.
                mPlayersLeftAdapter.setHideOffline(true);
                mPlayersRightAdapter.setHideOffline(true);
                // Sound, countdown and role dialog happen only when the message's seat number is
                // the local player.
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
            case 24: {
                if (mPlayersMap != null && mPlayersMap.get(((SpeakingMessage) msg).number) != null && GameRoleAreaUtils.isWolfFamily((mPlayersMap.get(((SpeakingMessage) msg).number).role))) {
                    clearPlayerRunForSheriff();
                    btnSheriff.hideAndUnbindEventType();
                    closeInfoConfirmDialog();
                    // -1 clears the selection in both seat adapters.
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
                // 5 * 1000 = 5000 ms, so the seer result dialog closes itself five seconds after
                // opening.
                int number = 5 * 1000;
                showStatus(R.drawable.ic_status_night);
                SeerCheckResultMessage message = (SeerCheckResultMessage) msg;
                if (mPlayersMap.containsKey(message.number)) {
                    Player player = mPlayersMap.get(message.number);
                    if (player != null) {
                        // A seat's role is overwritten only while it is unknown or already a check
                        // mark. A role shown by other means is never replaced by "wolf_checked" or
                        // "golden_water".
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
            case 17:
            case 93: {
                CountDownMessage message = (CountDownMessage) msg;
                // A number of 0 plays no sound, but the countdown and DoctorSaveDialog still run.
                if (message.number != 0) {
                    WerewolfMusicManager.getInstance().playNumberMusic(message.number);
                    WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_doctor_save_ask);
                }
                startCountDown(message.count);
                onInfoConfirm(message, DoctorSaveDialog.class);
                doRemainCountDown(message);
                break;
            }
            // Type 25 cancels the background light animation, then falls through to the same
            // onVote call as 18, 20, 21, 22 and 53.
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
            // Type 92 falls through twice, into 29 and then 83. It hides the done button and
            // records the last guard number on the left adapter only. Case 29 adds
            // doRemainCountDown, and all three types end by opening GuardDialog with a countdown.
            case 92:
                btnDone.hideAndUnbindEventType();
                mPlayersLeftAdapter.setLastGuardNumber(((CountDownMessage) msg).number);
            // Type 29 falls into 83, so it also clears speaking, starts the countdown and opens
            // GuardDialog. showStatus is applied twice on this path.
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
            case 30:
                if (isWatchUser()) {
                    initComment();
                    showBackHome();
                }
                break;
            case 107:
                super.doError((ErrorMessage) msg);
                break;
            case 38: {
                StreamAddressMessage streamAddressMessage = (StreamAddressMessage) msg;
                mPullTemplate = streamAddressMessage.pullTemplate;
                mReceiveUrls = streamAddressMessage.getPullAddresses();
                mPublishUrl = streamAddressMessage.getPushAddress();
            }
            // This break sits outside the block but still ends case 38. It stores the pull
            // template, pull list and push address without starting any stream.
            break;
            case 42: {
                // mPlayerMe may be null, for example for a watcher; the dead mark is then skipped,
                // but the rest still runs.
                if (mPlayerMe != null) {
                    updateDeadPlayer(mPlayerMe.number, true);
                }
                if (mControlViewHelper != null) {
                    mControlViewHelper.enableType(MoreControlViewHelper.SettingType.TYPE_EXPOSE, false);
                }
                // If the more-controls panel is open, it is only hidden. Back-home is shown only
                // when the panel was closed.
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
                if (mBarrageLayout != null) {
                    mBarrageItems.add((CommentMessage) msg);
                    mBarrageAdapter.notifyDataSetChanged();
                    // Only handled once the barrage layout exists; otherwise the comment is
                    // dropped, not queued.
                    mBarrageLayout.smoothScrollToPosition(mBarrageItems.size());
                }
                break;
            case 51: {
                mAudiencesCount = ((WatcherCountMessage) msg).count;
                tvWatcherCount.setText(String.valueOf(mAudiencesCount));
                // The eye icon and count are hidden whenever the count is 0 or below.
                ivWatcherEye.setVisibility(mAudiencesCount > 0 ? View.VISIBLE : View.GONE);
                tvWatcherCount.setVisibility(mAudiencesCount > 0 ? View.VISIBLE : View.GONE);
                break;
            }
            case 55: {
                doRunForSheriff((CountDownMessage) msg);
                break;
            }
            // No break: type 57 plays the vote sounds, hides the sheriff button and closes any
            // info dialog, then falls into 61/62/70 to run onVote.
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
                // speaking is forced to 0 on every type 66, whatever an earlier day message held.
                mDayMessage.speaking = 0;
                startCountDown(mDayMessage.count);
                doDead(mDayMessage);
                clearPlayerRunForSheriff();
                notifyDataSetChanged();

                // Cancels a pending show-stop-speaking-button callback so it cannot reappear after
                // the day ends.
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
                // This runs only when the local player is both dead and a wolf. For anyone else,
                // type 69 just marks the seat and plays the sound.
                if (isMeDead() && isMeWolf()) {
                    btnSheriff.hideAndUnbindEventType();
                    // The pending stop-speaking callback is cancelled only when this dead wolf is
                    // not the current speaker.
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
                // A null or empty dead list is skipped, and no refresh is done for it.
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
                        // The lover is appended to the same message object passed to onInfoConfirm
                        // below, so the dialog gets the lover among the dead. A lover of 0 skips
                        // this whole block.
                        message.deads.add(message.lover);
                        updateDeadPlayer(message.lover, false);
                        if (mPlayersMap.get(message.lover) != null) {
                            // deathType is set only when the lover's seat is in the map.
                            mPlayersMap.get(message.lover).deathType = 1;
                        }
                        // The expose option is disabled and back-home and comments are shown only
                        // when the local player, not a watcher, is the lover.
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
            case 115:
                doGift(msg);
                break;
            case 116:
                doBalance(msg);
                break;
            case 120:
                // The toast is shown even when the rob view was never created.
                if (mRobRoleView != null) this.mRobRoleView.setVisibility(View.GONE);
                ToastUtils.show("恭喜，身份已抢到！");
                break;
            case 111:
                doUseMoreTimeCardResult(msg);
                break;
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
                // The sheriff button reappears only for a non-watching local player listed among
                // the participants.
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
            case 86: {
                btnDone.hideAndUnbindEventType();
                showStatus(R.drawable.ic_status_night);
                // Players not in the map are skipped; the countdown and dialog still run.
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
            case 87:
                // With no local player, the gift is not stored, but the sound and dialog still
                // run.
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
            case 136: {
                NoticeContentAndBackground background = (NoticeContentAndBackground) msg;
                // The waiting drawable is used only when backgroundType is 1 and getNight()
                // returns 1; every other combination shows the plain night status.
                showStatus(background.backgroundType == 1 && getNight() == 1 ? R.drawable.ic_status_night_wait
                        : R.drawable.ic_status_night);
                // An empty or null content keeps whatever text tvStatus already had.
                if (!TextUtils.isEmpty(background.content)) {
                    tvStatus.setText(background.content);
                    tvStatus.setVisibility(View.VISIBLE);
                }
                if (!isWatchUser()) {
                    // Watchers never start the remaining countdown here.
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
        // Recorded after every message, including unmatched types. Case 77 reads it on the next
        // call to learn whether a gun kill (78) or type 23 came just before. Messages dropped by
        // the early return are not recorded.
        mLastMsgType = msg.type;
    }

    /**
     * Marks the robber and the lovers on their seats. Numbers not found in the seat map are
     * skipped.
     */
    private void showRobberAndLover(ShowLoverAndRobber msg) {
        Player player = mPlayersMap.get(msg.robberNumber);
        if (player != null) {
            // The robber's current role is kept in roleChoosed before being replaced by "R", so it
            // is not lost.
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
}
