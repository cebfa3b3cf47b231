// Stand-in for the WebRTC library (no peer connection is ever made): a source of local video.
package org.webrtc;

public interface VideoCapturer {
}
