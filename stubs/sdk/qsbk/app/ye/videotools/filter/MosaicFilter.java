// Stand-in for the video toolkit (no camera, codec or network stream): the mosaic filter of the camera renderer.
package qsbk.app.ye.videotools.filter;

import android.content.Context;

public class MosaicFilter {
    public MosaicFilter(Context context) {
    }
}
