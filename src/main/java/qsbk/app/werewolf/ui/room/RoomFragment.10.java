package qsbk.app.werewolf.ui.room;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.qiushibaike.net.dns.HttpDnsManager;
import com.qiushibaike.statsdk.StatAgent;
import com.youme.voiceengine.api;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.HttpRequestClient;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.Logger;
import qsbk.app.werewolf.model.BaseMessage;
import qsbk.app.werewolf.model.Message;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.ui.room.animhelper.SpeakingAnimHelper;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.SocketMessageController;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.videocall.VideoCallHelper;
import qsbk.app.werewolf.widget.LoadingBar;
import qsbk.app.werewolf.widget.WaveformView;
import qsbk.app.ye.videotools.camera.Camera2;
import qsbk.app.ye.videotools.camera.CameraRenderer;
import qsbk.app.ye.videotools.live.MediaPublisher;
import qsbk.app.ye.videotools.live.StatisticsInfo;
import qsbk.app.ye.videotools.player.VideoPlayer;
import qsbk.app.ye.videotools.render.FaceUnityRenderer;

/**
 * 房间详情页面
 */
public class RoomFragment extends BaseRoomFragment implements FaceUnityRenderer.OnSystemErrorListener,
        FaceUnityRenderer.OnTrackingStatusChangedListener, CameraRenderer.RendererCallback
{

    protected String mArea;
    private int mSpeakingNumber;
    private int mNextSpeakingNumber;

    private boolean mMute;
    private VideoPlayer mVideoPlayer;
    private CameraRenderer mRenderer;
    private MediaPublisher mPublisher;
    private List<String> mReceiveUrls;
    private Map<Integer, Player> mPlayersMap;
    private WaveformView mVoiceEffect;

    private SpeakingAnimHelper mSpeakingAnimHelper;
    private View mVoiceLayout;
    private TextView tvSpeakingTips;

    private String mPublishUrl;

    private SimpleDraweeView mMirrorAvatar;
    //推流
    private String mStartPushState;
    private String mStopPushState;
    private int mRepushCount;
    private int mBadNetworkCount;
    private boolean mHasReport;
    private boolean mHasSuccess;
    private long mStartPushTime;
    private Runnable mWaitPushBackgroundRunnable;
    private Runnable mRepushRunnable;
    //拉流
    private int mRepullCount;
    private int mBufferingCount;
    private boolean mPullHasReport;
    private boolean mPullHasSuccess;
    private String mStartPullFlag;
    private long mStartPullTime;
    private Runnable mRepullRunnable;

    private LoadingBar mLoadingBar;

    private VideoCallHelper mPullAndPushHelper;
    //推流
    private volatile boolean mVideoPushing;//是否正在推流
    private TextureView mPreviewView;
    private TextureView mDisplayView;
    private View mPreviewViewMask;
    private Camera2 mCamera;

    //拉流
    private volatile boolean mVideoPlaying;//是否正在拉流
    private Surface mSurface;
    private int mWidth;
    private int mHeight;

    private int mReportCount;

    private void onVoiceStart() {
        mVoiceLayout.setVisibility(View.VISIBLE);
        mVoiceEffect.start();
    }

    private boolean isMeDead() {
        // False when mPlayerMe is not yet known.
        return mPlayerMe != null && mPlayerMe.isDead();
    }
    private boolean isOffline(int number) {
        // Null-safe: an unknown map or seat counts as online.
        return mPlayersMap != null && mPlayersMap.get(number) != null && mPlayersMap.get(number).isOffline();
    }
    public boolean isMe(int number) {
        return mPlayerMe != null && number == mPlayerMe.number;
    }
    public boolean isMeWolf() {
        // Checks both the role and the chosen role, so either one in the wolf family counts.
        return mPlayerMe != null && (GameRoleAreaUtils.isWolfFamily(mPlayerMe.role)
                || GameRoleAreaUtils.isWolfFamily(mPlayerMe.roleChoosed));
    }
    public boolean isHappryArea(){
        return GameRoleAreaUtils.isHappyGroupArea(mArea)||GameRoleAreaUtils.isHappy6Area(mArea)||GameRoleAreaUtils.isHappy9Area(mArea);
    }
    public boolean isOnResume() {
        BaseActivity activity = (BaseActivity) getActivity();
        return activity != null && !activity.isFinishing() && activity.isOnResume;
    }

    /**
     * 推流
     */

    private void startPush(int number) {
        startPush(number, false);
    }

    private void startPush(final int number, final boolean repushflag) {
        Logger.d("room", "startPush player " + number + " - " + mPublishUrl);

        stopBgMusic();

        if (mPullAndPushHelper != null) {
            mPullAndPushHelper.pushStream();
        } else if (!TextUtils.isEmpty(mPublishUrl) && isOnResume()) {
            // This branch needs both a URL and a resumed activity; the else branch handles an
            // empty URL as well as being in the background.
            mPreviewView.setVisibility(View.VISIBLE);
            mPreviewView.setAlpha(1f);
            if (mCamera != null) {
                try {
                    // A camera failure only shows a toast; the push still goes ahead.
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
                        // Mute is applied before start so the stream follows the current mute
                        // state from the first frame.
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

                    // start_push is reported once per session, by whichever comes first: this
                    // connect or the error callback.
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

                    if (status == 2) {
                        StatAgent.onEvent(getContext(), "push_stream", AccountManager.getInstance().getUserId
                                () +"",
                                "bad network", status+"",mReportCount+"-"+getDay());
                        mReportCount++;
                        mBadNetworkCount++;
                        // Bad-network status 2 is sent to the server only when this seat is not
                        // the next speaker.
                        if(number!=mNextSpeakingNumber){
                            sendMessage(Message.create(48));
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

                    // stopPush(true) skips the bitrate stats and keeps the preview and camera open
                    // for the retry. It also cancels any pending repush, so at most one is queued.
                    mRepushCount++;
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

                    // Only a failed retry sends this message; a failure of the first push just
                    // schedules the repush.
                    if (repushflag) {
                        sendMessage(BaseMessage.create(124));
                    }
                }
            });
            // The dimension is set, and the renderer is linked as sink in onConnected, only when
            // the camera works; otherwise the push carries no video from the renderer.
            if (mCamera != null && mCamera.isCameraEnable()) {
                mPublisher.setDimension(240,428);
            }
            // Only a first push resets the timer and counters; repushes keep them, so the later
            // stop_push stat covers the whole session including every retry.
            if (!repushflag) {
                mStartPushTime = SystemClock.elapsedRealtime();
                mRepushCount = 0;
                mBadNetworkCount = 0;
                mHasReport = false;
                mHasSuccess = false;
            }

            // Strip any " dns=" suffix left by an earlier attempt before adding a fresh one, so a
            // repush never ends up with two suffixes or a stale resolved address.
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
            if (!TextUtils.isEmpty(mPublishUrl)) {
                BaseActivity activity = (BaseActivity) getActivity();
                if (!mMute && activity != null && !activity.isFinishing()) {
                    if (!activity.isOnResume){
                        ToastUtils.show(AppHelper.formatAppName("%s：轮到你发言啦！赶紧回来吧！小心挂机惩罚哦~"));
                    }
                    // Only with a URL, not muted and a live activity; the toast is shown only when
                    // in the background.
                    postDelayed(mWaitPushBackgroundRunnable, 10000);
                }
            }
            Logger.d("room", "startPush failed is not on resume");
        }
    }

    private void stopPush() {
        stopPush(false);
    }

    private void stopPush(boolean fromManual) {
        removeDelayed(mRepushRunnable);
        hideLoadingBar();

        if (mPullAndPushHelper != null) {
            mPullAndPushHelper.stopPush();
        } else {
            if (mPublisher != null) {
                StatisticsInfo info = new StatisticsInfo();
                // On a retry the info stays empty, so the log line below shows zero sizes.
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

            // The preview is hidden and the camera released only on a real stop, never between
            // retries.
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
        if (mPullAndPushHelper != null) {
            Player player = mPlayersMap.get(mSpeakingNumber);
            if (player != null) {
                mPullAndPushHelper.pullStream(String.valueOf(player.getUserId()));
            }
        } else {
            FragmentActivity activity = getActivity();
            // Seats are 1-based and receive URLs are 0-based, so seat 3 reads index 2 and needs at
            // least 3 entries. 0 means nobody is speaking, and your own stream is never pulled.
            if (mReceiveUrls != null && mDisplayView != null && mReceiveUrls.size() > mSpeakingNumber - 1 && mSpeakingNumber > 0 && activity != null && !activity.isFinishing() && !isMe(mSpeakingNumber)) {
                String url = mReceiveUrls.get(mSpeakingNumber - 1);

                if (!TextUtils.isEmpty(url)) {
                    if (AccountManager.getInstance().isSaveTrafficModeEnabled()) {
                        // Uses "&" when the URL already has a query, so "a?x=1" becomes
                        // "a?x=1&only-audio=1".
                        url += url.contains("?") ? "&only-audio=1" : "?only-audio=1";
                    }

                    String domain = HttpRequestClient.getDomain(url);
                    String dns = HttpDnsManager.instance().getHttpDnsIp(domain);
                    if (!TextUtils.isEmpty(dns)) {
                        // The dns suffix goes after the query, at the very end, where streamStat
                        // looks for it in mStartPullFlag.
                        url += " dns=" + dns;
                    }
                    Logger.d("room", "startPull player " + mSpeakingNumber + " - " + url);

                    mDisplayView.setVisibility(View.VISIBLE);
                    // The view stays transparent until a frame with nonzero size arrives, so an
                    // audio-only stream never shows a blank video.
                    mDisplayView.setAlpha(0f);
                    showLoadingBar();

                    // The player and its listeners are created once and reused; the callbacks read
                    // mSpeakingNumber and mPlayersMap when they fire, not when they were set.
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
                                        // Zero width or height means no video, so the view stays
                                        // hidden.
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

                                switch (status) {
                                    // Status 2 counts as a buffering event and shows the loading
                                    // bar; status 3 hides it.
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

                    // The counters reset on every startPull. mStartPullFlag keeps the full URL,
                    // including the dns suffix, and marks that a pull is pending a stop_pull
                    // report.
                    mRepullCount = 0;
                    mBufferingCount = 0;
                    mPullHasReport = false;
                    mPullHasSuccess = false;
                    mStartPullFlag = url;
                    mStartPullTime = SystemClock.elapsedRealtime();
                    // Only counted as playing when a surface is available to render into.
                    mVideoPlaying = mSurface != null;


                    mVideoPlayer.setSurface(mSurface, mWidth, mHeight);
                    mVideoPlayer.setDataSource(url);
                    mVideoPlayer.prepareAsync();
                }
            }
        }
    }


    private void stopPullAndPush() {
        // The speaking numbers must be cleared before stopPush and stopPull, so hideLoadingBar
        // sees 0 and also hides the network status view.
        mSpeakingNumber = 0;
        mNextSpeakingNumber = 0;
        hideTvSpeaking();
        tvSpeakingTips.setVisibility(View.GONE);
        stopPush();
        stopPull();
        api.setMicrophoneMute(true);
        onSpeakingStatusChanged();
    }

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
            // Reports once per pull; clearing the flag makes another stopPull call report nothing.
            if (!TextUtils.isEmpty(mStartPullFlag)) {
                Logger.e("abc", "I:stop_pull S:" + mPullHasSuccess + "E:" + mRepullCount + "B:" + mBufferingCount);
                streamStat("stop_pull", mPullHasSuccess, mRepullCount, mBufferingCount);
                mStartPullFlag = null;
            }
        }
    }
    private void sendMessage(BaseMessage message) {
        SocketMessageController.getInstance().sendMessage(message);
    }

    protected void showLoadingBar() {
        // When ping reports a poor network the loading bar is hidden, leaving only the network
        // status view.
        if (SocketMessageController.getInstance().isNetworkNotWellByPing()) {

            if (mLoadingBar.getVisibility() == View.VISIBLE) {
                mLoadingBar.hide();
            }
        } else {

            if (mLoadingBar.getVisibility() != View.VISIBLE) {
                // The loading bar is not shown while the network status view is visible.
                if (mNetworkStatusView.getVisibility() != View.VISIBLE) {
                    mLoadingBar.show(200);
                }
            } else {
                mLoadingBar.hide();
            }
        }
    }

    protected void hideLoadingBar() {
        if (mLoadingBar.getVisibility() == View.VISIBLE) {
            mLoadingBar.hide();
        }

        if (mNetworkStatusView.getVisibility() == View.VISIBLE) {
            // The network view stays up only while someone is speaking and ping still reports a
            // poor network.
            if (mSpeakingNumber == 0 || !SocketMessageController.getInstance().isNetworkNotWellByPing()) {
                hideNetworkNotWell();
            }
        }
    }


    /**
     * E and B are the retry count and the bad-network or buffering count. A is added only for stop
     * events whose URL carries a dns suffix.
     */
    private void streamStat(String state, boolean result, int events, int badTimesBytes) {
        Map<String, String> params = new HashMap<>();
        params.put("I", state);
        params.put("S", result ? "1" : "0");
        params.put("E", Integer.toString(events));
        params.put("B", Integer.toString(badTimesBytes));

        String address = null;
        if ("stop_pull".equalsIgnoreCase(state) && !TextUtils.isEmpty(mStartPullFlag)
                && mStartPullFlag.contains(" dns=")) {
            // " dns=" is 5 characters, so this keeps only the text after it, the resolved address
            // that was used for the pull.
            address = mStartPullFlag.substring(mStartPullFlag.indexOf(" dns=") + 5);
        } else if ("stop_push".equalsIgnoreCase(state) && !TextUtils.isEmpty(mPublishUrl)
                && mPublishUrl.contains(" dns=")) {
            // Same as the pull case: the address comes from the suffix added in startPush, so it
            // is present only when HttpDns resolved the domain.
            address = mPublishUrl.substring(mPublishUrl.indexOf(" dns=") + 5);
        }

        if (!TextUtils.isEmpty(address)) {
            params.put("A", address);
        }

        streamStat(params);
    }

    private void streamStat(String state, boolean result, long duration) {
        Map<String, String> params = new HashMap<>();
        params.put("I", state);
        params.put("S", result ? "1" : "0");
        params.put("T", Long.toString(duration));
        streamStat(params);
    }


}
