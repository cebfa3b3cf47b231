package qsbk.app.werewolf.ui.room;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Service;
import android.graphics.SurfaceTexture;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import qsbk.app.core.utils.InputLengthFilter;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.BarrageAdapter;
import qsbk.app.werewolf.adapter.LeftPlayerAdapter;
import qsbk.app.werewolf.adapter.PlayerSeatAdapter;
import qsbk.app.werewolf.adapter.ReviewAdapter;
import qsbk.app.werewolf.adapter.RightPlayerAdapter;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.dialog.SimpleDialog;
import qsbk.app.werewolf.model.CommentMessage;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.ReviewItemMessage;
import qsbk.app.werewolf.model.SpeakDoneMsg;
import qsbk.app.werewolf.model.VoteMsg;
import qsbk.app.werewolf.ui.faceunity.EffectSelectGameView;
import qsbk.app.werewolf.ui.room.animhelper.SpeakingAnimHelper;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.DisplayUtils;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.videocall.VideoCallHelper;
import qsbk.app.werewolf.widget.MarqueeTextSwitcher;
import qsbk.app.werewolf.widget.MultiEventAnimateButton;
import qsbk.app.ye.videotools.faceunity.AuthPack;
import qsbk.app.ye.videotools.faceunity.FaceUnityRenderer;
import qsbk.app.ye.videotools.filter.MosaicFilter;
import qsbk.app.ye.videotools.camera.CameraHelper;
import qsbk.app.ye.videotools.camera.Camera2;
import qsbk.app.ye.videotools.camera.CameraRenderer;
import qsbk.app.ye.videotools.player.VideoPlayer;
import qsbk.sdk.qrtc.RemoteVideoView;

public class RoomFragment extends BaseRoomFragment implements FaceUnityRenderer.OnSystemErrorListener, FaceUnityRenderer.OnTrackingStatusChangedListener, CameraRenderer.RendererCallback {

    protected MultiEventAnimateButton btnDone;
    private MultiEventAnimateButton btnSheriff;
    private MarqueeTextSwitcher mMarqueeTextSwitcher;
    private RelativeLayout mCommentLayout;
    private Button mBtnSend;
    private View mBottomButtons;
    protected View mMoreTimeContainer;
    protected TextView tvMoreTime;
    protected TextView tvMoreTimeCardCount;
    protected List<ReviewItemMessage> mItems;
    private ReviewAdapter mMessageAdapter;
    private RecyclerView mMessagesRecyclerView;
    private SelectableAdapter mBarrageAdapter;
    // 弹幕
    private EditText mCommentET;
    private List<CommentMessage> mBarrageItems;
    private RecyclerView mBarrageLayout;
    private View.OnClickListener mListener;
    private int mWidth;
    private int mHeight;
    private Runnable mShowStopSpeakingBtnRunnable;
    private PhoneStateListener mLivePhoneStateListener;
    private SpeakingAnimHelper mSpeakingAnimHelper;
    private View mPreviewViewMask;
    //模拟人物
    private SimpleDraweeView mMirrorAvatar;
    private RecyclerView mPlayersLeftRecyclerView;
    private PlayerSeatAdapter mPlayersLeftAdapter;
    private RecyclerView mPlayersRightRecyclerView;
    private VideoCallHelper mPullAndPushHelper;
    private FrameLayout mCenterContent;
    private PlayerSeatAdapter mPlayersRightAdapter;// 数据

    private List<Player> mPlayersLeft;
    private List<Player> mPlayersRight;
    private Map<Integer, Player> mPlayersMap;
    private Map<Integer, Integer> mVoteMap;

    private EffectSelectGameView effectSelectView;
    private View mFaceContainerLayout;
    private TextView systemErrorTextView;
    private ImageView faceTrackingStatusImageView;
    private FaceUnityRenderer fuRenderer;
    private int mSpeakingNumber;
    private Surface mSurface;
    private VideoPlayer mVideoPlayer;
    private CameraRenderer mRenderer;
    private TextureView mPreviewView;
    private CameraHelper mCameraHelper;
    private TextureView mDisplayView;
    private volatile boolean mVideoPlaying;
    private boolean mMosaicFlag;
    private Camera2 mCamera;
    private int mNextSpeakingNumber;

    /**
     * Builds the video views in one of two ways, chosen by the "qrtc_open" preference: 1 uses
     * VideoCallHelper for push and pull, anything else uses CameraRenderer with Camera2 and a
     * VideoPlayer. Both ways end by creating the beauty renderer's surface, restoring effects and
     * checking the traffic mode.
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
                        // Slides the preview back only if it was moved. Preview and mask travel
                        // together from -260dp to -80dp, a 180dp drop, over 300 ms.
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
            mPullAndPushHelper = new VideoCallHelper(getActivity());
            mPullAndPushHelper.bindview(mPreviewView, mDisplayView);
            mPullAndPushHelper.setOnFirstFrameListener(new RemoteVideoView.OnFirstFrameListener() {
                @Override
                public void onFirstFrame(String s) {
                    // Deferred through postDelayed rather than run on the first-frame callback
                    // directly. It only acts when the speaker is someone else and the anim helper
                    // from initData exists.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mSpeakingAnimHelper != null && !isMe(mSpeakingNumber)) {
                                Logger.e("test", "onFirstFrame");
                                // The local preview stays visible only if the local player speaks
                                // next. Otherwise the remote display replaces it.
                                if (!isMe(mNextSpeakingNumber)) {
                                    mPreviewView.setAlpha(0);
                                }
                                mDisplayView.setAlpha(1);
                                mDisplayView.setVisibility(View.VISIBLE);
                                // mPlayersMap.get returns null for a seat number not in the map,
                                // so the helper can receive a null Player.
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
            doEnableSaveTrafficModeIfNeed(false);
        } else {
            mRenderer = new CameraRenderer(this);
            this.mCenterContent = (FrameLayout) findViewById(R.id.center_content);
            mDisplayView = (TextureView) findViewById(R.id.pulldisplay);
            mDisplayView.setVisibility(View.VISIBLE);
            // The display is VISIBLE but fully transparent, so the TextureView still gets a
            // SurfaceTexture for the pulled video. It only shows once playback makes it opaque.
            mDisplayView.setAlpha(0);
            mPreviewView = (TextureView) findViewById(R.id.pushpreview);
            mPreviewView.setVisibility(View.VISIBLE);
            // Same trick as the display view: the preview is laid out and its surface is created
            // for the camera renderer while staying unseen.
            mPreviewView.setAlpha(0);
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


            // The preview texture is configured as 240x428.
            mRenderer.setTextureView(mPreviewView, true, 240, 428);
            mCameraHelper = new CameraHelper(getActivity());
            int cameraId = mCameraHelper.hasFrontCamera();
            // hasFrontCamera gives -1 when there is none, and camera id 0 is used instead.
            if (cameraId == -1) {
                cameraId = 0;
            }
            mCamera = new Camera2(cameraId, mCameraHelper, mRenderer, getActivity().getMainLooper());
            mCamera.setLiveFlag();
            mDisplayView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    Logger.d("room", "display onSurfaceTextureAvailable:" + mSpeakingNumber + ", isPlaying:" + mVideoPlaying + ", " + width + ", " + height);
                    // A new Surface wraps each SurfaceTexture. It is released in
                    // onSurfaceTextureDestroyed, so the pair must stay matched.
                    mSurface = new Surface(surface);
                    mWidth = width;
                    mHeight = height;
                    // If playback is already running when the surface comes back, only the surface
                    // is reattached and the view revealed. Otherwise pulling starts fresh. This
                    // relies on mVideoPlayer being non-null whenever mVideoPlaying is true.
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
                    // Detach the player before releasing the Surface, so no frame is rendered into
                    // a released Surface.
                    if (mVideoPlayer != null) {
                        mVideoPlayer.setSurface(null, 0, 0);
                    }
                    if (mSurface != null) {
                        mSurface.release();
                        mSurface = null;
                    }
                    // Returning false tells TextureView not to release the SurfaceTexture itself.
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
            fuRenderer = new FaceUnityRenderer.Builder("v3.mp3", AuthPack.getAuthPack(), getContext())
                    .maxFaces(1)
                    .faceBeautyBundle("face_beautification.mp3")
                    .inputTextureType(0)
                    .createEGLContext(false)
                    .needReadBackImage(false)
                    .inputImageOrientation(270)
                    .build();
            // In this path the beauty renderer feeds CameraRenderer instead of VideoCallHelper.
            // The mosaic filter is applied from the start.
            mRenderer.bindFuRender(fuRenderer);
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
     * Does nothing without a network. On mobile data it asks only when the account wants the
     * prompt; accepting enables and declining disables the mode. On Wi-Fi an enabled mode is
     * switched off, with a toast only when manual is true, so the initial call here is silent.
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

    private void doChangeFilter() {
        // The flag flips even when mRenderer is null (the qrtc path), so it keeps toggling without
        // any filter change.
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

    /**
     * Expects the recycler views and the marquee switcher to be bound before this runs. Both seat
     * adapters share the same vote map.
     */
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
        List<String> tips = Arrays.asList(getActivity().getApplicationContext().getResources().getStringArray(R.array.waiting_tips));
        // Arrays.asList is fixed-size but supports set, so an in-place shuffle works on it.
        Collections.shuffle(tips);
        mMarqueeTextSwitcher.setData(tips);

        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Service.TELEPHONY_SERVICE);
        if (tm != null) {
            // Listens for call state and signal strength on the same listener.
            tm.listen(mLivePhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
        setVoiceChatListener();
    }

    /**
     * When the local player is the current speaker, the speech is closed first: done button, voice
     * done, then SpeakDoneMsg. Only after that is the push stopped and the run flag cleared.
     */
    protected void doCancelRunForSheriff() {
        btnSheriff.hideAndUnbindEventType();
        // Drops the pending runnable so the stop-speaking button cannot appear after the cancel.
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
        // The 0 run-for-sheriff vote is sent whether or not the local player was speaking.
        sendMessage(VoteMsg.createToRunForSheriffMessage(0));
    }

    //region comment
    private void showMoreTimeBtn() {
        if (isMe(mSpeakingNumber)) {
            mMoreTimeContainer.setVisibility(View.VISIBLE);
            int cardCount = AccountManager.getInstance().getMoreTimeCardCount();
            if (cardCount > 0) {
                tvMoreTimeCardCount.setVisibility(View.VISIBLE);
                tvMoreTimeCardCount.setText(String.valueOf(cardCount));
                // INVISIBLE rather than GONE keeps the container's layout size stable.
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
     * The more-time container is set before the null-view check, so it changes even when nothing
     * else is built.
     */
    private void initComment() {
        if (isMe(mSpeakingNumber)) {
            mMoreTimeContainer.setVisibility(View.VISIBLE);
        } else {
            mMoreTimeContainer.setVisibility(View.INVISIBLE);
        }
        View view = getView();
        if (view == null) {
            return;
        }
        btnDone.showAndBindEventType("comment", R.drawable.btn_room_comment);
        ViewStub stub = (ViewStub) findViewById(R.id.stub_comment);
        // After the first inflate the stub is gone from the hierarchy, so later calls skip
        // inflating and reuse ll_comment.
        if (stub != null) {
            stub.inflate();
        }
        mCommentLayout = (RelativeLayout) findViewById(R.id.ll_comment);
        mCommentLayout.setVisibility(View.INVISIBLE);

        // Caps a comment at 40 characters, with comment_too_long as the message.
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
                // The send button only appears while the box holds at least one character.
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
                // Returns false so the long click is not consumed.
                return false;
            }
        });


        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps the newest barrage lines at the bottom.
        manager.setStackFromEnd(true);

        mBarrageLayout = (RecyclerView) findViewById(R.id.barrage);
        mBarrageLayout.setLayoutManager(manager);
        mBarrageLayout.setAdapter(mBarrageAdapter);

        mBarrageLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideComment();
                }

                // Returns false so the list still scrolls after a touch closes the comment box.
                return false;
            }
        });
    }

    //endregion comment
}
