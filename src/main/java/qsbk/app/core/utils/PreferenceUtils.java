/*
 * Wraps the app's default SharedPreferences behind one lazily made instance. Reads return the
 * stored value or the given default. Each write or removal changes one key with apply(), which
 * updates memory at once and writes to disk in the background.
 */
package qsbk.app.core.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default SharedPreferences ({package}_preferences).
 */
public class PreferenceUtils {
    private static PreferenceUtils sInstance;
    private PreferenceUtils() {
    }

    /** Read at each use, so that it always belongs to the current application context. */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(JsonUtils.getInstance().getAppContext());
    }

    /**
     * Synchronized so that two threads racing on the first call still get the same single
     * instance.
     */
    public static synchronized PreferenceUtils instance() {
        if (sInstance == null) sInstance = new PreferenceUtils();
        return sInstance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply() returns nothing, so the caller is not told if the disk write fails.
        prefs().edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public void removeKey(String key) {
        prefs().edit().remove(key).apply();
    }
}
