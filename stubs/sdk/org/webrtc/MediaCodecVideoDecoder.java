// Stand-in for the WebRTC library (no peer connection is ever made): hardware decoders; there are none to turn off.
package org.webrtc;

public class MediaCodecVideoDecoder {
    public static void disableVp8HwCodec() {
    }

    public static void disableVp9HwCodec() {
    }

    public static void disableH264HwCodec() {
    }
}
