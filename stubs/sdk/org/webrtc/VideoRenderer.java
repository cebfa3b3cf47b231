// Stand-in for the WebRTC library (no peer connection is ever made): a sink for decoded frames; frames hold no native
// memory here, so handing one back does nothing.
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoRenderer {
    public static void renderFrameDone(I420Frame frame) {
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);

        void setTrackID(String trackId);
    }

    public static class I420Frame {
        public int width;
        public int height;
        public int[] yuvStrides;
        public ByteBuffer[] yuvPlanes;
        public int textureId;
    }
}
