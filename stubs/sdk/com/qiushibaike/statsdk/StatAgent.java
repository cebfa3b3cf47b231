// Stand-in for the maker's statistics SDK: keeps the events it is given in memory and writes them to the log
// when a report is forced; nothing leaves the device.
package com.qiushibaike.statsdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StatAgent {
    private static final List<String> sEvents = new ArrayList<>();

    public static synchronized void onEvent(Context context, String eventId, String arg1, String arg2, String arg3, String arg4) {
        sEvents.add(Arrays.asList(eventId, arg1, arg2, arg3, arg4).toString());
    }

    public static synchronized void forceReport(Context context) {
        for (String event : sEvents) {
            Log.i("StatAgent", event);
        }
        sEvents.clear();
    }
}
