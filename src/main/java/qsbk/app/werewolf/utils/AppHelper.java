/*
 * Static helpers used across the app. They cover update checks, window flags, dp conversion,
 * foreground detection, player-list formatting, opening settings and shutting the app down. Update
 * checks go either through Bugly's Beta SDK (checkUpdate) or through the app's own config endpoint
 * (checkSelfUpdate), and both are skipped on the google channel. checkSelfUpdate turns the
 * server's JSON into an UpdateInfo and shows an UpdateDialog only for a newer version code;
 * cancelling a forced update closes the app. Most helpers read resources through
 * JsonUtils.getInstance().getAppContext(), so that context must be set before they are called.
 */
package qsbk.app.werewolf.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.bugly.beta.Beta;

import java.util.List;

import org.json.JSONObject;

import qsbk.app.core.utils.AppVersion;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.UpdateDialog;
import qsbk.app.werewolf.model.UpdateInfo;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.MainActivity;
import qsbk.app.werewolf.ui.SplashActivity;

public class AppHelper {

    /**
     * The first flag passed to Beta.checkUpgrade is the inverse of isAuto and the second equals
     * it. A manual check passes (true, false) and an automatic one passes (false, true).
     */
    public static void checkUpdate(boolean isAuto) {
        //Google渠道不更新
        if (!isGoogleChannel()) {
            Beta.checkUpgrade(!isAuto, isAuto);
        }
    }

    /**
     * Automatic variant: neither the "checking" toast nor the "latest version" toast is shown.
     */
    public static void checkSelfUpdate(final Activity activity) {
        checkSelfUpdate(activity, true);
    }

    /**
     * Queries the update endpoint and compares the server's version_code with the installed one. A
     * null activity returns at once because the dialog and the login redirect both need it.
     */
    public static void checkSelfUpdate(final Activity activity, final boolean isAuto) {
        if (isGoogleChannel() || activity == null) {
            return;
        }

        // isAuto is also handed to ApiObserver's constructor, so the observer knows whether the
        // request was user-triggered.
        ApiManager.getInstance().getConfigLoader().getCheckUpdate().subscribe(new ApiObserver(isAuto) {
            @Override
            protected void onPreExecute() {
                // Only a user-triggered check shows a progress toast before the request runs.
                if (!isAuto) {
                    ToastUtils.show(R.string.main_update_checking);
                }
            }

            @Override
            protected void onSuccess(JSONObject jo) {
                final UpdateInfo info = JsonUtils.fromJson(jo.toString(), UpdateInfo.class);
                // Nothing is shown when parsing fails, the download URL is empty, or the activity
                // is already finishing, since a dialog cannot be attached to a finishing activity.
                if (info == null || TextUtils.isEmpty(info.url) || activity.isFinishing()) {
                    return;
                }

                // Only a strictly newer code opens the dialog. With server 120 and installed 120,
                // the else branch runs and shows the latest-version toast on manual checks only.
                if (info.version_code > AppVersion.getAPPVersionCode()) {
                    new UpdateDialog(activity, info) {
                        @Override
                        protected void onCancelBtnClicked() {
                            super.onCancelBtnClicked();
                            //强制升级
                            if (info.isForce()) {
                                // For a forced update, cancelling ends the app: MainActivity uses
                                // its own finishOrExit, and any other activity terminates the VM
                                // with System.exit(0).
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).finishOrExit();
                                } else {
                                    System.exit(0);
                                }
                            }
                        }
                    }.show();
                } else {
                    if (!isAuto) {
                        ToastUtils.show(R.string.main_update_latest_version);
                    }
                }
            }

            @Override
            protected void onFailed(int code, String error) {
                super.onFailed(code, error);
                ToastUtils.show(error);
                // After the error toast, codes -103 and -104 send the user to the login flow of
                // the user info provider with this activity.
                if (code == -103 || code == -104) {
                    JsonUtils.getInstance().getUserInfoProvider().toLogin(activity, 0);
                }
            }
        });
    }

    /**
     * The match is case-insensitive, so "Google" or "GOOGLE" also count; a null or empty channel
     * counts as not Google.
     */
    public static boolean isGoogleChannel() {
        String channel = JsonUtils.getInstance().getChannel();
        return !TextUtils.isEmpty(channel) && channel.equalsIgnoreCase("google");
    }

    public static String getPlayPath(int resId) {
        return "android.resource://qsbk.app.werewolf/raw/" + resId;
    }

    public static String getString(int resId) {
        String ss = JsonUtils.getInstance().getAppContext().getResources().getString(resId);
        return TextUtils.isEmpty(ss) ? "" : ss;
    }

    /**
     * When isHide is true, FLAG_FULLSCREEN is set. When false, it is cleared and, on KitKat and
     * later, a translucent status bar is requested instead. FLAG_LAYOUT_NO_LIMITS is added in both
     * cases so the layout can extend under the system bars.
     */
    public static void setActivityFullscreen(Activity activity, boolean isHide) {
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        if (isHide) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            /*
            沉浸式状态栏
            */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                attrs.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            }
        }
        // Writing the attributes back with setAttributes is what makes the window apply the
        // changed flags.
        activity.getWindow().setAttributes(attrs);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel for positive values; 10 dp at
     * density 2.75 gives 27.5 + 0.5 = 28.
     */
    public static int dp2Int(int dp) {
        return (int) (dp * JsonUtils.getInstance().getAppContext().getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * Same rounding for fractional dp: 1.5 dp at density 3 gives 4.5 + 0.5 = 5.
     */
    public static int dp2Int(float dp) {
        return (int) (dp * JsonUtils.getInstance().getAppContext().getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * Uses the theme-less Resources.getColor, hence the suppressed deprecation warning.
     */
    @SuppressWarnings("deprecation")
    public static int getColor(int resId) {
        return JsonUtils.getInstance().getAppContext().getResources().getColor(resId);
    }

    public static Drawable getDrawable(int resId) {
        return JsonUtils.getInstance().getAppContext().getResources().getDrawable(resId);
    }

    /**
     * Returns true when this app is not in the foreground. From API 21, any foreground-importance
     * process that lists this package clears the flag. Earlier releases inspect the top activity
     * of the most recent task, and SplashActivity on top also counts as background.
     */
    public static boolean isBackground(Context context) {
        // without a context the app is not reported as being in the background
        boolean isBackground = context != null;
        if (context != null) {
            Logger.d("push", "isAppRunInBackground enter");
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningTasks is restricted from API 21, so process importance is used on those
            // releases instead.
            if (android.os.Build.VERSION.SDK_INT > 20) {
                List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
                if (runningProcesses != null && runningProcesses.size() > 0) {
                    for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                        if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            for (String activeProcess : processInfo.pkgList) {
                                if (activeProcess.equals(context.getPackageName())) {
                                    // There is no break, so scanning continues after a match, but
                                    // the result stays false.
                                    isBackground = false;
                                }
                            }
                        }
                    }
                }
            } else {
                List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
                if (taskInfo != null && taskInfo.size() > 0) {
                    ActivityManager.RunningTaskInfo runningTaskInfo = taskInfo.get(0);
                    if (runningTaskInfo != null) {
                        ComponentName componentName = runningTaskInfo.topActivity;
                        if (componentName != null) {
                            // Another app on top gives true, and this app with SplashActivity on
                            // top also gives true.
                            isBackground = !context.getPackageName().equals(componentName.getPackageName()) || SplashActivity.class.getName().equals(componentName.getClassName());
                            Logger.d("push", "isAppRunInBackground top package and conponent is " + "[" + context.getPackageName() + "," + componentName.getPackageName() + "]," +
                                    "[" + SplashActivity.class.getName() + "," + componentName.getClassName());
                        }
                    }
                }
            }
            Logger.d("push", "isAppRunInBackground exit and return " + isBackground);
        }
        return isBackground;
    }

    /**
     * Compares the base activity of up to 10 running tasks against className as a full class name.
     * Returns false when the ActivityManager is null or no task matches.
     */
    public static boolean isMainActivityExist(String className, Context context) {
        boolean ifExist = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(10);
            if (runningTasks != null && !runningTasks.isEmpty()) {
                for (ActivityManager.RunningTaskInfo taskInfo : runningTasks) {
                    if (TextUtils.equals(taskInfo.baseActivity.getClassName(), className)) {
                        ifExist = true;
                        break;
                    }
                }
            }
        }
        return ifExist;
    }


    public static String formatPlayers(List<Integer> players) {
        return formatPlayers(players, null);
    }

    /**
     * Players 3, 5, 7 give "[3,5,7号]", or "[3,5,7号X]" with suffix "X"; a null or empty list gives
     * "". deleteCharAt drops the trailing comma left by the loop.
     */
    public static String formatPlayers(List<Integer> players, String suffix) {
        StringBuilder sb = new StringBuilder();
        if (players != null && players.size() > 0) {
            sb.append("[");
            for (int i = 0; i < players.size(); i++) {
                sb.append(players.get(i)).append(',');
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append("号");
            if (!TextUtils.isEmpty(suffix)) {
                sb.append(suffix);
            }
            sb.append("]");
        }
        return sb.toString();
    }

    /**
     * First tries this app's details page, then the general settings screen. If both fail to
     * start, the toast is shown and the app is closed through forceQuit.
     */
    public static void toApplicationSetting(Activity activity, String toastIfCantStart) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        } catch (Exception e) {
            try {
                activity.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
            } catch (Exception e2) {
                ToastUtils.show(toastIfCantStart);
                forceQuit(activity);
            }
        }
    }

    /**
     * On Jelly Bean and later with an activity, finishes the task's activities and frees memory
     * but leaves the process alive. Otherwise, including a null activity, the process is killed
     * outright.
     */
    public static void forceQuit(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && activity != null) {
            activity.finishAffinity();
            // Clearing Fresco's in-memory image caches and requesting a GC releases memory the
            // finished activities held.
            Fresco.getImagePipeline().clearMemoryCaches();
            Runtime.getRuntime().gc();
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    /**
     * Loads the string resource, then substitutes the app name through the String overload.
     */
    public static String formatAppName(int resId) {
        return formatAppName(JsonUtils.getInstance().getAppContext().getString(resId));
    }

    /**
     * s must be a format pattern; its first placeholder receives the app_name string, so "Welcome
     * to %s" becomes "Welcome to " plus the app name.
     */
    public static String formatAppName(String s) {
        return String.format(s, JsonUtils.getInstance().getAppContext().getString(R.string.app_name));
    }

    /**
     * A 100x40 view whose top-left is at screen (20, 300) gives Rect(20, 300, 120, 340).
     */
    public static Rect getRectOnScreen(View view) {
        if (view == null) {
            return null;
        } else {
            int[] loc = new int[2];
            view.getLocationOnScreen(loc);
            return new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
        }
    }

    /**
     * Disables the transition animation for an Activity or a ContextThemeWrapper that directly
     * wraps one; any other context is ignored. It takes effect only when called right after
     * startActivity or finish.
     */
    public static void noOverridePendingTransition(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, 0);
        } else if (context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getBaseContext() instanceof Activity) {
            ((Activity) ((ContextThemeWrapper) context).getBaseContext()).overridePendingTransition(0, 0);
        }
    }
}
