// Stand-in for the video toolkit (no camera, codec or network stream): bytes a publisher has sent.
package qsbk.app.ye.videotools.live;

public class StatisticsInfo {
    public long mAudioSendDataSize;
    public long mVideoSendDataSize;
}
