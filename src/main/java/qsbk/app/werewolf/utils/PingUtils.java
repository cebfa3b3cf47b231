package qsbk.app.werewolf.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Pings the address the match server names (message 1006) and keeps the values until
 * clearPing(), so matching can send them without pinging again. Callbacks run on the main thread;
 * a ping asked for before the address is known runs once it arrives.
 */
public class PingUtils {
    private static PingUtils mInstance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<PingCallback> mCallbacks = new ArrayList<>();
    private volatile String mPrePingUrl;
    private int[] mPingValues;

    public interface PingCallback {
        void onValue(boolean success, int[] values);
    }

    public static synchronized PingUtils getInstance() {
        if (mInstance == null) mInstance = new PingUtils();
        return mInstance;
    }

    private PingUtils() {
    }

    /**
     * Called on the socket's thread. Pings at once unless values are kept already.
     */
    public void setPrePingUrl(String url) {
        mPrePingUrl = url;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPingValues == null) ping(null);
            }
        });
    }

    /**
     * Answers with the kept values, or pings; a null callback only fills the kept values.
     */
    public void ping(PingCallback callback) {
        if (mPingValues != null) {
            if (callback != null) callback.onValue(true, mPingValues);
            return;
        }
        if (callback != null) mCallbacks.add(callback);
        // NetworkPinger skips the call while a batch runs (its end answers every waiting
        // callback) and while no address is known (setPrePingUrl pings then).
        NetworkPinger.getInstance().getValue(mPrePingUrl, new NetworkPinger.PingCallback() {
            @Override
            public void onValue(int[] values) {
                boolean success = values != null && values.length > 0;
                for (int i = 0; success && i < values.length; i++) {
                    success = values[i] >= 0;
                }
                if (success) mPingValues = values;
                List<PingCallback> callbacks = new ArrayList<>(mCallbacks);
                mCallbacks.clear();
                for (PingCallback c : callbacks) {
                    c.onValue(success, values);
                }
            }
        });
    }

    /**
     * The kept values, null before a successful ping.
     */
    public int[] getPingValue() {
        return mPingValues;
    }

    /**
     * Drops the kept values, e.g. when the network changed, so the next ping measures again.
     */
    public void clearPing() {
        mPingValues = null;
    }
}
