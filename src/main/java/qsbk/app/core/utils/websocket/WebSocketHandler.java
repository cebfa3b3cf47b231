/*
 * Events raised on socket threads become Runnables posted to a main-looper Handler. The listener
 * and activity are read only when each Runnable runs, so setting, attaching or detaching takes
 * effect even for events already queued. Subclasses reuse mMainHandler for their own main-thread
 * timers.
 */
package qsbk.app.core.utils.websocket;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Hands socket events to one listener on the main thread. Events are dropped while no listener is
 * set or the attached activity is finishing.
 */
public abstract class WebSocketHandler {
    public interface WebSocketListener {
        void onConnect();

        void onReceiveMessage(Object message);

        /** The server closed the socket, or refused it with an HTTP status (code) and text (reason). */
        void onDisconnect(int code, String reason);

        void onError(Exception e);
    }

    private static final int EVENT_CONNECT = 0, EVENT_MESSAGE = 1, EVENT_DISCONNECT = 2, EVENT_ERROR = 3;

    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is written from the UI while socket threads and posted runnables read
     * it.
     */
    private volatile WebSocketListener mListener;
    /**
     * Held weakly so the handler does not keep a closed activity alive. A collected or
     * never-attached activity does not block delivery.
     */
    private volatile WeakReference<Activity> mActivity;

    public void setOnMessageListener(WebSocketListener listener) {
        mListener = listener;
    }

    public void attach(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    /** Forgets the attached activity and the listener. */
    public void detach() {
        mActivity = null;
        // Events already posted but not yet run are dropped, since each one reads the listener
        // only when it runs.
        mListener = null;
    }

    protected void deliverConnect() {
        deliver(EVENT_CONNECT, null, 0, null);
    }

    protected void deliverMessage(Object message) {
        deliver(EVENT_MESSAGE, message, 0, null);
    }

    protected void deliverDisconnect(int code, String reason) {
        deliver(EVENT_DISCONNECT, null, code, reason);
    }

    protected void deliverError(Exception e) {
        deliver(EVENT_ERROR, e, 0, null);
    }

    /**
     * code and reason matter only for a disconnect, and data only for a message or error; the
     * other arguments are passed as 0 or null.
     */
    private void deliver(final int event, final Object data, final int code, final String reason) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                WebSocketListener listener = mListener;
                WeakReference<Activity> ref = mActivity;
                Activity activity = ref != null ? ref.get() : null;
                if (listener == null || (activity != null && activity.isFinishing())) {
                    return;
                }
                switch (event) {
                    case EVENT_CONNECT:
                        listener.onConnect();
                        break;
                    case EVENT_MESSAGE:
                        listener.onReceiveMessage(data);
                        break;
                    case EVENT_DISCONNECT:
                        listener.onDisconnect(code, reason);
                        break;
                    default:
                        // Only EVENT_ERROR reaches here, and deliverError always passes an
                        // Exception, so the cast holds.
                        listener.onError((Exception) data);
                }
            }
        });
    }
}
