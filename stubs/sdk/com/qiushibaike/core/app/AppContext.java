// Stand-in for the maker's core SDK: holds the application context the app gives it at start.
package com.qiushibaike.core.app;

import android.content.Context;

public class AppContext {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
