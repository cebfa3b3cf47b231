package qsbk.app.core.utils;

import android.os.Build;
import android.provider.Settings;

/**
 * Device facts for request parameters; app version and model come from {@link AppVersion}.
 */
public class DeviceUtils extends AppVersion {

    public static String getDeviceId() {
        return Settings.Secure.getString(JsonUtils.getInstance().getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
