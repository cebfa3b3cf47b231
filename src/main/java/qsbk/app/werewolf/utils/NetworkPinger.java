/*
 * Measures the cost of reaching a stream URL by pinging it three times in a row on a background
 * task. The three results go to a callback on the main thread. A shared flag allows only one
 * measurement at a time; calls made while one is running, or with an empty URL or no callback, are
 * ignored and never get a callback.
 */
package qsbk.app.werewolf.utils;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import qsbk.app.ye.videotools.utils.RTMPPing;

public class NetworkPinger {
    /**
     * True from the start of a measurement until onPostExecute clears it.
     */
    private AtomicBoolean pinging = new AtomicBoolean(false);
    private static NetworkPinger mInstance;

    private NetworkPinger() {
    }

    public static synchronized NetworkPinger getInstance() {
        if (mInstance == null) mInstance = new NetworkPinger();
        return mInstance;
    }

    public interface PingCallback {
        void onValue(int[] values);
    }

    private static final int PING_COUNT = 3;

    public void getValue(final String url, final PingCallback pingback) {
        if (!pinging.get() && pingback != null && !TextUtils.isEmpty(url)) {
            pinging.set(true);
            new AsyncTask<Void, Void, int[]>() {
                @Override
                protected int[] doInBackground(Void... params) {
                    // Each slot holds one attempt's cost, in the order the attempts were made.
                    int[] result = new int[PING_COUNT];
                    for (int i = 0; i < PING_COUNT; i++) {
                        long st = SystemClock.elapsedRealtime();
                        int cost = RTMPPing.ping(url);
                        // a zero result means no time was reported, so measure the elapsed time instead
                        if (cost == 0) cost = (int) (SystemClock.elapsedRealtime() - st);
                        result[i] = cost;
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(int[] ints) {
                    super.onPostExecute(ints);
                    // The flag is cleared before the callback runs, so the callback can start a
                    // new measurement right away.
                    pinging.set(false);
                    if (pingback != null) pingback.onValue(ints);
                }
            }.execute();
        }
    }

}
