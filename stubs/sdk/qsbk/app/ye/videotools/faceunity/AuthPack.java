// Stand-in for the video toolkit (no camera, codec or network stream): the FaceUnity licence key. This build holds no key.
package qsbk.app.ye.videotools.faceunity;

public class AuthPack {
    public static byte[] getAuthPack() {
        return new byte[0];
    }
}
