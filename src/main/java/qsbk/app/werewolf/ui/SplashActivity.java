/*
 * Runs the launch screen on top of the login screen. It clears image caches when the app version
 * changes. A logged-in user then gets a loading bar that moves on to the main screen, and anyone
 * else gets a fade-in of the login layout, while common and game config are fetched in the
 * background. With no network it records a failure event and offers a retry dialog, and onRestart
 * repeats the whole load. Other screens return here through the static launch overloads, which log
 * out by default.
 */
package qsbk.app.werewolf.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.qiushibaike.statsdk.StatAgent;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import qsbk.app.core.utils.AppVersion;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.core.utils.MusicPlayer;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.ConnectErrorDialog;
import qsbk.app.werewolf.model.CommonConfigResponse;
import qsbk.app.werewolf.model.ConfigResponse;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.service.FlowViewService;
import qsbk.app.werewolf.ui.login.LoginActivity;
import qsbk.app.werewolf.ui.room.RoomActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.GameConfigCache;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.RecoveryHelper;
import qsbk.app.werewolf.utils.ThemeResources;
import qsbk.app.werewolf.utils.ToastUtils;

public class SplashActivity extends LoginActivity {
    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Play time in ms after which the loading animation is cut short and the app moves on to the
     * main screen.
     */
    private final long DELAY_TO_MAIN = 2000;
    private ConnectErrorDialog mWarnDialog;
    /**
     * Last play time seen by the update listener, kept for the end-of-animation log.
     */
    private long mProgressPlayTime;
    /**
     * Time of the last back press that showed the exit hint. It starts at 0, so the first press
     * always shows the hint.
     */
    private long firstClickTime;
    /**
     * Counts failed game-config loads. It is never reset, so this activity instance retries at
     * most three times in total across reloads.
     */
    private AtomicInteger retry = new AtomicInteger();

    @Override
    protected void initView() {
        super.initView();
        // Login controls start hidden. Only the not-logged-in path or a -103 config failure fades
        // them in.
        mLoginNormalLayout.setVisibility(View.GONE);
    }

    @Override
    protected void initData() {
        super.initData();

        String versionName = AppVersion.getAppVersion();
        String oldVersion = PreferenceUtils.instance().getString("clear_home_covers_disk_caches_ver", "");
        // Saves the new version name so caches are cleared once per version. A first run with no
        // stored value also clears them.
        if (!versionName.equals(oldVersion)) { //如果版本变化了，则清除图片缓存
            Fresco.getImagePipeline().clearCaches();
            PreferenceUtils.instance().putString("clear_home_covers_disk_caches_ver", versionName);
        }

        loadResource();
    }

    private void loadResource() {
        llProgress.setVisibility(View.VISIBLE);
        mLoadingProgress.setProgress(0, 100);
        if (NetworkUtils.getInstance().isNetworkAvailable()) {
            // Logged-in users get the progress animation and a signature refresh. Everyone else is
            // asked for permissions and sees the login layout.
            if (AccountManager.getInstance().isLogin()) {
                startLoadingProgress();
                refreshUserSig();
            } else {
                requestPermissions();
                showLoginNormalLayoutWithAnimation();
            }
            // Config is fetched in both branches, whatever the login state.
            loadConfig();
        } else {
            statLoadingFailed("no network");
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showWarnDialog();
                }
            }, 10);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to this screen reruns the whole load, including the network check.
        loadResource();
    }

    private void showWarnDialog() {
        // The dialog is only shown while resumed. Otherwise nothing appears, and the next
        // onRestart runs loadResource again.
        if (isOnResume) {
            ToastUtils.show("资源加载失败!");
            mWarnDialog = new ConnectErrorDialog(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadResource();
                }
            });
            mWarnDialog.show();
        }
    }

    protected void startLoadingProgress() {
        llProgress.setVisibility(View.VISIBLE);
        mLoadingProgress.setProgress(0, 100);
        // Animates from 50 to 98, decelerating, over 30 s on mobile data and 20 s otherwise. The
        // listener cancels once play time reaches DELAY_TO_MAIN, long before either duration ends.
        final ValueAnimator animator = ValueAnimator.ofInt(50, 98);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(NetworkUtils.getInstance().isMobileNetAvailable() ? 30000 : 20000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animator.getAnimatedValue();
                mProgressPlayTime = animator.getCurrentPlayTime();
                Logger.d(TAG, "loading progress " + value + ", time " + mProgressPlayTime);
                // With the 20 s duration, at 2000 ms the linear fraction is 0.1. Deceleration
                // turns that into 1 - 0.9² = 0.19, so the bar shows 50 + 48 × 0.19 ≈ 59 when it is
                // cut off.
                if (mProgressPlayTime >= DELAY_TO_MAIN) {
                    Logger.d(TAG, "loading success and cancel animation " + value + ", time " + mProgressPlayTime);
                    animator.cancel();
                } else {
                    // A hidden progress layout, for example after the login layout replaced it,
                    // also stops the animation.
                    if (llProgress.getVisibility() != View.VISIBLE) {
                        animator.cancel();
                    }
                    // The bar only moves forward, so it never drops below a value already set.
                    if (value > mLoadingProgress.getProgress()) {
                        mLoadingProgress.setProgress(value);
                        mLoadingText.setText(ThemeResources.getRealResStr(R.string.login_loading, value));
                    }
                }

                if (isFinishing()) {
                    animator.cancel();
                }
            }
        });
        // cancel() on a ValueAnimator also dispatches onAnimationEnd. Every cancel above,
        // including the one while finishing, therefore leads to toMain, just as a natural end
        // does.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Logger.d(TAG, "loading end animation, time " + mProgressPlayTime);
                toMain();
            }
        });
        animator.start();
    }

    private void loadConfig() {
        // Common config has no failure handler, so a failed fetch leaves the cached config as it
        // was.
        wrapRequest(ApiManager.getInstance().getConfigLoader().getCommonConfig()).subscribe(new ApiObserver() {
            @Override
            protected void onSuccess(JSONObject jsonObject) {
                CommonConfigResponse commonConfigResponse = JsonUtils.fromJson(jsonObject.toString(), CommonConfigResponse.class);
                GameConfigCache.getInstance().updateCommonConfig(commonConfigResponse);
            }
        });

        wrapRequest(ApiManager.getInstance().getConfigLoader().getGameConfig()).subscribe(new ApiObserver() {
            @Override
            protected void onSuccess(JSONObject jsonObject) {
                ConfigResponse configResponse = JsonUtils.fromJson(jsonObject.toString(), ConfigResponse.class);
                GameConfigCache.getInstance().updateConfig(configResponse);
            }

            @Override
            protected void onFailed(int code, String msg) {
                statLoadingFailed("config load failed " + code + ", " + msg);
                // A -103 result logs the account out and shows the login layout instead of
                // retrying.
                if (code == -103) {
                    AccountManager.getInstance().logout();
                    showLoginNormalLayoutWithAnimation();
                } else {
                    // Each retry calls loadConfig again, which also re-requests common config.
                    // After the third counted failure nothing further happens.
                    if (retry.incrementAndGet() <= 3) {
                        loadConfig();
                    }
                }
            }
        });
    }

    private void needRecovery() {
        RecoveryHelper.recoveryIfNeed(new RecoveryHelper.RecoveryListener() {
            @Override
            public void onRecovery(String id, int type, int playerNumber) {
                if (isOnResume) {
                    RoomActivity.launch(SplashActivity.this, id, GameRoleAreaUtils.getAreaName(id), type, playerNumber);
                }
            }
        });
    }

    private void refreshUserSig() {
        // A signature is fetched only when none is stored, and an empty value in the reply is
        // ignored.
        if (TextUtils.isEmpty(AccountManager.getInstance().getUserSig())) {
            wrapRequest(ApiManager.getInstance().getAccountLoader().getUserSig()).subscribe(new ApiObserver() {
                @Override
                protected void onSuccess(JSONObject jsonObject) {
                    String usersig = jsonObject.optString("usersig");
                    if (!TextUtils.isEmpty(usersig)) {
                        AccountManager.getInstance().setUserSig(usersig);
                    }
                }
            });
        }
    }

    /**
     * Reports an app_loading event carrying the reason and the current user id.
     */
    private void statLoadingFailed(String reason) {
        StatAgent.onEvent(JsonUtils.getInstance().getAppContext(), "app_loading", reason, String.valueOf(AccountManager.getInstance().getUserId()), "", "");
    }

    private void showLoginNormalLayoutWithAnimation() {
        // INVISIBLE also makes the loading animation's visibility check cancel it on its next
        // update.
        llProgress.setVisibility(View.INVISIBLE);
        setCountryCodeFromServer();
        hideLoadProgress();
        AlphaAnimation animationVisible = new AlphaAnimation(0.0f, 1.0f);
        animationVisible.setDuration(1000);
        animationVisible.setFillAfter(true);
        mLoginNormalLayout.setAnimation(animationVisible);
        mLoginNormalLayout.setVisibility(View.VISIBLE);
        animationVisible.startNow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The floating-view service is stopped every time this window gains focus.
        if (hasFocus) {
            Intent intent = new Intent(getApplicationContext(), FlowViewService.class);
            stopService(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and home are always consumed. While loading, with neither the telephone nor the
        // login layout shown, they do nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            if (isShowTelephoneLayout) {
                mHideTelephoneLayout.performClick();
            } else if (mLoginNormalLayout.getVisibility() == View.VISIBLE) {
                long currentTime = System.currentTimeMillis();
                // A second press within 2000 ms of the hint exits. Presses at 10000 and 11500 ms
                // exit; at 10000 and 12500 ms the second press only shows the hint again.
                if ((currentTime - firstClickTime) > 2 * 1000) {
                    ToastUtils.show("再按一次退出程序...");
                    firstClickTime = currentTime;
                } else {
                    finishOrExit();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void finishOrExit() {
        Fresco.getImagePipeline().clearMemoryCaches();

        StatAgent.forceReport(this);

        // Waits 500 ms, then stops the music. It exits the process when the restart flag is set,
        // and otherwise requests garbage collection and finishes.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MusicPlayer.getInstance().stop();
                if (JsonUtils.getInstance().isRestart()) {
                    System.exit(0);
                } else {
                    Runtime.getRuntime().gc();
                    finish();
                }
            }
        }, 500);

    }

    @Override
    public void finish() {
        // Dismisses the retry dialog so it does not outlive the activity's window.
        if (mWarnDialog != null && mWarnDialog.isShowing()) {
            mWarnDialog.dismiss();
        }
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static void launch(Context context) {
        launch(context, 0);
    }

    public static void launch(Context context, boolean clearLogin) {
        launch(context, 0, clearLogin);
    }

    /**
     * A bare request code defaults clearLogin to true, so launch(context) also logs out.
     */
    public static void launch(Context context, int requestCode) {
        launch(context, requestCode, true);
    }

    /**
     * Logout happens even when context is null. With an Activity context, API 16+ first finishes
     * that activity's affinity group, then this screen restarts with CLEAR_TOP and NEW_TASK.
     */
    public static void launch(Context context, int requestCode, boolean clearLogin) {
        if (clearLogin) {
            AccountManager.getInstance().logout();
        }
        if (context != null) {
            Intent intent = new Intent(context, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (Build.VERSION.SDK_INT >= 16) {
                    activity.finishAffinity();
                }
                activity.startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        }
    }
}
