package qsbk.app.werewolf.ui.room;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.MusicPlayer;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.PlayerAdapter;
import qsbk.app.werewolf.adapter.ReviewAdapter;
import qsbk.app.werewolf.adapter.StatusAdapter;
import qsbk.app.werewolf.dialog2.VoteResultDialog;
import qsbk.app.werewolf.leonids.SnowHelper;
import qsbk.app.werewolf.model.BaseMessage;
import qsbk.app.werewolf.model.BlackMarketeerVoteMessage;
import qsbk.app.werewolf.model.CountDownMessage;
import qsbk.app.werewolf.model.DayVoteMessage;
import qsbk.app.werewolf.model.GameOverMessage;
import qsbk.app.werewolf.model.NightMessage;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.ReviewItemMessage;
import qsbk.app.werewolf.model.ReviewMultiMessage;
import qsbk.app.werewolf.model.ReviewNewMessage;
import qsbk.app.werewolf.model.ReviewSingleMessage;
import qsbk.app.werewolf.model.RunForSheriffResultMessage;
import qsbk.app.werewolf.model.RunForSheriffVoteMessage;
import qsbk.app.werewolf.model.SheriffDecideSpeakingOrderMessage;
import qsbk.app.werewolf.model.SheriffDecideSpeakingOrderSetMessage;
import qsbk.app.werewolf.model.VoteMsg;
import qsbk.app.werewolf.model.VoteResultMessage;
import qsbk.app.werewolf.service.FlowViewService;
import qsbk.app.werewolf.ui.faceunity.EffectSelectGameView;
import qsbk.app.werewolf.ui.room.uihelper.MoreControlViewHelper;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.RecoveryHelper;
import qsbk.app.werewolf.utils.ThemeResources;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.videocall.VideoCallHelper;
import qsbk.app.werewolf.widget.AnimateButton;
import qsbk.app.werewolf.widget.GiftBox;
import qsbk.app.werewolf.widget.MarqueeTextSwitcher;
import qsbk.app.werewolf.widget.MultiEventAnimateButton;
import qsbk.app.werewolf.widget.SoundClickListener;
import qsbk.app.ye.videotools.camera.CameraHelper;
import qsbk.app.ye.videotools.player.VideoPlayer;

public class RoomFragment extends BaseRoomFragment implements VideoPlayer.OnErrorListener, VideoPlayer.OnInfoListener, CameraHelper.Callback {

    private MultiEventAnimateButton btnSheriff;

    protected MultiEventAnimateButton btnMoreContainer;
    /**
     * Keyed by player number, the same number that the vote, participant and result lists in
     * messages refer to.
     */
    private Map<Integer, Player> mPlayersMap;
    private boolean isGameOver;

    /**
     * Set by each day vote. It is true when the vote message carries a non-empty voted list.
     */
    public boolean mDayDrawVote;

    private AnimateButton btnOrderLeft;
    private AnimateButton btnOrderRight;

    protected MultiEventAnimateButton btnDone;

    private RecyclerView mMessagesRecyclerView;
    private ReviewAdapter mMessageAdapter;

    protected AnimateButton btnReview;
    /**
     * Holds one entry per review title, in the order the titles first appeared.
     */
    protected List<ReviewItemMessage> mItems;
    private TextView tvSpeakingTips;
    private MarqueeTextSwitcher mMarqueeTextSwitcher;

    private VideoCallHelper mPullAndPushHelper;

    protected ImageView ivAd;
    private GiftBox mGiftBox;

    protected AnimateButton btnGift;
    protected View mMoreTimeContainer;

    private MoreControlViewHelper mControlViewHelper;
    private EffectSelectGameView effectSelectView;


    private ImageView faceTrackingStatusImageView;


    private TextView tvStatus;

    private PlayerAdapter mPlayersLeftAdapter;
    private PlayerAdapter mPlayersRightAdapter;

    public StatusAdapter mStatusAdapter;

    /**
     * Entries with a null value are skipped.
     */
    private void clearPlayerRunForSheriff() {
        for (Integer number : mPlayersMap.keySet()) {
            Player player = mPlayersMap.get(number);
            if (player != null) {
                player.clearRunForSheriff();
            }
        }
    }

    private void doRunForSheriffResult(RunForSheriffResultMessage message) {
        // The flags are cleared before the new participant list is applied, so players missing
        // from the result lose their earlier candidate mark.
        clearPlayerRunForSheriff();
        showRunForSheriffPlayers(message.participants, true);
        closeInfoConfirmDialog();
    }

    /**
     * First hides the sheriff button. It is shown again, bound to cancel, only when showCancel is
     * true and the local player's user id is among the participants. With null participants no
     * flags change, but the adapters are still refreshed.
     */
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

    private void doRunForSheriff(final CountDownMessage message) {
        setRoomBackground(R.drawable.room_background_day);
        cancelBackgroundLightAnim();
        // The default background music is stopped before the sheriff music starts.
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
        // Fires when the countdown ends. The sheriff button is left showing only if it has been
        // rebound to "cancel_run_for_sheriff", which showRunForSheriffPlayers does when the local
        // player is a candidate. Otherwise it is hidden together with the done button.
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
     * Schedules the next remaining-time tick only while the night still has time left. Any pending
     * tick is removed first, so at most one is ever queued. Example: the night lasts 60 s and was
     * shown 40 s ago; with count 15, 40 + 15 = 55 < 60, so a tick is posted in 15 s. If it was
     * shown 50 s ago, 65 ≥ 60 and nothing is posted. With no night message, nothing is posted. A
     * null message counts as 0, which posts the tick with no delay.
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
     * Replaces the whole review list. Unlike doReviewMulti, it also calls release() and shows the
     * more container.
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

    private void doReviewSingle(final ReviewSingleMessage message) {
        addReviewMessage(message);
        if (mMessageAdapter != null) {
            mMessageAdapter.setGameOver(isGameOver());
            mMessageAdapter.notifyDataSetChanged();
        }
        mMessagesRecyclerView.smoothScrollToPosition(mItems.size());
    }

    /**
     * Rebuilds the review list from scratch. A null list leaves it empty.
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
     * Groups review entries by title: each distinct title gets one ReviewItemMessage, and later
     * messages with that title are appended to it. An existing group is removed and put back at
     * the same index, so groups keep the order in which their titles first appeared.
     * TextUtils.equals treats two null titles as equal, so untitled messages share one group. The
     * message is logged before the null check, so a null message is also logged.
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

    private void onVote(final CountDownMessage message) {
        clearPlayerSpeaking();

        mStopPushState = "stop for data";
        stopPullAndPush();
        startCountDown(message.count);

        mPlayersLeftAdapter.setVote(message.type);
        mPlayersRightAdapter.setVote(message.type);

        faceTrackingStatusImageView.setVisibility(View.GONE);

        hideTvSpeaking();

        // The timed vote clearing is skipped only when the local player is Cupid on night 1. In
        // every other case the votes are cleared once the countdown ends.
        if (mPlayerMe == null || !GameRoleAreaUtils.isCupid(mPlayerMe.role) || getNight() != 1) {
            postDelayed(mClearVoteRunnable, message.count * 1000);
        }
        // Each type below casts the message to its own subclass: 25 to DayVoteMessage, 57 to
        // RunForSheriffVoteMessage, 70 to SheriffDecideSpeakingOrderMessage (in doSpeakingOrder)
        // and 84 to BlackMarketeerVoteMessage. A message of any other class with one of these
        // types throws ClassCastException.
        switch (message.type) {
            // Case 18 has no break, so after closing the dialog it also runs every step of case
            // 89.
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
            case 25:
                WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_vote_tips, R.raw.bg_vote);
                showStatus(R.drawable.ic_status_vote);
                DayVoteMessage dayVoteMessage = (DayVoteMessage) message;
                // A non-empty voted list means this is a revote. The players in that list have
                // their vote flag cleared. Numbers missing from the map are ignored.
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
                    // isWatchUser() is false here, and mPlayerMe is dereferenced without a null
                    // check.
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

    private void doSpeakingOrder(final BaseMessage message) {
        showStatus(R.drawable.ic_status_sheriff_decide_speaking_order);
        WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_sheriff_decide_order);
        final SheriffDecideSpeakingOrderMessage msg = (SheriffDecideSpeakingOrderMessage) message;
        if (mPlayerMe != null && mPlayerMe.isSheriff()) {
            // A ViewStub is replaced on inflate, so findViewById returns null on later calls. The
            // stub is therefore inflated only once, and the same order buttons are reused after
            // that.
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
                    // The left choice is sent as -1 and the right choice as 1.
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
            // Stays 0 unless the local player's number matches msg.left or msg.right. Only a
            // positive number starts a stream.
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

    private void doBlackMarketeerVote(BlackMarketeerVoteMessage message) {
        // The status stub is inflated only on the first black-marketeer round. On later rounds the
        // stub is gone and the existing recycler is reused.
        ViewStub viewStub = (ViewStub) findViewById(R.id.stub_status);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.view_stub_status);
            viewStub.inflate();
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.status_recycler);
        recyclerView.setVisibility(View.VISIBLE);
        List<String> status_list=message.gifts;
        // The adapter and its click listener are created once. Later rounds only swap the items,
        // and the selection is cleared every round.
        if(mStatusAdapter==null){
            mStatusAdapter = new StatusAdapter(getContext(), status_list);
            mStatusAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {

                    int number = getSelectedItem();
                    // A vote is sent only while a player is selected, meaning a number > 0.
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

    private void doVoteResult(final VoteResultMessage msg) {
        hideStatus();
        if (!isWatchUser() && !isMeDead()) {
            btnDone.hideAndUnbindEventType();
        }

        clearPlayerSpeaking();
        startCountDown(msg.count);
        WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_vote_result_dialog);
        onInfoConfirm(msg, VoteResultDialog.class);
        // The dead-player update runs only for a single result and more than 7 s of countdown. It
        // fires after 7 s, once the dialog has been shown, and it changes msg in place: it stores
        // the sole result as msg.number and lowers msg.count by the 7 s already spent. Example:
        // count 15 gives updateDeadPlayer a count of 8.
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
        // Each result row is read as [number, role, …]. The fourth entry, when present, is the
        // experience shown for the local player. Integer.valueOf throws NumberFormatException on a
        // non-numeric entry.
        if (message.result != null) {
            for (int i = 0; i < message.result.size(); i++) {
                List<String> player = message.result.get(i);
                if(player==null||player.size()<1){
                    continue;
                }
                int number = Integer.valueOf(player.get(0));
                String role = player.get(1);
                Player p = mPlayersMap.get(number);
                if (p != null) {
                    p.offline = false;
                    // For a robber the revealed role goes into roleChoosed, and role is left
                    // unchanged.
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

        // Only one of the two is done: an open control panel is closed, and otherwise the
        // back-home control is shown.
        if (mControlViewHelper != null && mControlViewHelper.isMoreControlViewShown()) {
            mControlViewHelper.hideMore();
        } else {
            showBackHome();
        }
        // Voice chat is joined only after the game-over sound has finished, and only if the
        // activity is still alive and not finishing.
        showGameOverStatus(message, new MusicPlayer.OnPlayCompleteListener() {
            @Override
            public void onComplete() {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    joinVoiceChat();
                }
            }
        }, false);

        // The experience animation is skipped in the ranking theme and for watchers. expToMe stays
        // 0 unless the local player's row has at least four entries.
        if (!ThemeResources.isRankingTheme() && !isWatchUser()) {
            showIncreaseExpAnim(expToMe, false);
        }

        showAgain();

        // Other components are told the game has ended through a local "game_over" broadcast whose
        // "data" extra carries message.win.
        Intent intent = new Intent();
        intent.setAction("game_over");
        intent.putExtra("data", message.win);

        LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).sendBroadcast(intent);
    }

    //每晚时限
    private Runnable mRemainCountDownRunnable;
    private NightMessage mNightMessage;

    private Runnable mClearVoteRunnable;
    private Runnable mShowStopSpeakingBtnRunnable;


    private SnowHelper mSnowHelper;

    private String mStopPushState;

}
