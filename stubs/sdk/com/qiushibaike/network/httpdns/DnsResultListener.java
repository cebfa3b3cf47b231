// Stand-in for the maker's HttpDns SDK: told the outcome of each lookup.
package com.qiushibaike.network.httpdns;

public interface DnsResultListener {
    void onSuccess(DnsResult result);

    void onFailure(String host, Exception e);
}
