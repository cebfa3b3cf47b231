/*
 * Unpacks a zip archive entry by entry into a folder, streaming each entry's bytes through
 * FileUtils.copy. The listener is called on the calling thread once every entry is written.
 */
package qsbk.app.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {
    public interface UnzipListener {
        void onFinished();
    }

    /** Extracts every entry of the archive under destDir, then tells the listener. */
    public static void unZipFile(String zipFile, String destDir, UnzipListener listener) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                String destPath = new File(destDir).getCanonicalPath();
                String targetPath = target.getCanonicalPath();
                // Canonical paths resolve ".." and links, so an entry named "../x" lands outside
                // destDir and stops the run with an IOException. Files written before that entry
                // stay on disk.
                if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
                    throw new IOException("Entry is outside the destination folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Creates parent folders for file entries whose folder entry is absent or comes
                // later in the archive.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    FileUtils.copy(zin, out);
                }
            }
        }
        // Not reached when any step throws, so onFinished means the whole archive was extracted.
        if (listener != null) listener.onFinished();
    }
}
