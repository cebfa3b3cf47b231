// Stand-in for the maker's HttpDns report SDK: writes each address a domain was reached at to the log; nothing
// leaves the device.
package com.qiushibaike.httpdns.report;

import android.util.Log;

public class DnsReporter {
    private static final DnsReporter INSTANCE = new DnsReporter();

    public static DnsReporter instance() {
        return INSTANCE;
    }

    public void reportOK(String domain, String ip) {
        Log.i("DnsReporter", domain + " " + ip);
    }
}
