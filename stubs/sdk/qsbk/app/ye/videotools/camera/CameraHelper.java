// Stand-in for the video toolkit (no camera, codec or network stream): finds cameras; there are none.
package qsbk.app.ye.videotools.camera;

import android.content.Context;

public class CameraHelper {
    public CameraHelper(Context context) {
    }

    /** The id of the front camera, -1 when there is none. */
    public int hasFrontCamera() {
        return -1;
    }
}
