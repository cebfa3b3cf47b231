package qsbk.app.core.net;

import org.json.JSONObject;

import java.util.Map;

/**
 * Callback of an {@link HttpRequestClient} request, called on the main thread: onSuccess or
 * onFailed, then onFinished.
 */
public abstract class NetworkCallback {

    /** Query parameters added to the URL. */
    public Map<String, String> getParams() {
        return null;
    }

    public Map<String, String> getHeaders() {
        return null;
    }

    public void onSuccess(JSONObject response) {
    }

    public void onFailed(int code, String message) {
    }

    public void onFinished() {
    }
}
