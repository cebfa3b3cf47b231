package qsbk.app.core.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default SharedPreferences ({package}_preferences).
 */
public class PreferenceUtils {
    private static PreferenceUtils sInstance;
    private final SharedPreferences mPrefs;

    private PreferenceUtils() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(JsonUtils.getInstance().getAppContext());
    }

    public static synchronized PreferenceUtils instance() {
        if (sInstance == null) sInstance = new PreferenceUtils();
        return sInstance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public void removeKey(String key) {
        mPrefs.edit().remove(key).apply();
    }
}
