package qsbk.app.werewolf.utils;

import android.widget.Toast;

import qsbk.app.core.utils.JsonUtils;

/**
 * Toasts on the application context.
 */
public class ToastUtils {

    public static void show(int resId) {
        show(AppHelper.getString(resId));
    }

    public static void show(String text) {
        show(text, 0);
    }

    /**
     * A duration over 2000 ms shows the long toast, anything else the short one.
     */
    public static void show(String text, int durationMs) {
        Toast.makeText(JsonUtils.getInstance().getAppContext(), text, durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
