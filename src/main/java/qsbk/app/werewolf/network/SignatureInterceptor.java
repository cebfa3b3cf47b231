/*
 * OkHttp interceptor that rewrites every request before it is sent. It adds a fixed header, then
 * merges common device parameters, the login token and a millisecond timestamp into the query
 * string. For POST requests it re-sends form bodies as JSON. It signs the body fields and the
 * query parameters with genSign and adds the lowercase result as "sig". Finally it reports to
 * DnsReporter when HttpDns has an IP for the request's host. The common parameters are filled
 * once, when the class loads, so the captured network type and locale are not refreshed later.
 */
package qsbk.app.werewolf.network;

import android.text.TextUtils;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.qiushibaike.httpdns.report.DnsReporter;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import qsbk.app.core.net.dns.HttpDns;
import qsbk.app.core.utils.DeviceUtils;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Md5Utils;
import qsbk.app.core.utils.NetworkUtils;

public class SignatureInterceptor implements Interceptor {

    /**
     * Shared across all requests and only read after static initialization. Each request copies it
     * into a fresh map before adding its own values.
     */
    private final static Map<String, String> mParamsMap = new HashMap<>();
    private final static Map<String, String> mHeaderParamsMap = new HashMap<>();
    private static String appSecret = "YOUR_APP_SECRET";

    static {
        mHeaderParamsMap.put("app", "100");

        // appver：string，前端版本
        mParamsMap.put("ver", DeviceUtils.getAppVersion());
        // sys：string，操作系统
        mParamsMap.put("sys", "android_" + DeviceUtils.getSystemVersion());
        // chn：string，渠道
        mParamsMap.put("chn", JsonUtils.getInstance().getChannel());
        // net：int，网络类型
        mParamsMap.put("net", "" + NetworkUtils.getInstance().getNetworkType());
        // did：string，设备ID
        mParamsMap.put("did", DeviceUtils.getDeviceId());
        // mod：string，设备型号
        mParamsMap.put("mod", DeviceUtils.getDeviceModel().replace(" ",""));

        //lan
        String country = JsonUtils.getInstance().getAppContext().getResources().getConfiguration().locale.getCountry();
        // The country code is reduced to "0" for CN, "1" for TW or HK, and "2" for anything else,
        // compared case-insensitively.
        if("CN".equalsIgnoreCase(country)){
            country = "0";
        }else if ("TW".equalsIgnoreCase(country) || "HK".equalsIgnoreCase(country)){
            country = "1";
        }else {
            country = "2";
        }
        mParamsMap.put("lan",country);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The original request is never mutated; a rebuilt copy is passed down the chain.
        Request newRequest = genNewRequest(request);
        return chain.proceed(newRequest);
    }

    private Request genNewRequest(Request request) {
        Request.Builder requestBuilder = request.newBuilder();
        HttpUrl url = request.url();
        HttpUrl.Builder urlBuilder = request.url().newBuilder();

        //增加header参数
        if (mHeaderParamsMap.size() > 0) {
            for (Map.Entry<String, String> entry : mHeaderParamsMap.entrySet()) {
                requestBuilder.header(entry.getKey(), entry.getValue());
            }
        }

        //由于不能直接从request中删除公共参数, 这里需要重建一份参数map
        Map<String, String> initParamsMap = new HashMap<>();
        //添加url公共参数
        initParamsMap.putAll(mParamsMap);
        // The token is added only for a logged-in user with a non-empty token, so anonymous
        // requests are signed without it.
        String token = JsonUtils.getInstance().getUserInfoProvider().getToken();
        if (!TextUtils.isEmpty(token)) {
            initParamsMap.put("token", token);
        }
        //添加一个时间戳
        initParamsMap.put("ts", Long.toString(System.currentTimeMillis()));
        Map<String, String> bodyMap = new HashMap<>();

        // The method is compared by exact string, so only "POST" takes this branch. A POST without
        // a FormBody keeps its body, and its signature covers the query parameters only.
        if (TextUtils.equals(request.method(), "POST")) {
            if (request.body() instanceof FormBody) {
                FormBody formBody = (FormBody) request.body();
                if (formBody != null) {
                    // The fields are re-sent as JSON strings, quotes and backslashes escaped; for
                    // example, a=1, b=2 becomes {"a":"1","b":"2"}.
                    JsonStringEncoder encoder = JsonStringEncoder.getInstance();
                    StringBuilder json = new StringBuilder();
                    json.append('{');
                    for (int i = 0, size = formBody.size(); i < size; i++) {
                        json.append('"').append(encoder.quoteAsString(formBody.name(i))).append('"').append(':').append('"').append(encoder.quoteAsString(formBody.value(i))).append('"').append(',');
                        // bodyMap keeps the raw, unescaped values. The signature uses these, not
                        // the JSON text.
                        bodyMap.put(formBody.name(i), formBody.value(i));
                    }
                    // Removes the trailing comma left by the last field.
                    json.deleteCharAt(json.length() - 1);
                    json.append('}');
                    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
                    requestBuilder.method(request.method(), body);
                }
            }

            // For POST, any query parameters already on the URL are not added to initParamsMap, so
            // they stay on the URL and are not part of the signature.
            String sign = genSign(initParamsMap, bodyMap, appSecret);
            initParamsMap.put("sig", sign.toLowerCase(Locale.CHINESE));

        } else {
            //拼接已有参数
            for (int i = 0; i < url.querySize(); i++) {
                // 防重复添加
                urlBuilder.removeAllQueryParameters(url.queryParameterName(i));
                // 整合所有参数
                initParamsMap.put(url.queryParameterName(i), url.queryParameterValue(i));
            }
            //get请求body为null
            String sign = genSign(initParamsMap, null, appSecret);
            initParamsMap.put("sig", sign.toLowerCase(Locale.CHINESE));
        }

        //拼接新参数
        for (Map.Entry<String, String> entry : initParamsMap.entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }

        requestBuilder.url(urlBuilder.build());

        // The original URL is used here, so the host is the one the caller requested. An IP or
        // localhost host yields a null domain, and nothing is reported.
        String domain = DomainUtils.getDomain(request.url().toString());
        String ip = HttpDns.getIpByHost(domain);
        if(!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(ip)){
            DnsReporter.instance().reportOK(domain,ip);
        }

        return requestBuilder.build();
    }


    /**
     * Builds the string to hash as key-value pairs with no separators: the sorted body fields
     * first, then the sorted query parameters, skipping "file" and "sig" in both. For example,
     * body {b=2, a=1} with params {ts=5, did=x} gives "a1b2didxts5". That string and appSecret are
     * then passed to Md5Utils.encryptMD5. A null params map returns null.
     */
    private static String genSign(Map<String, String> params, Map<String, String> body, String appSecret) {
        if (params == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();

        // GET requests pass a null body, so the signature then covers only the query parameters.
        if (body != null && !body.isEmpty()) {
            Object[] bodyKeys = body.keySet().toArray();
            if (bodyKeys.length > 1) {
                Arrays.sort(bodyKeys);
            }
            for (Object key : bodyKeys) {
                String keyStr = String.valueOf(key);
                // "sig" is skipped so that a stale signature never feeds into the new one.
                if ("file".equals(keyStr) || "sig".equals(keyStr)) {
                    continue;
                }
                String valueStr = body.get(key);
                sb.append(keyStr).append("").append(valueStr);
            }
        }

        // Keys are sorted in natural String order, so the signature does not depend on HashMap
        // iteration order.
        Object[] keys = params.keySet().toArray();
        if (keys.length > 1) {
            Arrays.sort(keys);
        }
        for (Object key : keys) {
            String keyStr = String.valueOf(key);
            if ("file".equals(keyStr) || "sig".equals(keyStr)) {
                continue;
            }
            String valueStr = params.get(key);
            sb.append(keyStr).append("").append(valueStr);
        }

        return Md5Utils.encryptMD5(sb.toString(), appSecret);
    }
}
