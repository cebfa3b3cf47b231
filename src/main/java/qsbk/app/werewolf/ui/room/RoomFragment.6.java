package qsbk.app.werewolf.ui.room;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.facebook.drawee.view.SimpleDraweeView;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import qsbk.app.core.model.GiftItem;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.PlayerSeatAdapter;
import qsbk.app.werewolf.dialog2.ConfirmDialog;
import qsbk.app.werewolf.dialog2.OfflinePunishDialog;
import qsbk.app.werewolf.dialog2.SheriffBadgeDialog;
import qsbk.app.werewolf.dialog2.SheriffResultDialog;
import qsbk.app.werewolf.dialog2.SheriffVoteDrawDialog;
import qsbk.app.werewolf.dialog2.VoteResultDialog;
import qsbk.app.werewolf.leonids.SnowHelper;
import qsbk.app.werewolf.model.BalanceMessage;
import qsbk.app.werewolf.model.BaseMessage;
import qsbk.app.werewolf.model.BlackMarketeerSkillMessage;
import qsbk.app.werewolf.model.CountDownMessage;
import qsbk.app.werewolf.model.CupidChooseLoverMessage;
import qsbk.app.werewolf.model.CupidChooseLoverResultMessage;
import qsbk.app.werewolf.model.ErrorMessage;
import qsbk.app.werewolf.model.GiftMessage;
import qsbk.app.werewolf.model.OntimeToRunForSheriffMessage;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.PropsMessage;
import qsbk.app.werewolf.model.RobRoleMessage;
import qsbk.app.werewolf.model.RobRoleOntimeMessage;
import qsbk.app.werewolf.model.RobberChooseRoleMessage;
import qsbk.app.werewolf.model.RoleLabel;
import qsbk.app.werewolf.model.RunForSheriffVoteResultMessage;
import qsbk.app.werewolf.model.VoteMessage;
import qsbk.app.werewolf.model.WolfPlayerMessage;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.faceunity.EffectItem;
import qsbk.app.werewolf.ui.faceunity.EffectSelectGameView;
import qsbk.app.werewolf.ui.gift.large.LargeGiftLayout;
import qsbk.app.werewolf.ui.pay.PayActivity;
import qsbk.app.werewolf.ui.room.animhelper.CupidAnimView;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.GameConfigCache;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.ImageLoader;
import qsbk.app.werewolf.utils.ThemeResources;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.widget.GiftBox;
import qsbk.app.werewolf.widget.GiftLayout;
import qsbk.app.werewolf.widget.MultiEventAnimateButton;
import qsbk.app.werewolf.widget.RobRoleView;
import qsbk.app.werewolf.widget.SoundClickListener;
import qsbk.app.werewolf.widget.game.RobberChooseRoleView;
import qsbk.app.ye.videotools.camera.CameraRenderer;
import qsbk.app.ye.videotools.render.FaceUnityRenderer;

/**
 * Game room screen. Server game messages and local UI events, delivered through EventBus on the
 * main thread, update the seat adapters, dialogs, gifts and the face-sticker renderer. Most player
 * state is keyed by seat number.
 */
public class RoomFragment extends BaseRoomFragment implements FaceUnityRenderer.OnSystemErrorListener, FaceUnityRenderer.OnTrackingStatusChangedListener, CameraRenderer.RendererCallback {

    private LargeGiftLayout mLargeGiftLayout;

    private boolean isGameOver, isFirstChoose;

    //player数据
    private Map<Integer, Player> mPlayersMap;
    /**
     * Holds only labels whose isMarked flag is set. An unmarked label removes the seat's entry
     * instead of being stored.
     */
    private Map<Integer, RoleLabel> mPlayersLabel;
    /**
     * mSpeakingNumber and mNextSpeakingNumber gate sticker use and recharging. Only the current or
     * next speaker sees sticker effects applied.
     */
    private int mSpeakingNumber;    //当前发言的人的number
    private int mNextSpeakingNumber;//将要发言的人的number

    private GiftLayout mGiftLayout;
    private GiftBox mGiftBox;

    private RobRoleView mRobRoleView;
    private RobberChooseRoleView robberChooseRoleView;

    private CupidAnimView mCupidAnimView;
    private SnowHelper mSnowHelper;

    protected MultiEventAnimateButton btnMoreContainer;
    protected MultiEventAnimateButton btnDone;

    private MultiEventAnimateButton btnSheriff;

    private TextView tvStatus;
    private PlayerSeatAdapter mPlayersLeftAdapter, mPlayersRightAdapter;

    private EffectSelectGameView effectSelectView;
    private FaceUnityRenderer fuRenderer;

    /**
     * The first two keys of loverMap are taken as the lover seats. With fewer than two keys, the
     * array access throws and the catch skips the animation. doRemainCountDown still runs in every
     * case.
     */
    private void doCupidChooseLoverConfirm(CupidChooseLoverResultMessage msg) {

        Object[] numbers = msg.loverMap.keySet().toArray();
        try {
            int number1 = Integer.parseInt(numbers[0].toString());
            int number2 = Integer.parseInt(numbers[1].toString());

            // Both seat adapters are cleared before the animation starts, so the lover animation
            // uses fresh seat views.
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
     * wolfs and roles are parallel lists. The same index gives a seat and its role, so nothing is
     * applied unless their sizes match.
     */
    private void doWolfKnowEachOther(WolfPlayerMessage msg) {
        if (msg.wolfs != null && msg.roles != null && msg.wolfs.size() == msg.roles.size()) {
            for (int i = 0; i < msg.wolfs.size(); i++) {
                int number = msg.wolfs.get(i);
                Player player = mPlayersMap.get(number);
                if (player != null) {
                    // Our own role is never overwritten by this message. Only the other wolves'
                    // roles are revealed.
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
     * Does nothing until mPlayerMe is known. The lover flag is set on both seats, but loverMap
     * roles are copied only onto the other players.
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
     * The countdown starts even when no roles arrive. The picker is shown only for a non-empty
     * role list.
     */
    private void doRobberChooseRoleMessage(RobberChooseRoleMessage message) {
        startCountDown(message.count);
        hideStatus();
        if (message.roles != null && message.roles.size() > 0) {
            if (robberChooseRoleView == null) {
                // A ViewStub removes itself from the hierarchy once inflated, so a second lookup
                // returns null. The null check lets this run again safely after a recreated view.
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
     * Unboxes "type" with a cast, so every poster must put an Integer under that key. Negative
     * types are local UI events here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Map<String, Object> map) {
        Object type = map.get("type");
        if (type == null) {
            return;
        }
        switch ((int) type) {
            case -1003: {//显示隐藏雪花
                if (mSnowHelper != null) {
                    // Snow starts only at night and is cancelled only if it is actually running.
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
                // A null item means "no sticker" and resets the renderer to "none".
                if (item == null) {
                    if (fuRenderer != null) {
                        fuRenderer.onEffectItemSelected("none");
                    }
                    break;
                }
                if (item.pri > 0 && !item.payed) {
                    // When the balance is too low, the current speaker only gets a toast. Opening
                    // the pay screen is blocked while speaking.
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
                                        // Suppresses the floating window while the pay screen is
                                        // open.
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
                                                    // Both values come from the purchase response. A
                                                    // missing "balance" sets the local balance to 0.
                                                    AccountManager.getInstance().setBalance(result.optInt("balance", 0));
                                                    GameConfigCache.getInstance().setEffectPayed(result.optInt("stickerid", 0), item.label);
                                                    // Marks the item as paid locally as well as in the
                                                    // cache, so the next selection takes the "use"
                                                    // branch without asking to buy again.
                                                    item.setPayed();
                                                    if (effectSelectView != null) {
                                                        effectSelectView.refreshData(item);
                                                    }
                                                    // After buying, the sticker is applied without
                                                    // checking who is speaking.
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

            case 133: {//丘比特选择情侣
                Player player = (Player) map.get("player");
                sendMessage(CupidChooseLoverMessage.create(player.number));
                if (mPlayersMap.get(player.number) != null) {
                    mPlayersMap.get(player.number).isLoverSelected = true;
                    notifyDataSetChanged();
                }
                // Only the first pick of a round plays the first-lover animation. Later picks are
                // just sent and flagged on the seat. isFirstChoose must be set true again
                // elsewhere for the next round.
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
                // The back button replaces "more" once the game is over, or when we are dead and
                // not the current speaker.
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
     * Flies the gift image from the sender rect to the receiver's avatar, then pulses the receiver
     * seat.
     */
    protected void showGiftExtraAnim(Rect rect, GiftMessage message) {
        View playerView = getPlayerView(message.number);
        if (playerView != null) {
            Rect targetRect = new Rect();
            playerView.findViewById(R.id.avatar).getGlobalVisibleRect(targetRect);

            // This is the offset between the two rect centres, using integer division. For
            // example, a target spanning 100..200 and a source spanning 0..40 give (300 - 40) / 2
            // = 130 px.
            int tranX = (targetRect.left + targetRect.right - rect.left - rect.right) / 2;
            int tranY = (targetRect.top + targetRect.bottom - rect.top - rect.bottom) / 2;

            ImageView giftIv = (ImageView) findViewById(R.id.iv_gift);
            SimpleDraweeView draweeView = (SimpleDraweeView) giftIv;
            ImageLoader.getInstance().loadAvatar(draweeView, message.getGiftUrl(), ImageLoader.getInstance().getTransparentOverlayDrawable());
            giftIv.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) giftIv.getLayoutParams();
            // The image is placed at the source rect's top-left, so the translation is measured
            // from there.
            int topMargin = rect.top;
            int leftMargin = rect.left;
            params.topMargin = topMargin;
            params.leftMargin = leftMargin;
            giftIv.setLayoutParams(params);
            // The keyframes move halfway, then fully, then hold at the target. Alpha stays at 1
            // until the last segment, so the gift fades and shrinks to 0 at the avatar.
            ObjectAnimator translateX = ObjectAnimator.ofFloat(giftIv, "translationX", 0, tranX / 2, tranX, tranX);
            ObjectAnimator translateY = ObjectAnimator.ofFloat(giftIv, "translationY", 0, tranY / 2, tranY, tranY);
            ObjectAnimator scaleGiftX = ObjectAnimator.ofFloat(giftIv, "scaleX", 1.0f, 0.85f, 0.7f, 0f);
            ObjectAnimator scaleGiftY = ObjectAnimator.ofFloat(giftIv, "scaleY", 1.0f, 0.85f, 0.7f, 0f);
            ObjectAnimator alphaGift = ObjectAnimator.ofFloat(giftIv, "alpha", 1.0f, 1.0f, 1.0f, 0f);

            ObjectAnimator scalePlayerX = ObjectAnimator.ofFloat(playerView, "scaleX", 1.0f, 1.1f, 1.0f, 0.9f, 1.0f);
            ObjectAnimator scalePlayerY = ObjectAnimator.ofFloat(playerView, "scaleY", 1.0f, 1.1f, 1.0f, 0.9f, 1.0f);
            // The pulse starts at 240 ms and runs for 480 ms, ending at 720 ms. That is well after
            // the 440 ms gift flight, so the gift view is hidden only after both have finished.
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
                    // The listener can fire after the fragment's view is destroyed, so the view is
                    // checked before hiding the gift image.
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

    private void doRobRoleOntime(BaseMessage message) {
        RobRoleOntimeMessage robRoleOntimeMessage = (RobRoleOntimeMessage) message;
        if (mRobRoleView != null && !TextUtils.isEmpty(robRoleOntimeMessage.role)) {
            mRobRoleView.onOntimeUpdate(robRoleOntimeMessage);
        }
    }



    /**
     * A balance change can change whether the more-time button applies, so the button state is
     * refreshed.
     */
    private void doBalance(BaseMessage message) {
        BalanceMessage balanceMessage = (BalanceMessage) message;
        AccountManager.getInstance().setBalance(balanceMessage.balance);
        showMoreTimeBtn();
    }

    private void doGift(BaseMessage message) {
        GiftMessage giftMessage = (GiftMessage) message;
        mGiftLayout.setVisibility(View.VISIBLE);
        GiftItem item = GameConfigCache.getInstance().findGift(giftMessage.getGiftId());
        if (item != null) {
            // The avatar is first built from the template. A positive seat number then replaces it
            // with that seat's avatar.
            giftMessage.setUserAvatar(ImageLoader.formatAvatar(mAvatarTemplate, giftMessage.getUserAvatar()));
            if (giftMessage.getUserNumber() > 0) {
                giftMessage.setUserAvatar(getAvatar(giftMessage.getUserNumber()));
            }
            giftMessage.gift = item;
            // Native and frame-animated gifts go to the full-screen layout. All other gifts go to
            // the regular gift strip.
            if (giftMessage.isNativeAnimGift() || giftMessage.isFrameAnimGift()) {
                mLargeGiftLayout.addGift(giftMessage);
            } else {
                mGiftLayout.addGift(giftMessage);
            }
            // Only our own gifts update the gift box balance. seq identifies which send is being
            // acknowledged.
            if (mGiftBox != null && AccountManager.getInstance().getUserId() == giftMessage.getUserId()) {//更新礼物余额界面
                mGiftBox.updateBalance(item, giftMessage.seq);
            }
        } else {
            // A gift with an unknown id is dropped. The list is refetched only when the cache is
            // completely empty.
            if (GameConfigCache.getInstance().getGiftList().isEmpty()) {
                GameConfigCache.getInstance().fetchGiftList();
            }
        }
    }

    private void doProps(BaseMessage message) {
        PropsMessage propsMessage = (PropsMessage) message;
        AccountManager.getInstance().setMoreTimeCardCount(propsMessage.moreTimeCardCount);
        showMoreTimeBtn();
    }

    private void doOfflinePunish(CountDownMessage message) {
        onInfoConfirm(message, OfflinePunishDialog.class);
    }

    private void doBlackMarketeerSkill(BaseMessage message, int statusRes) {
        BlackMarketeerSkillMessage blackMarketeerSkillMessage = (BlackMarketeerSkillMessage) message;
        onVote(blackMarketeerSkillMessage);
        tvStatus.setText(ThemeResources.getRealResStr(statusRes, blackMarketeerSkillMessage.times));
        tvStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Our own role is never overwritten, but noNeedHideRole is still set on our seat.
     */
    private void setPlayerRole(int number, String role) {
        if (mPlayersMap.containsKey(number)) {
            Player player = mPlayersMap.get(number);
            if (player != null) {
                if (!isMe(player.number)) {
                    if (GameRoleAreaUtils.isRobber(role)) {
                        // When a player is revealed as the robber, their previous non-robber role
                        // is kept in roleChoosed. A blank previous role, or one that was already
                        // the robber, stores null.
                        player.roleChoosed = (TextUtils.isEmpty(player.role) || GameRoleAreaUtils.isRobber(player.role) ? null : player.role);
                    }
                    player.role = role;
                }
                player.noNeedHideRole = true;
            }
        }
    }

    @Override
    protected void doError(ErrorMessage msg) {
        // Seat selection is cleared with -1 before the base class shows the error.
        mPlayersLeftAdapter.setSelectItem(-1);
        mPlayersRightAdapter.setSelectItem(-1);
        notifyDataSetChanged();
        super.doError(msg);
    }

    private void doSheriffHandleBadgeVoteResult(final VoteMessage msg) {
        hideStatus();
        clearPlayerSpeaking();
        startCountDown(msg.count);
        onInfoConfirm(msg, SheriffBadgeDialog.class);

        if (!isWatchUser()) {
            btnDone.hideAndUnbindEventType();
        }

        // A positive number means the badge was handed to that seat. Otherwise the badge was
        // destroyed, and only the sound differs.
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

        // This step runs after the recipient step. If from equals number, that player ends up
        // without the badge.
        if (mPlayersMap.containsKey(msg.from)) {
            Player player = mPlayersMap.get(msg.from);
            if (player != null) {
                player.clearRunForSheriff();
                player.sheriff = false;
            }
        }

        notifyDataSetChanged();
    }

    private void doOntimeToRunForSheriff(OntimeToRunForSheriffMessage msg) {
        if (mPlayersMap.containsKey(msg.number)) {
            Player player = mPlayersMap.get(msg.number);
            if (player != null) {
                player.runForSheriff = msg.isParticipate();
            }
        }
        notifyDataSetChanged();
    }

    private void doRunForSheriffVoteResult(final RunForSheriffVoteResultMessage msg) {
        if (!isWatchUser()) {
            btnDone.hideAndUnbindEventType();
        }

        hideStatus();
        stopPullAndPush();
        startCountDown(msg.count);

        // When nobody ran or everyone ran, there is no vote to show, so the final result appears
        // directly.
        if (msg.isNobodyRunFor() || msg.isAllRunFor()) {//流局和全上，直接显示最终结果
            onInfoConfirm(msg, SheriffResultDialog.class);
            btnSheriff.hideAndUnbindEventType();
        } else {//警长结果，先显示投票结果
            if (msg.vote != null && msg.vote.size() > 0) {
                // INVISIBLE keeps the button's layout space while the vote result dialog is up.
                btnSheriff.setVisibility(View.INVISIBLE);
                WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_vote_result_dialog);

                onInfoConfirm(msg, VoteResultDialog.class);
                // The follow-up dialog opens 7000 ms after the vote result. It shows the elected
                // sheriff if there is one, otherwise the draw dialog.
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
        // All candidate flags are cleared before the first-draw tie seats are marked again as
        // candidates.
        clearPlayerRunForSheriff();
        if (msg.isRunForFirstDraw() && msg.result != null) {
            for (int i = 0; i < msg.result.size(); i++) {
                int number = msg.result.get(i);
                if (mPlayersMap.containsKey(number)) {
                    Player player = mPlayersMap.get(number);
                    if (player != null) {
                        player.setRunForSheriff();
                        if (mPlayerMe != null && mPlayerMe.getUserId() == player.getUserId()) {
                            // If we are in the tie, the button is bound to "cancel" and styled red
                            // but kept GONE. It has to be shown elsewhere.
                            btnSheriff.showAndBindEventType("cancel_run_for_sheriff");
                            btnSheriff.setBackgroundResource(R.drawable.bg_btn_red);
                            btnSheriff.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        // A seat number matching a player makes that player the sheriff. Any other value leaves
        // every seat's sheriff flag unchanged.
        if (mPlayersMap.containsKey(msg.number)) {
            Player player = mPlayersMap.get(msg.number);
            if (player != null) {
                WerewolfMusicManager.getInstance().playGameMusic(R.raw.bg_sheriff_pass);

                player.sheriff = true;
            }
        }

        notifyDataSetChanged();
    }


}
