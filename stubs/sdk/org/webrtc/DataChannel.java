// Stand-in for the WebRTC library (no peer connection is ever made): a data channel of a peer connection (none is made,
// so no channel exists).
package org.webrtc;

import java.nio.ByteBuffer;

public abstract class DataChannel {
    public abstract void registerObserver(Observer observer);

    public abstract String label();

    public abstract State state();

    public abstract boolean send(Buffer buffer);

    public abstract void close();

    public enum State {
        OPEN
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }
}
