package qsbk.app.core.utils;

import android.os.Environment;

public class StoragePaths {
    /** Where the app keeps downloads on external storage. */
    public static String getPath() {
        return Environment.getExternalStorageDirectory() + "/QbWolf";
    }
}
