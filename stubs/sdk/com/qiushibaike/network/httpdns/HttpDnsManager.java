// Stand-in for the maker's HttpDns SDK: keeps the addresses its fetcher found. getHttpDnsIp answers from that
// cache and, on a miss, starts a lookup in the background so a later call has it.
package com.qiushibaike.network.httpdns;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpDnsManager {
    private static final HttpDnsManager INSTANCE = new HttpDnsManager();
    private final Map<String, String> mIps = new ConcurrentHashMap<>();
    private ExecutorService mExecutor;
    private HttpDnsFetcher mFetcher;

    public static HttpDnsManager instance() {
        return INSTANCE;
    }

    public synchronized void onCreate(Context context) {
        if (mExecutor == null) mExecutor = Executors.newSingleThreadExecutor();
    }

    public synchronized void onDestroy(Context context) {
        if (mExecutor != null) mExecutor.shutdownNow();
        mExecutor = null;
        mIps.clear();
    }

    public synchronized void setFetcher(HttpDnsFetcher fetcher) {
        mFetcher = fetcher;
    }

    public synchronized String getHttpDnsIp(final String domain) {
        if (domain == null) return null;
        String ip = mIps.get(domain);
        if (ip == null && mFetcher != null && mExecutor != null) {
            final HttpDnsFetcher fetcher = mFetcher;
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    DnsResult result = fetcher.fetch(domain);
                    if (result != null) mIps.put(domain, result.ip);
                }
            });
        }
        return ip;
    }
}
