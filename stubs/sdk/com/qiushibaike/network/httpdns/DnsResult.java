// Stand-in for the maker's HttpDns SDK: one resolved name.
package com.qiushibaike.network.httpdns;

public class DnsResult {
    public final String domain;
    public final String ip;

    public DnsResult(String domain, String ip) {
        this.domain = domain;
        this.ip = ip;
    }
}
