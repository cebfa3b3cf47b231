/*
 * Static facts about the installed app, the device and its storage, read fresh on each call.
 * Package details come from the application context JsonUtils holds; before init, or when the
 * lookup fails, they come back as 0 or an empty name instead of throwing.
 */
package qsbk.app.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class AppVersion {

    private static PackageInfo getPackageInfo() {
        Context context = JsonUtils.getInstance().getAppContext();
        try {
            // Flags 0 asks only for the basic package record, which holds the version code and
            // name.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getAPPVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    public static String getAppVersion() {
        PackageInfo info = getPackageInfo();
        // versionName may be null in the package record, so it is checked as well.
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static String getChannel() {
        return JsonUtils.getInstance().getChannel();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static int getSystemSDKInt() {
        return Build.VERSION.SDK_INT;
    }

    public static int getCpuNumCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static boolean isExternalStorageAvailable() {
        // Only MEDIA_MOUNTED counts; a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Free bytes on external storage, 0 when it is not mounted. */
    public static long getAvailableExternalMemorySize() {
        return isExternalStorageAvailable() ? getAvailableSize(Environment.getExternalStorageDirectory().getPath()) : 0;
    }

    public static long getAvailableInternalMemorySize() {
        return getAvailableSize(Environment.getDataDirectory().getPath());
    }

    private static long getAvailableSize(String path) {
        try {
            StatFs stat = new StatFs(path);
            // Free blocks available to the app times the block size, in long math. Example:
            // 1,000,000 blocks of 4096 bytes gives 4,096,000,000 bytes, past what an int holds.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
