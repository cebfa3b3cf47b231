// Stand-in for the video toolkit (no camera, codec or network stream): times a TCP connection to the stream server of an
// rtmp URL (or "host:port"); port 1935 when none is given.
package qsbk.app.ye.videotools.utils;

import java.net.InetSocketAddress;
import java.net.Socket;

public class RTMPPing {
    /** Milliseconds to connect, -1 when the server cannot be reached. */
    public static int ping(String url) {
        String address = url.replaceFirst("^[a-zA-Z]+://", "").replaceFirst("[/?].*$", "");
        int colon = address.lastIndexOf(':');
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            String host = colon < 0 ? address : address.substring(0, colon);
            int port = colon < 0 ? 1935 : Integer.parseInt(address.substring(colon + 1));
            socket.connect(new InetSocketAddress(host, port), 3000);
            return (int) ((System.nanoTime() - start) / 1000000);
        } catch (Exception e) {
            return -1;
        }
    }
}
