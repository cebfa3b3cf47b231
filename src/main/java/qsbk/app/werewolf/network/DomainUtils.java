/*
 * Extracts the host name from a URL for DNS reporting.
 */
package qsbk.app.werewolf.network;

import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;

public class DomainUtils {

    // 返回url的主机名，主机为IP地址或localhost时返回null
    public static String getDomain(String url){
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        String domain = uri != null ? uri.getHost() : null;
        return TextUtils.isEmpty(domain) || !domain.matches("[\\d.]+") && !"localhost".equalsIgnoreCase(domain) ? domain : null;
    }
}
