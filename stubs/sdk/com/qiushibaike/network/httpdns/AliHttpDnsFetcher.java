// Stand-in for the maker's HttpDns SDK (Aliyun provider): resolves through the system resolver like its base.
package com.qiushibaike.network.httpdns;

public class AliHttpDnsFetcher extends HttpDnsFetcher {
}
