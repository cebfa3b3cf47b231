/*
 * Shows a signal-strength icon for the current connection. While the view is attached to a window,
 * a runnable polls the network type every 10 seconds. When that type is 0, it reads the Wi-Fi RSSI
 * and maps it to four levels. Mobile data levels come instead through setSignalStrength, which
 * callers feed from outside. Both paths end in showNetworkStatus, which picks a Wi-Fi or mobile
 * drawable for levels 0 to 3.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.telephony.SignalStrength;
import android.util.AttributeSet;

import qsbk.app.core.utils.NetworkUtils;
import qsbk.app.werewolf.R;

/**
 * 用于显示网络状态
 */

public class NetWorkView extends AppCompatImageView {
    /**
     * Selects between the Wi-Fi and mobile drawable sets in showNetworkStatus.
     */
    public static final int TYPE_WIFI = 0;
    public static final int TYPE_DATA = 1;


    private Runnable mRefreshStateRunnable = new Runnable() {
        @Override
        public void run() {
            int networkType = NetworkUtils.getInstance().getNetworkType();
            // Only type 0 is handled here, so for any other type the image stays as last set, for
            // example by setSignalStrength.
            switch (networkType) {
                case 0:
                    WifiManager wm = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = wm.getConnectionInfo();
                    // calculateSignalLevel with 4 levels yields 0 to 3, which matches the cases in
                    // showNetworkStatus.
                    int rssi = WifiManager.calculateSignalLevel(info.getRssi(), 4);
                    showNetworkStatus(rssi, TYPE_WIFI);
                    break;
            }
            // Reschedules itself, so polling keeps running until onDetachedFromWindow removes it.
            postDelayed(this, 10000);
        }
    };

    public NetWorkView(Context context) {
        this(context, null);
    }

    public NetWorkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetWorkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the polling loop, and from here the runnable keeps reposting itself.
        post(mRefreshStateRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the 10-second loop, which would otherwise keep reposting itself after the view is
        // detached.
        removeCallbacks(mRefreshStateRunnable);
        super.onDetachedFromWindow();
    }

    public void setSignalStrength(SignalStrength strength) {
        // Starts at 3 (best). Values outside the ranges below keep it: getLevel() of 4 or more, or
        // asu of 12 or more other than 99.
        int level = 3;
        if (Build.VERSION.SDK_INT >= 23) {
            int signalLevel = strength.getLevel();
            // getLevel() 3 gives 2, 1–2 gives 1, and 0 gives 0. On this branch level 3 comes
            // only from values of 4 or more.
            if (signalLevel < 4) {
                if (signalLevel >= 3) {
                    level = 2;
                } else if (signalLevel >= 1) {
                    level = 1;
                } else level = 0;
            }
        } else {
            int asu = strength.getGsmSignalStrength();
            if (asu <= 2 || asu == 99) {
                level = 0;
            } else if (asu < 12) {
                if (asu >= 8) {
                    level = 2;
                } else {
                    level = 1;
                }
            }
        }
        showNetworkStatus(level, TYPE_DATA);
    }

    private void showNetworkStatus(int level, int networkType) {
        // Wi-Fi levels 0 and 1 both show wifi_weak, and any level outside 0 to 3 leaves the
        // current image unchanged.
        switch (level) {
            case 0:
                setImageResource(networkType == TYPE_WIFI ? R.drawable.wifi_weak : R.drawable.network_none);
                break;
            case 1:
                setImageResource(networkType == TYPE_WIFI ? R.drawable.wifi_weak : R.drawable.network_weak);
                break;
            case 2:
                setImageResource(networkType == TYPE_WIFI ? R.drawable.wifi_normal : R.drawable.network_normal);
                break;
            case 3:
                setImageResource(networkType == TYPE_WIFI ? R.drawable.wifi_good : R.drawable.network_good);
                break;
        }
    }
}
