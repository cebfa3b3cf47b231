package qsbk.app.core.utils.websocket;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import qsbk.app.core.utils.Logger;

/**
 * A JSON message socket: messages go out as Jackson JSON text, frames come in through
 * parseMessage, and a heartbeat goes out every HEART_BEAT_INTERVAL ms while connected.
 * Messages sent while no socket is open wait in mSendQueue and go out when one opens. Messages
 * the socket may not have written out yet stay in mSendedQueue; if the connection drops, they are
 * sent again on the next one. A disconnect on purpose drops both queues.
 */
public abstract class BaseWebSocketClient extends WebSocketClient {
    protected int HEART_BEAT_INTERVAL = 10 * 1000;
    protected final ObjectMapper mObjectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    protected final Queue<String> mSendQueue = new ConcurrentLinkedQueue<>();
    protected final Queue<String> mSendedQueue = new ConcurrentLinkedQueue<>();

    private final Runnable mHeartBeat = new Runnable() {
        @Override
        public void run() {
            if (isConnected()) {
                String text = toText(createHeartBeatMessage());
                if (text != null) send(text, false);
                mMainHandler.postDelayed(this, HEART_BEAT_INTERVAL);
            }
        }
    };

    /** The message of a frame, or null to drop it. */
    protected abstract Object parseMessage(byte[] data) throws Exception;

    protected abstract Object createHeartBeatMessage();

    public void sendMessage(Object message) {
        String text = toText(message);
        if (text != null) send(text, true);
    }

    private String toText(Object message) {
        try {
            return message != null ? mObjectMapper.writeValueAsString(message) : null;
        } catch (Exception e) {
            Logger.e(getTag(), "cannot write " + message + ": " + e);
            return null;
        }
    }

    private synchronized void send(String text, boolean keep) {
        if (getQueueSize() == 0) {
            mSendedQueue.clear();
        }
        if (sendText(text)) {
            if (keep) mSendedQueue.add(text);
        } else if (keep) {
            mSendQueue.add(text);
        }
    }

    @Override
    protected void onSocketOpen() {
        List<String> pending;
        synchronized (this) {
            pending = new ArrayList<>(mSendQueue);
            mSendQueue.clear();
        }
        for (String text : pending) {
            send(text, true);
        }
        mMainHandler.removeCallbacks(mHeartBeat);
        mMainHandler.postDelayed(mHeartBeat, HEART_BEAT_INTERVAL);
    }

    @Override
    protected void onSocketMessage(byte[] data) {
        try {
            Object message = parseMessage(data);
            if (message != null) deliverMessage(message);
        } catch (Exception e) {
            Logger.e(getTag(), "cannot read " + new String(data) + ": " + e);
        }
    }

    @Override
    protected synchronized void onSocketClosed(boolean onPurpose) {
        mMainHandler.removeCallbacks(mHeartBeat);
        List<String> unsent = new ArrayList<>(mSendedQueue);
        unsent.addAll(mSendQueue);
        mSendedQueue.clear();
        mSendQueue.clear();
        if (!onPurpose) mSendQueue.addAll(unsent);
    }
}
