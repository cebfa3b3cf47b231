/*
 * Sends GETs through one shared OkHttp client with 10-second connect and read timeouts, and hands
 * each outcome back on the main thread. get builds the URL from the callback's query parameters,
 * adds its headers and enqueues the call. An unparsable URL, a transport error, a non-2xx status,
 * a JSON body and an exception while reading it each end in one deliver call. deliver then calls
 * onSuccess or onFailed, followed by onFinished.
 */
package qsbk.app.core.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.ToastUtil;
import qsbk.app.werewolf.network.DomainUtils;

/**
 * Plain HTTP requests outside the app's API client (third-party profile pages, the price list),
 * and the OkHttp client the sockets share. Answers are JSON objects; a non-zero "err" is a
 * failure with "err_msg" as its text.
 */
public class HttpRequestClient {
    /**
     * Created eagerly with the class, so getInstance never returns null and needs no locking.
     */
    private static final HttpRequestClient sInstance = new HttpRequestClient();
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static HttpRequestClient getInstance() {
        return sInstance;
    }

    public OkHttpClient getClient() {
        return mClient;
    }

    /**
     * Delegates unchanged to UrlHelper.convertParams, where the query and its sig are built.
     */
    public static String convertParams(String url, HashMap<String, String> params, int method, String secret) {
        return UrlHelper.convertParams(url, params, method, secret);
    }

    public static String getDomain(String url) {
        return DomainUtils.getDomain(url);
    }

    public void get(String url, NetworkCallback callback) {
        get(url, callback, null, false);
    }

    /** tag names the request in the log; silent keeps failures from being toasted. */
    public void get(String url, final NetworkCallback callback, final String tag, final boolean silent) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        // HttpUrl.parse returns null for a malformed or non-http(s) URL; that failure is delivered
        // like any other, so onFinished still runs.
        if (httpUrl == null) {
            deliver(callback, null, -1, "bad url " + url, silent);
            return;
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        // Parameters are appended to any query the URL already has, so a key present in both is
        // sent twice.
        Map<String, String> params = callback.getParams();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build());
        Map<String, String> headers = callback.getHeaders();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // header replaces an earlier value of the same name, so each key yields one
                // header.
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        mClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d("HttpRequestClient", tag + " failed: " + e);
                deliver(callback, null, -1, e.getMessage(), silent);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Reading the body consumes it; response.close in finally releases the
                    // response on every path, including the early return below.
                    String body = response.body() != null ? response.body().string() : "";
                    if (!response.isSuccessful()) {
                        deliver(callback, null, response.code(), response.message(), silent);
                        return;
                    }
                    JSONObject json = new JSONObject(body);
                    // A missing "err" reads as 0, so a JSON object without it counts as success.
                    // Example: {"err":3,"err_msg":"x"} ends in onFailed(3, "x").
                    int err = json.optInt("err");
                    deliver(callback, err == 0 ? json : null, err, json.optString("err_msg"), silent);
                } catch (Exception e) {
                    // Catches a body that is not a JSON object as well as read errors, reported
                    // with code -1.
                    deliver(callback, null, -1, e.getMessage(), silent);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void deliver(final NetworkCallback callback, final JSONObject json, final int code, final String message, final boolean silent) {
        // OkHttp answers on its worker threads; posting to the main looper lets the callbacks
        // touch views and show toasts.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (json != null) {
                    callback.onSuccess(json);
                } else {
                    // An empty message fails quietly even when not silent.
                    if (!silent && !TextUtils.isEmpty(message)) {
                        ToastUtil.Short(message);
                    }
                    callback.onFailed(code, message);
                }
                callback.onFinished();
            }
        });
    }
}
