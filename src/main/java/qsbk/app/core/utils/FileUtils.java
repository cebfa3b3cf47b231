package qsbk.app.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    public static void deleteFileIfExist(String path) {
        File file = new File(path);
        if (file.isFile()) file.delete();
    }

    /** Deletes everything under the directory, and the directory itself when deleteSelf is set. */
    public static void deleteDir(String path, boolean deleteSelf) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDir(file.getPath(), true);
                } else {
                    file.delete();
                }
            }
        }
        if (deleteSelf) dir.delete();
    }

    /** Copies the file; an existing target is replaced only when rewrite is set. */
    public static void copyfile(File from, File to, boolean rewrite) {
        if (!from.isFile() || (to.exists() && !rewrite)) return;
        if (to.getParentFile() != null) to.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
        } catch (IOException e) {
            Logger.e("FileUtils", "copy failed " + e);
        }
    }

    /** The whole file, or null when it cannot be read. */
    public static byte[] fileToBytes(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** The asset's text as UTF-8, or null when it cannot be read. */
    public static String getStringFromAssetsFile(String fileName) {
        try (InputStream in = JsonUtils.getInstance().getAppContext().getAssets().open(fileName)) {
            return new String(readAll(in), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
