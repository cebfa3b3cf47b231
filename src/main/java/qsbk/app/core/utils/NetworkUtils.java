/*
 * Reports whether a connected network exists and of what kind, by asking the system
 * ConnectivityManager on each call through the application context held by JsonUtils. Nothing is
 * cached, so each answer reflects the moment of the call. The Wi-Fi and mobile checks both go
 * through getNetworkType.
 */
package qsbk.app.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    private static final NetworkUtils sInstance = new NetworkUtils();

    public static NetworkUtils getInstance() {
        return sInstance;
    }

    private NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) JsonUtils.getInstance().getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // A network that exists but is not connected counts as none, so callers see -1 or false
        // for it.
        return info != null && info.isConnected() ? info : null;
    }

    public boolean isNetworkAvailable() {
        return getActiveNetwork() != null;
    }

    public boolean isWifiAvailable() {
        return getNetworkType() == 0;
    }

    public boolean isMobileNetAvailable() {
        return getNetworkType() == 1;
    }

    /** -1 no network, 0 Wi-Fi, 1 mobile, 2 any other connected network. */
    public int getNetworkType() {
        NetworkInfo info = getActiveNetwork();
        if (info == null) return -1;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 0;
            case ConnectivityManager.TYPE_MOBILE:
                return 1;
            default:
                return 2;
        }
    }
}
