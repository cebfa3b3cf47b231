package qsbk.app.core.net;

import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

import qsbk.app.core.utils.Md5Utils;

public class UrlHelper {

    /**
     * Appends the parameters to the URL as a query, plus "sig": the lowercase MD5 of the
     * parameters sorted by key, each key joined to its value, keyed with secret. The method is the
     * request method; 0 (GET) is the only one that carries its parameters in the URL.
     */
    public static String convertParams(String url, Map<String, String> params, int method, String secret) {
        TreeMap<String, String> sorted = new TreeMap<>(params);
        Uri.Builder builder = Uri.parse(url).buildUpon();
        StringBuilder sign = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
            sign.append(entry.getKey()).append(entry.getValue());
        }
        builder.appendQueryParameter("sig", Md5Utils.encryptMD5(sign.toString(), secret));
        return builder.build().toString();
    }
}
