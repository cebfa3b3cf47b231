/*
 * Thin wrappers over android.util.Log; the one-argument forms use a fixed default tag.
 */
package qsbk.app.core.utils;

import android.util.Log;

public class Logger {
    /**
     * A compile-time constant, so setting it false lets the compiler drop every guarded call.
     */
    public static final boolean LOGGABLE = true;
    private static final String TAG = "qsbk";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into "null", which Log accepts.
        if (LOGGABLE) Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (LOGGABLE) Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (LOGGABLE) Log.i(tag, String.valueOf(msg));
    }
}
