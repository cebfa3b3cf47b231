// Stand-in for the maker's HttpDns SDK (Tencent Cloud provider): resolves through the system resolver like its base.
package com.qiushibaike.network.httpdns;

public class QcHttpDnsFetcher extends HttpDnsFetcher {
}
