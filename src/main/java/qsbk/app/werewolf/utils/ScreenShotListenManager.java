/*
 * Registers a content observer for external images on the main looper and, on each change, queries
 * only the newest image row to decide whether to report its path to the listener. startListen and
 * stopListen add and remove that one observer. mLastPath is kept across checks, so the several
 * change notifications the store can send for one image report that file only once.
 */
package qsbk.app.werewolf.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * Watches the media store for new screenshots while listening. An image counts when its path
 * contains "screenshot" and it was added within the last 10 s.
 */
public class ScreenShotListenManager {
    private final Context mContext;
    private ScreenShotListener mListener;
    private ContentObserver mObserver;
    /**
     * Path of the last reported screenshot. A later change whose newest row has this same path is
     * ignored.
     */
    private String mLastPath;

    public interface ScreenShotListener {
        void onShot(String imagePath);
    }

    private ScreenShotListenManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static ScreenShotListenManager newInstance(Context context) {
        return new ScreenShotListenManager(context);
    }

    public void setListener(ScreenShotListener listener) {
        mListener = listener;
    }

    public void startListen() {
        // A second start returns here, so there is at most one observer and a single stopListen
        // removes it.
        if (mObserver != null) {
            return;
        }
        mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                checkLatest();
            }
        };
        // Passing true for descendants also delivers changes made on the per-image URIs under the
        // collection.
        mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mObserver);
    }

    public void stopListen() {
        if (mObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            // Clearing the field lets a later startListen register again.
            mObserver = null;
        }
    }

    private void checkLatest() {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED},
                    null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(0);
            // DATE_ADDED is in seconds, so the millisecond clock is divided by 1000 below. For
            // example, an image added at 1000 s, checked at 1008000 ms (1008 s), differs by 8 and
            // passes; a difference of 11 does not. Math.abs also lets through a time stamped
            // slightly ahead of the clock.
            long addedSeconds = cursor.getLong(1);
            if (path != null && !path.equals(mLastPath)
                    && path.toLowerCase(Locale.US).contains("screenshot")
                    && Math.abs(System.currentTimeMillis() / 1000 - addedSeconds) <= 10) {
                mLastPath = path;
                if (mListener != null) {
                    mListener.onShot(path);
                }
            }
        } catch (Exception e) {
            // no read permission for the media store: nothing to report
        } finally {
            if (cursor != null) {
                // Closing in finally releases the cursor on the early return and when the query
                // throws.
                cursor.close();
            }
        }
    }
}
