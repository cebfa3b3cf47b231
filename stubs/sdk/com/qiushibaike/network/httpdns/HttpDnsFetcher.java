// Stand-in for the maker's HttpDns SDK: resolves a name through the system resolver (no HTTP DNS service)
// and tells its listener the outcome.
package com.qiushibaike.network.httpdns;

import java.net.InetAddress;

public abstract class HttpDnsFetcher {
    private DnsResultListener mResultListener;

    public void setResultListener(DnsResultListener listener) {
        mResultListener = listener;
    }

    DnsResult fetch(String host) {
        try {
            DnsResult result = new DnsResult(host, InetAddress.getByName(host).getHostAddress());
            if (mResultListener != null) mResultListener.onSuccess(result);
            return result;
        } catch (Exception e) {
            if (mResultListener != null) mResultListener.onFailure(host, e);
            return null;
        }
    }
}
