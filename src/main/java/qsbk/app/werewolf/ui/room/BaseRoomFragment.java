/*
 * Base for game-room screens: it keeps the room's socket connection alive, turns server close
 * codes into a quit or a reconnect, and offers shared helpers for dialogs, background music,
 * delayed posts and vibration. initData registers a connectivity receiver and makes this fragment
 * the socket's message listener. Network returns, socket errors and unknown close codes all lead
 * into doConnect, which schedules mConnectRunnable on mHandler with a growing delay. A
 * floating-window service starts when the screen pauses, unless a quit is in progress, and stops
 * on resume or destroy. onDestroy undoes the setup and nulls mHandler, after which the post
 * helpers do nothing.
 */
package qsbk.app.werewolf.ui.room;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.drawee.drawable.ScalingUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.MusicPlayer;
import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.core.utils.websocket.WebSocketClient;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.SimpleDialog;
import qsbk.app.werewolf.dialog.base.BaseInfoDialog;
import qsbk.app.werewolf.dialog2.IKnowDialog;
import qsbk.app.werewolf.model.BaseMessage;
import qsbk.app.werewolf.model.CountDownMessage;
import qsbk.app.werewolf.model.ErrorMessage;
import qsbk.app.werewolf.model.ImageRecoveryMessage;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.model.Template;
import qsbk.app.werewolf.model.User;
import qsbk.app.werewolf.rx_support.RxSupportFragment;
import qsbk.app.werewolf.service.FlowViewService;
import qsbk.app.werewolf.ui.MainActivity;
import qsbk.app.werewolf.ui.SplashActivity;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.FlowPermissionUtils;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.ImageLoader;
import qsbk.app.werewolf.utils.MusicSettings;
import qsbk.app.werewolf.utils.ThemeResources;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.utils.WerewolfSocketClient;
import qsbk.app.werewolf.widget.NetworkStatusView;

public abstract class BaseRoomFragment extends RxSupportFragment {
    protected static final String TAG = "room";

    /**
     * Set only when the host is a BaseActivity and cleared on detach, so the service calls below
     * check it for null.
     */
    protected BaseActivity mContext;

    protected ViewGroup rootView;
    protected ImageView ivBackground;
    protected NetworkStatusView mNetworkStatusView;

    protected CountDownTimer mCountDownTimer;
    /**
     * 网络切换监听器
     */
    private NetworkChangedReceiver mNetworkChangedReceiver;
    protected Vibrator mVibrator;
    /**
     * message handler
     */
    protected Handler mHandler = new Handler();
    /**
     * music player
     */
    private MusicPlayer mPlayerManager;

    protected BaseInfoDialog mInfoConfirmDialog;
    protected SimpleDialog mSimpleConfirmDialog;
    /**
     * 从服务端获取的头像和语音模板
     */
    protected static String mAvatarTemplate;
    /**
     * The avatar template is static and therefore shared by every room fragment, while the pull
     * template belongs to this instance. doImageRecovery sets both.
     */
    protected String mPullTemplate;

    /**
     * 重试次数
     */
    private int mRetryCount = 0;
    /**
     * 是否从退出了
     */
    private boolean isFromQuit = false;
    private long firstClickTime;
    /**
     * 与服务器重连相关的变量
     */
    private final Runnable mConnectRunnable = new Runnable() {

        @Override
        public void run() {
            // Returns once the host is gone or finishing, which ends the retry loop. With a
            // network, it connects only when the client reports itself neither connected nor
            // disconnected. Without a network, it reschedules itself through doConnect and keeps
            // polling at the capped delay.
            BaseActivity context = (BaseActivity) getActivity();
            if (context == null || context.isFinishing()) {
                return;
            }
            if (NetworkUtils.getInstance().isNetworkAvailable()) {
                if (WerewolfSocketClient.getInstance().isDisconnected() || WerewolfSocketClient.getInstance().isConnected()) {
                    return;
                }
                connectRoom();
            } else {
                doConnect();
            }
        }
    };
    /**
     * 标识当前用户
     */
    public Player mPlayerMe;
    /**
     * Set to true on every resume and not cleared here. needShowFlowWindow reads it, and
     * subclasses may override that method.
     */
    protected boolean mNeedShowFlowWindow = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            mContext = (BaseActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    protected void initView() {
        rootView = (ViewGroup) findViewById(R.id.container);
        ivBackground = (ImageView) findViewById(R.id.iv_background);
        mNetworkStatusView = (NetworkStatusView) findViewById(R.id.network_tip);

        // Taken from the application context. onDestroy drops the reference, and vibrate skips
        // when it is null.
        mVibrator = (Vibrator) getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    protected void initData() {
        mNetworkChangedReceiver = new NetworkChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the activity, so onDestroy unregisters it from the same activity.
        getActivity().registerReceiver(mNetworkChangedReceiver, filter);

        mPlayerManager = MusicPlayer.getInstance();

        // The socket client is a singleton with a single listener, so the room fragment that last
        // ran initData receives all callbacks. Each message is cast to BaseMessage before
        // dispatch.
        WerewolfSocketClient.getInstance().setOnMessageListener(new WebSocketClient.WebSocketListener() {

            @Override
            public void onDisconnect(int code, String reason) {
                onWerewolfDisconnect(code, reason);
            }

            @Override
            public void onConnect() {
                onWerewolfConnect();
            }

            @Override
            public void onError(Exception error) {
                onWerewolfConnectError(error);
            }

            @Override
            public void onReceiveMessage(Object message) {
                handleMessage((BaseMessage) message);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        mNeedShowFlowWindow = true;

        // Coming back to the room removes the floating window that onPause started.
        if (mContext != null)
            mContext.stopService(new Intent(mContext.getApplicationContext(), FlowViewService.class));
    }

    @Override
    public void onPause() {
        super.onPause();

        // The window is started only on KitKat and later, never during a quit (isFromQuit), and
        // only with the overlay permission.
        if (mContext != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!isFromQuit && needShowFlowWindow() && FlowPermissionUtils.hasFlowPermission(mContext))
                mContext.startService(new Intent(mContext.getApplicationContext(), FlowViewService.class));
        }
    }

    protected boolean needShowFlowWindow() {
        return mNeedShowFlowWindow;
    }

    protected void onWerewolfConnect() {
        hideNetworkNotWell();
    }

    protected void onWerewolfConnectError(Exception e) {
        // A socket error shows the network tip and goes through the same retry scheduling as an
        // unknown close code.
        showNetworkNotWell();
        doConnect();
    }

    protected void onWerewolfDisconnect(int code, String reason) {
        // The close codes 403, 404, 401, 405, 406 and a normal close each end the room. 401 also
        // opens the splash screen, and 405 or 406 shows the server's reason, or the token-expired
        // text when the reason is empty. Any other code falls through to a reconnect.
        if (code == 403) { //房间满
            ToastUtils.show("房间已满");
            normalQuit();
            return;
        }

        if (code == 404) { //房间不存在
            ToastUtils.show("房间不存在");
            normalQuit();
            return;
        }
        if (code == 401) { //token过期
            SplashActivity.launch(getActivity());
            ToastUtils.show(R.string.token_expired);
            normalQuit();
            return;
        }
        if (code == 405 || code == 406) {
            ToastUtils.show(TextUtils.isEmpty(reason) ? getString(R.string.token_expired) : reason);
            normalQuit();
            return;
        }
        if (code == GameRoleAreaUtils.SOCKET_CLOSE_NORMAL) { //正常关闭
            // The client is disconnected before quitting, and mConnectRunnable returns early while
            // the client reports itself disconnected.
            WerewolfSocketClient.getInstance().disconnect();
            normalQuit();
            return;
        }

        //其他错误码：重连
        showNetworkNotWell();
        doConnect();
    }

    private void doConnect() {
        // Retries only while the client holds a room id above 0. The count caps at 5, so requested
        // delays run 1000, 2000, 3000, 4000 and 5000 ms and then stay at 5000. postDelayed trims
        // 200 from delays above 1200, giving 1000, 1800, 2800, 3800 and 4800. onNetworkConnected
        // resets the count to 0.
        if (WerewolfSocketClient.getInstance().getRoomId() > 0) {
            if (mRetryCount < 5) {
                mRetryCount += 1;
            }
            Logger.d(TAG, "websocket retry connect "+mRetryCount);
            postDelayed(mConnectRunnable, mRetryCount * 1000);
        }
    }

    protected void connectRoom(){
        WerewolfSocketClient.getInstance().connect(WerewolfSocketClient.getInstance().getRoomId());
    }

    protected void handleMessage(BaseMessage message) {
        // Only type 999 is handled here, as an ErrorMessage. Subclasses that override this need to
        // call through to keep error handling.
        switch (message.type) {
            case 999:
                doError((ErrorMessage) message);
                break;
            default:
                break;
        }
    }

    /**
     * 处理error
     *
     * @param message
     */
    protected void doError(ErrorMessage message) {
        // Errors flagged for a window open an IKnowDialog with the message as its countdown
        // source. The rest become toasts, with a duration argument of 5000 for type 107.
        if (message.isShowWithWindow()) {
            onInfoConfirm(message, IKnowDialog.class);
        } else {
            if (message.type == 107) {
                ToastUtils.show(message.message, 5000);
            } else {
                ToastUtils.show(message.message);
            }
        }
    }

    /**
     * 图片恢复
     *
     * @param message
     */
    protected void doImageRecovery(ImageRecoveryMessage message) {
        Template template = message.template;
        List<User> users = message.users;
        // Nothing changes unless the template has both an avatar and a pull pattern and at least
        // one user is listed.
        if (template == null
                || cz.msebera.android.httpclient.util.TextUtils.isEmpty(template.avatar)
                || cz.msebera.android.httpclient.util.TextUtils.isEmpty(template.pull)
                || users == null || users.size() <= 0) {
            return;
        }
        // Users are updated in place. Each avatar goes through formatAvatar with the template.
        // Each non-empty pull value not starting with "http" is put where "$" sits in the pull
        // pattern, so pattern "a/$/b" with pull "42" gives "a/42/b". Values starting with "http"
        // are kept.
        mAvatarTemplate = template.avatar;
        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            user.avatar = ImageLoader.formatAvatar(mAvatarTemplate, user.avatar);
            if (!cz.msebera.android.httpclient.util.TextUtils.isEmpty(user.pull) && !user.pull.startsWith("http")) {
                user.pull = template.pull.replace("$", user.pull);
            }
        }
        mPullTemplate = template.pull;
    }

    /**
     * 背景播放
     *
     * @param type
     * @param listener
     */
    public void playBgMusic(int type, final MusicPlayer.OnPlayCompleteListener listener) {
        // Any playing track stops first. With game sound effects switched off, the listener fires
        // at once, so callers that chain on completion still move on without audio.
        mPlayerManager.stop();

        if (!MusicSettings.getSwitchGameMusicEffect()) {
            if (listener != null) {
                listener.onComplete();
            }

            return;
        }

        String path = AppHelper.getPlayPath(type);
        mPlayerManager.play(path, false, listener);

    }

    /**
     * 停止背景音乐
     */
    protected void stopBgMusic() {
        mPlayerManager.stop();
    }

    protected boolean isPlayingBgMusic() {
        return mPlayerManager.isPlaying();
    }

    protected void postDelayed(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    /**
     * Removing the runnable first means a repeated post replaces the pending one instead of
     * queueing a second run. After onDestroy, mHandler is null and the call does nothing. Delays
     * over 1200 are shortened by 200, so 3000 becomes 2800 while 1000 stays 1000.
     */
    protected void postDelayed(Runnable runnable, int delay) {
        if (mHandler == null || runnable == null) {
            return;
        }
        if ((delay - 200) > 1000) {
            delay -= 200;
        }
        mHandler.removeCallbacks(runnable);
        mHandler.postDelayed(runnable, delay);
    }

    protected void removeDelayed(Runnable runnable) {
        if (mHandler == null || runnable == null) {
            return;
        }

        mHandler.removeCallbacks(runnable);
    }

    /**
     * background
     *
     * @param resId
     */
    protected void setRoomBackground(int resId) {

        // The id is resolved through ThemeResources before the image is loaded with centre crop.
        int realResId = ThemeResources.getRealResId(resId);
        ImageLoader.loadSimpleImage(ivBackground, realResId, ScalingUtils.ScaleType.CENTER_CROP);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mContext != null) {
            mContext.stopService(new Intent(mContext.getApplicationContext(), FlowViewService.class));
        }

        hideNetworkNotWell();
        doCancelCountDownTimer();

        // A finishing RoomActivity has already detached the socket in finish(); clearing it again
        // here could drop the listener of a room opened since, whose onDestroy comes later.
        if (getActivity() != null && !getActivity().isFinishing()) {
            WerewolfSocketClient.getInstance().setOnMessageListener(null);
        }
        // The reconnect runnable and all pending posts are dropped and the handler is nulled, so
        // later postDelayed or removeDelayed calls from callbacks do nothing.
        removeDelayed(mConnectRunnable);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (getActivity() != null) {
            // Pairs with the registration in initData on the same activity.
            getActivity().unregisterReceiver(mNetworkChangedReceiver);
        }
        if (rootView != null) {
            rootView.removeAllViews();
        }
        stopBgMusic();

        mPlayerManager = null;
        mVibrator = null;
    }

    /**
     * 取消倒计时
     */
    public void doCancelCountDownTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // Unlike onDestroy, this keeps mHandler, so posts made after release still run.
        removeDelayed(mConnectRunnable);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 返回键处理
     */
    public void onBackPressed() {
        long secondClickTime = System.currentTimeMillis();
        // Two presses within 2000 ms finish the room. A press at 10000 after one at 9000 quits,
        // while one at 12000 shows the hint again and becomes the new first press. firstClickTime
        // starts at 0, so the first press shows the hint.
        if ((secondClickTime - firstClickTime) > 2 * 1000) {
            ToastUtils.show("再按一次退出游戏...");
            firstClickTime = secondClickTime;
        } else {
            finish();
        }
    }

    protected void onNetworkDisconnected() {
        Logger.e(TAG, "websocket onNetworkDisconnected "+mRetryCount);
        ToastUtils.show(R.string.network_not_well);
        showNetworkNotWell();
    }

    /**
     * Any broadcast that reports an available network after a change, including a switch of
     * network type, resets the retry count and reconnects with the shortest delay.
     */
    protected void onNetworkConnected() {
        Logger.e(TAG, "websocket onNetworkConnected "+mRetryCount);
        hideNetworkNotWell();
        mRetryCount = 0;
        doConnect();
    }

    protected void hideNetworkNotWell() {
        mNetworkStatusView.hide();
    }

    protected void showNetworkNotWell() {
        mNetworkStatusView.show();
    }

    public <T extends BaseInfoDialog> T onInfoConfirm(CountDownMessage message, Class<T> clazz) {
        // Any confirm dialog that is showing is dismissed first, so only one is on screen.
        closeInfoConfirmDialog();

        if (getContext() == null) {
            return null;
        }
        try {
            // The dialog class needs an accessible constructor taking a Fragment; reflection
            // failures are only printed.
            mInfoConfirmDialog = clazz.getDeclaredConstructor(Fragment.class).newInstance(this);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        if (mInfoConfirmDialog == null) {
            return null;
        }
        mInfoConfirmDialog.setCountDown(message);
        mInfoConfirmDialog.show();
        mInfoConfirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back key events without repeats are consumed, covering both the down and up
                // event of a single press, so the back key cannot dismiss the dialog.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
                    return true;
                } else
                    return false; //默认返回 false
            }
        });
        return clazz.cast(mInfoConfirmDialog);
    }

    protected void closeInfoConfirmDialog() {
        // Each dialog is dismissed, and its field cleared, only when it is showing with a window;
        // a dialog that is not showing keeps its reference.
        if (mSimpleConfirmDialog != null && mSimpleConfirmDialog.getWindow() != null && mSimpleConfirmDialog.isShowing()) {
            mSimpleConfirmDialog.dismiss();
            mSimpleConfirmDialog = null;
        }

        if (mInfoConfirmDialog != null && mInfoConfirmDialog.getWindow() != null && mInfoConfirmDialog.isShowing()) {
            mInfoConfirmDialog.dismiss();
            mInfoConfirmDialog = null;
        }
    }

    /**
     * close
     */
    protected void finish() {
        if (isForceQuitRequired()) {
            forceQuit();
        } else {
            normalQuit();
        }
    }

    /**
     * 正常退出
     */
    protected void normalQuit() {
        // isFromQuit stops onPause from starting the floating window while the screen closes.
        isFromQuit = true;

        Activity context = getActivity();
        if (context != null && !context.isFinishing()) {
            if (context instanceof RoomActivity) {
                ((RoomActivity) context).close();
            } else {
                context.finish();
            }

            // When the room was the task's root, as when it is entered from the background, the
            // main screen is launched so the task still has a screen after the room closes.
            if (context.isTaskRoot()) {//从后台进入到游戏房间的时候
                MainActivity.launch(context);
            }
        }
    }

    /**
     * 强制退出
     */
    protected void forceQuit() {
        isFromQuit = true;
        AppHelper.forceQuit(getActivity());
    }

    protected abstract boolean isForceQuitRequired();

    /**
     * vibrator手机
     */
    protected void vibrate() {
        if (mVibrator != null) {
            // A repeat index of -1 plays the pattern once.
            mVibrator.vibrate(GameRoleAreaUtils.VIBRATE_PATTERN, -1);
        }
    }

    protected class NetworkChangedReceiver extends BroadcastReceiver {
        /**
         * The baseline is taken when the receiver is created, so a broadcast that reports the same
         * availability and type, such as the current state delivered on registration, triggers
         * nothing.
         */
        private boolean mLastNetworkAvailable = NetworkUtils.getInstance().isNetworkAvailable();
        private int mLastNetworkType = NetworkUtils.getInstance().getNetworkType();

        public NetworkChangedReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            Logger.e(TAG, "network changed receiver " + action);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                boolean isNetworkAvailable = NetworkUtils.getInstance().isNetworkAvailable();
                int networkType = NetworkUtils.getInstance().getNetworkType();
                // Reacts to a change in either availability or network type, so a switch from
                // Wi-Fi to mobile counts as connected and restarts the reconnect sequence. The
                // baseline is updated after each broadcast.
                if ((isNetworkAvailable != this.mLastNetworkAvailable) || mLastNetworkType != networkType) {
                    if (isNetworkAvailable) {
                        onNetworkConnected();
                    } else {
                        onNetworkDisconnected();
                    }
                }
                this.mLastNetworkAvailable = isNetworkAvailable;
                this.mLastNetworkType = networkType;
            }
        }
    }
}
