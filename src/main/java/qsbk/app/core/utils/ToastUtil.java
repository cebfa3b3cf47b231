/*
 * Shows toasts with the application context from JsonUtils, so callers need no context. A string
 * resource id is first turned into text, then shown long.
 */
package qsbk.app.core.utils;

import android.widget.Toast;

public class ToastUtil {

    public static void Long(int resId) {
        Long(JsonUtils.getInstance().getAppContext().getString(resId));
    }

    public static void Long(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    public static void Short(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    private static void show(String text, int duration) {
        Toast.makeText(JsonUtils.getInstance().getAppContext(), text, duration).show();
    }
}
