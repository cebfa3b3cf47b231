package qsbk.app.core.utils.websocket;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okio.ByteString;
import qsbk.app.core.net.HttpRequestClient;
import qsbk.app.core.utils.Logger;

/**
 * One OkHttp WebSocket at a time and its state. A refused handshake (HTTP 401, 403, 404 ...) is
 * reported as a disconnect with that status and the answer's body (or status text) as reason;
 * a close frame as a disconnect with its code; anything else as an error.
 */
public abstract class WebSocketClient extends WebSocketHandler {
    private static final int IDLE = 0, CONNECTING = 1, CONNECTED = 2, DISCONNECTED = 3;

    private int mState = IDLE;
    private volatile WebSocket mWebSocket;

    protected abstract String getTag();

    /** The socket opened. */
    protected abstract void onSocketOpen();

    /** A frame arrived, on the socket's reader thread. */
    protected abstract void onSocketMessage(byte[] data);

    /** The socket is gone, whether closed, failed or disconnected on purpose. */
    protected abstract void onSocketClosed(boolean onPurpose);

    /** Opens the socket unless it is open or opening. */
    public synchronized void connect(String url) {
        if (mState == CONNECTING || mState == CONNECTED) {
            return;
        }
        Logger.d(getTag(), "connect " + url);
        mState = CONNECTING;
        mWebSocket = HttpRequestClient.getInstance().getClient().newWebSocket(new Request.Builder().url(url).build(), new Listener());
    }

    /** Closes the socket on purpose (code 1000); the listener hears nothing of it. */
    public void disconnect() {
        WebSocket webSocket;
        synchronized (this) {
            mState = DISCONNECTED;
            webSocket = mWebSocket;
            mWebSocket = null;
        }
        if (webSocket != null) {
            webSocket.close(1000, null);
        }
        onSocketClosed(true);
    }

    public synchronized boolean isConnected() {
        return mState == CONNECTED;
    }

    public synchronized boolean isConnecting() {
        return mState == CONNECTING;
    }

    /** True after disconnect() until the next connect. */
    public synchronized boolean isDisconnected() {
        return mState == DISCONNECTED;
    }

    /** Sends over the open socket; false when none is open. */
    protected synchronized boolean sendText(String text) {
        return mState == CONNECTED && mWebSocket != null && mWebSocket.send(text);
    }

    /** Bytes handed to the open socket and not yet written out, -1 without a socket. */
    protected synchronized long getQueueSize() {
        return mWebSocket != null ? mWebSocket.queueSize() : -1;
    }

    /** Marks the socket gone when it is still the current one; false for a stale socket. */
    private synchronized boolean drop(WebSocket webSocket) {
        if (webSocket != mWebSocket) {
            return false;
        }
        mWebSocket = null;
        mState = IDLE;
        return true;
    }

    private class Listener extends okhttp3.WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (WebSocketClient.this) {
                if (webSocket != mWebSocket) return;
                mState = CONNECTED;
            }
            Logger.d(getTag(), "connected");
            onSocketOpen();
            deliverConnect();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (webSocket == mWebSocket) onSocketMessage(text.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            if (webSocket == mWebSocket) onSocketMessage(bytes.toByteArray());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code == 1005 ? 1000 : code, null);
            if (drop(webSocket)) {
                Logger.d(getTag(), "closed " + code + " " + reason);
                onSocketClosed(false);
                deliverDisconnect(code, reason);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (!drop(webSocket)) return;
            onSocketClosed(false);
            if (response != null && response.code() != 101) {
                String reason = null;
                try {
                    reason = response.body() != null ? response.body().string() : null;
                } catch (Exception ignored) {
                }
                Logger.d(getTag(), "refused " + response.code() + " " + reason);
                deliverDisconnect(response.code(), TextUtils.isEmpty(reason) ? response.message() : reason);
            } else {
                Logger.d(getTag(), "failure " + t);
                deliverError(t instanceof Exception ? (Exception) t : new Exception(t));
            }
        }
    }
}
