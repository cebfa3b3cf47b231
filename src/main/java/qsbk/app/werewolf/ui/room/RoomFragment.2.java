package qsbk.app.werewolf.ui.room;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.facebook.drawee.view.SimpleDraweeView;
import java.util.Map;
import qsbk.app.core.model.GiftItem;
import qsbk.app.core.utils.AppVersion;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.CupidChooseLoverResultMessage;
import qsbk.app.werewolf.model.GameLeaveMessage;
import qsbk.app.werewolf.model.GameUser;
import qsbk.app.werewolf.model.GiftMessage;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.SendGiftMessage;
import qsbk.app.werewolf.model.SpeakDoneMsg;
import qsbk.app.werewolf.model.VoteMsg;
import qsbk.app.werewolf.ui.gift.GiftAnimListener;
import qsbk.app.werewolf.ui.gift.large.LargeGiftLayout;
import qsbk.app.werewolf.ui.room.animhelper.CupidAnimView;
import qsbk.app.werewolf.ui.room.animhelper.GameOverAnimView;
import qsbk.app.werewolf.ui.room.uihelper.MoreControlViewHelper;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.KeyboardUtils;
import qsbk.app.werewolf.utils.ThemeResources;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.utils.WerewolfMusicManager;
import qsbk.app.werewolf.widget.AnimateButton;
import qsbk.app.werewolf.widget.AudiencesView;
import qsbk.app.werewolf.widget.BatteryView;
import qsbk.app.werewolf.widget.GiftBox;
import qsbk.app.werewolf.widget.GiftLayout;
import qsbk.app.werewolf.widget.LoadingBar;
import qsbk.app.werewolf.widget.MarqueeTextSwitcher;
import qsbk.app.werewolf.widget.MultiEventAnimateButton;
import qsbk.app.werewolf.widget.NetWorkView;
import qsbk.app.werewolf.widget.SoundClickListener;
import qsbk.app.werewolf.widget.SpacingItemDecoration;
import qsbk.app.werewolf.widget.StrokeTextView;
import qsbk.app.werewolf.widget.WaveformView;
import qsbk.app.ye.videotools.render.FaceUnityRenderer;
import qsbk.app.ye.videotools.camera.CameraRenderer;

/**
 * Room screen for one werewolf game. It wires the player lists, the message list, gift sending and
 * the multi-state action buttons, and it receives face-tracking and camera-renderer callbacks.
 */
public class RoomFragment extends BaseRoomFragment implements FaceUnityRenderer.OnSystemErrorListener, FaceUnityRenderer.OnTrackingStatusChangedListener, CameraRenderer.RendererCallback {
    protected MultiEventAnimateButton btnDone;
    private MultiEventAnimateButton btnSheriff;
    protected MultiEventAnimateButton btnMoreContainer;
    private MoreControlViewHelper mControlViewHelper;
    //room
    protected TextView tvRoomNumber;
    protected TextView tvRoomType;
    //gift
    private GiftLayout mGiftLayout;
    private LargeGiftLayout mLargeGiftLayout;
    protected AnimateButton btnGift;
    private GiftBox mGiftBox;
    private WaveformView mVoiceEffect;
    protected ImageView ivExp;
    private View llAction;
    private View mSnowLayout;
    protected AnimateButton btnReview;
    protected AnimateButton btnMoreTime;
    protected View mMoreTimeContainer;
    protected TextView tvMoreTime;
    protected TextView tvMoreTimeCardCount;
    private StrokeTextView tvCountDown;
    private TextView tvTips;
    private View llMessages;
    private TextView tvReviewHeader;
    private View mVoiceLayout;
    // Players
    private LinearLayout llAudiencesContainer;
    private RecyclerView mPlayersLeftRecyclerView;
    private RecyclerView mPlayersRightRecyclerView;
    private RecyclerView mMessagesRecyclerView;
    protected View llExp;
    protected View bgExp;
    protected TextView tvExp;
    private LoadingBar mLoadingBar;
    private NetWorkView ivNetWork;
    private BatteryView bvBattery;//电池视图
    private TextView tvSpeaking;
    private View tvSpeakingLayout;
    private View tvSpeakingRunning1;
    private View tvSpeakingRunning2;
    private TextView tvSpeakingTips;
    private TextView tvWatcherCount;
    private ImageView ivWatcherEye;
    //effect
    private CupidAnimView mCupidAnimView;
    private MarqueeTextSwitcher mMarqueeTextSwitcher;
    private SimpleDraweeView mMirrorAvatar;//镜像图片
    private int mSpeakingNumber;
    private Map<Integer, Player> mPlayersMap;
    private ImageView ivStatus;
    private TextView tvStatus;

    private AudiencesView mAudiencesView;
    private RelativeLayout mCommentLayout;
    private EditText mCommentET;
    private View mBottomButtons;
    private GameOverAnimView mGameOverAnimView;

    private Runnable mShowStopSpeakingBtnRunnable;

    private View.OnClickListener mListener;

    protected ImageView ivBackgroundLight, ivAd;
    @Override
    protected void initView() {
        // Runs the base setup first. ivBackground is not declared in this class and is used a few
        // lines below.
        super.initView();
        setRoomBackground(R.drawable.room_background_night);
        ivBackgroundLight = (ImageView) findViewById(R.id.iv_background_light);
        mMirrorAvatar = (SimpleDraweeView) findViewById(R.id.mirror_avatar);

        // A tap on the background closes the comment input.
        ivBackground.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                hideComment();
            }
        });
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
        // 2 dp between player rows, converted to pixels for the current screen.
        mPlayersLeftRecyclerView.addItemDecoration(new SpacingItemDecoration(ScreenUtils.dp2Px(2)));
        JsonUtils.weakenRecyclerViewAnimations(mPlayersLeftRecyclerView);


        // Each RecyclerView gets its own LinearLayoutManager. A layout manager already attached to
        // one RecyclerView cannot be attached to another.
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
                // This also fires at the end of a scroll drag, not just on a tap.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    doChangeFilter();
                }
                // Returning false leaves the event to the RecyclerView, so scrolling and item
                // clicks keep working.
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
        // The screen opens on the first-night tip.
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

        btnMoreContainer = (MultiEventAnimateButton) findViewById(R.id.control_show_sign);
        // "show_more" and "hide_more" each rebind the other, so the button toggles. The call after
        // the last addEvent sets the starting state to "show_more".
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
                onBtnDoneClick();
                // Only watchers and dead players announce leaving. A living player leaves the
                // screen without sending GameLeaveMessage.
                if (isWatchUser() || isMeDead()) {
                    sendMessage(GameLeaveMessage.create());
                }
                WerewolfMusicManager.getInstance().stopDefaultBgMusic();
                WerewolfMusicManager.getInstance().stopForegroundMusic();
                leaveVoiceChat();
                Intent intent = new Intent();
                intent.setAction("refresh_user_data");
                // The refresh broadcast goes through the application context, and it is sent
                // before finish() so it is out before the screen closes.
                LocalBroadcastManager.getInstance(JsonUtils.getInstance().getAppContext()).sendBroadcast(intent);
                // Kept last: music, voice chat and the broadcast are all handled before the screen
                // closes.
                finish();
            }
        });
        btnMoreContainer.showAndBindEventType("show_more", R.drawable.btn_room_show_more);

        btnGift = (AnimateButton) findViewById(R.id.btn_gift);
        btnGift.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                // Watchers can always open the gift box. Players need to be alive, and a speaking
                // number above zero is required; zero or below is treated as no one speaking.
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
        // Both the end of a large animation and a small-gift request feed the same GiftLayout.
        // Every gift message therefore ends up in the small gift row.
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
                // Watchers may gift anyone except a dead player who is not the current speaker.
                // They are never checked against self or against the speaking phase.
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
        btnSheriff.addEvent("run_for_sheriff", "上警", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                // Running for sheriff sends 1 and switches the button to its cancel event with a
                // red background. The button is also hidden here, so the cancel state only shows
                // once something makes it visible again.
                onBtnDoneClick();
                btnSheriff.showAndBindEventType("cancel_run_for_sheriff");
                btnSheriff.setBackgroundResource(R.drawable.bg_btn_red);
                btnSheriff.setVisibility(View.GONE);
                sendMessage(VoteMsg.createToRunForSheriffMessage(1));
            }
        });
        btnSheriff.addEvent("cancel_run_for_sheriff", "退出竞选", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                // Leaving the race needs confirmation. Nothing is sent until the dialog's confirm
                // runnable runs.
                showConfirmDialog("是否确定要退出竞选？", "确认", "我再想想", new Runnable() {
                    @Override
                    public void run() {
                        doCancelRunForSheriff();
                    }
                });
            }
        });
        btnDone = (MultiEventAnimateButton) findViewById(R.id.btn_done);

        // Every "放弃" event sends 0 as the chosen number.
        btnDone.addEvent("day_vote", "放弃", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                onBtnDoneClick();
                sendMessage(VoteMsg.createVoteKillMessage(0));
            }
        });
        btnDone.addEvent("wolf_kill", "放弃", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                onBtnDoneClick();
                sendMessage(VoteMsg.createWolfKillMessage(0));
                // Night-role abstains (wolf, doctor, seer, black marketeer) also call
                // doRemainCountDown(null). Day votes, hunter, guard and the sheriff choices do
                // not.
                doRemainCountDown(null);
            }
        });
        btnDone.addEvent("doctor_kill", "放弃", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                onBtnDoneClick();
                sendMessage(VoteMsg.createDoctorKillMessage(0));
                // Only the doctor's abstain also switches the status icon to night.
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
        btnDone.addEvent("stop_speaking", "结束发言", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                // Cancelling the pending runnable first keeps it from showing the stop-speaking
                // button again after the speech has already ended.
                removeDelayed(mShowStopSpeakingBtnRunnable);
                onBtnDoneClick();
                onVoiceDone();
                sendMessage(SpeakDoneMsg.create());
            }
        });
        btnDone.addEvent("comment", "留言", new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                KeyboardUtils.showSoftInput(getActivity());
                llAction.setVisibility(View.GONE);
                btnMoreContainer.setVisibility(View.GONE);
                mCommentLayout.setVisibility(View.VISIBLE);

                // Places the cursor after any text left over from an earlier comment.
                mCommentET.setSelection(mCommentET.getText().length());
                // On API 18 and below, focus the input after a short delay
                if (AppVersion.getSystemSDKInt() <= 18) {
                    // The 100 ms delayed focus rechecks visibility, because the comment layout may
                    // have been closed, for example by a background tap, before the delay ran out.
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
        // Registered with a label only and no click listener.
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
                        // Besides the 0 number, this abstain also sends an empty string.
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
        // The label comes from theme resources rather than a literal string.
        btnDone.addEvent("sheriff_handle_badge_vote_to", ThemeResources.getRealResStr(R.string.sheriff_tear_up_badge), new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                // Tearing up the badge needs confirmation. Both onBtnDoneClick and the message run
                // only on confirm.
                showConfirmDialog("是否确定要撕毁警徽？", "确认", "我再想想", new Runnable() {
                    @Override
                    public void run() {
                        onBtnDoneClick();
                        sendMessage(VoteMsg.createSheriffHandleBadgeVoteToMessage(0));
                    }
                });

            }
        });
        // This event on btnDone sends 0 and also unbinds and hides the sheriff button, unlike the
        // sheriff button's own cancel event, which goes through doCancelRunForSheriff after a
        // confirmation.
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
        bvBattery.register();//注册电量变化监听
        ivNetWork = (NetWorkView) findViewById(R.id.network);

        mMarqueeTextSwitcher = (MarqueeTextSwitcher) findViewById(R.id.marqueeText);
        // The marquee, the speaking indicator and the voice layout all start hidden.
        mMarqueeTextSwitcher.setVisibility(View.GONE);

        hideTvSpeaking();
        mVoiceLayout.setVisibility(View.GONE);


        mAudiencesView = (AudiencesView) findViewById(R.id.view_audiences);

        mGameOverAnimView = (GameOverAnimView) findViewById(R.id.game_over_view);

    }


}
