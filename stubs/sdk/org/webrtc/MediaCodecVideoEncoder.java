// Stand-in for the WebRTC library (no peer connection is ever made): hardware encoders; there are none to turn off.
package org.webrtc;

public class MediaCodecVideoEncoder {
    public static void disableVp8HwCodec() {
    }

    public static void disableVp9HwCodec() {
    }

    public static void disableH264HwCodec() {
    }
}
