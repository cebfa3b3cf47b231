/*
 * MD5 digests written as hex: one over a string with a secret appended, as UrlHelper uses for its
 * sig, and one streamed over a file's bytes. Either returns null on any failure.
 */
package qsbk.app.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Utils {

    /** Lowercase hex MD5 of the data followed by the secret. */
    public static String encryptMD5(String data, String secret) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Hashes the UTF-8 bytes of the joined text; with data "ab1" and secret "k" the digest
            // covers "ab1k".
            md.update((data + secret).getBytes("UTF-8"));
            return toHex(md.digest(), true);
        } catch (Exception e) {
            return null;
        }
    }

    /** Hex MD5 of the file's bytes, or null when it cannot be read. */
    public static String getMd5ByFile(File file, boolean lowerCase) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return toHex(md.digest(), lowerCase);
        } catch (Exception e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes, boolean lowerCase) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff turns the signed byte into 0 to 255, so %02x yields exactly two digits; the
            // byte -1 becomes ff, not ffffffff.
            sb.append(String.format(lowerCase ? "%02x" : "%02X", b & 0xff));
        }
        return sb.toString();
    }
}
