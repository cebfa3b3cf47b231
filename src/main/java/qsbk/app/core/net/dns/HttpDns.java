package qsbk.app.core.net.dns;

import android.text.TextUtils;

import com.qiushibaike.network.httpdns.HttpDnsManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

/** OkHttp name lookup that prefers the address HttpDnsManager found, else the system's. */
public class HttpDns implements Dns {

    /** The address HttpDnsManager holds for host, or null. */
    public static String getIpByHost(String host) {
        return TextUtils.isEmpty(host) ? null : HttpDnsManager.instance().getHttpDnsIp(host);
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        String ip = getIpByHost(hostname);
        if (!TextUtils.isEmpty(ip)) {
            return Arrays.asList(InetAddress.getAllByName(ip));
        }
        return Dns.SYSTEM.lookup(hostname);
    }
}
