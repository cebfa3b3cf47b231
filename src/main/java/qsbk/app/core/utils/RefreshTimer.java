package qsbk.app.core.utils;

import android.os.SystemClock;

/** Measures the time since it was made or last renewed. */
public class RefreshTimer {
    private long mStart = SystemClock.elapsedRealtime();

    public void renew() {
        mStart = SystemClock.elapsedRealtime();
    }

    /** Milliseconds since the last renew. */
    public long getDelta() {
        return SystemClock.elapsedRealtime() - mStart;
    }
}
