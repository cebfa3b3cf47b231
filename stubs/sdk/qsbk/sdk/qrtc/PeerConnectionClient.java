// Stand-in for the video-call toolkit (no camera or peer connection): the peer connection behind VideoCallController.
// No connection is made: the settings are accepted, the input level is 0.
package qsbk.sdk.qrtc;

import android.content.Context;

import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

public class PeerConnectionClient {
    private static final PeerConnectionClient INSTANCE = new PeerConnectionClient();

    public static PeerConnectionClient getInstance() {
        return INSTANCE;
    }

    public void createPeerConnectionFactory(Context context, SettingModel settings, PeerConnectionParameters parameters,
                                            VideoCapturer capturer, VideoRenderer.Callbacks localRender) {
    }

    public void destroyPeerConnectionFactory() {
    }

    public void addOrRemoveAudioAndVideoSenderIfNeed(SettingModel settings) {
    }

    public int getInputLevel() {
        return 0;
    }

    public void selectRemoteVideo(String trackId) {
    }

    public void wantMuteAudio(boolean mute) {
    }

    /** The call settings; the stand-in keeps none of them. */
    public static class PeerConnectionParameters {
        public PeerConnectionParameters(boolean flag1, boolean flag2, int videoBitrate, String videoCodec, boolean flag5,
                                        boolean flag6, int audioBitrate, String audioCodec, boolean... moreFlags) {
        }
    }
}
