package qsbk.app.werewolf.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapUtils {

    public static Bitmap decodeFile(File file) {
        return decodeFile(file, 0);
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at or above maxSize,
     * so the result is no more than twice maxSize on its longer side. maxSize 0 decodes at full
     * size. Returns null for a missing or unreadable file.
     */
    public static Bitmap decodeFile(File file, int maxSize) {
        if (file == null || !file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxSize > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= maxSize && options.outHeight / (sample * 2) >= maxSize) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
        }
        try {
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
