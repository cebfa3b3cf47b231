package qsbk.app.werewolf.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

/**
 * Starts the camera (request code 0) or the image picker (request code 1) for a new avatar. The
 * camera writes to one fixed file in the cache folder, so the captured uri is the same after the
 * activity is recreated and needs nothing from the saved state.
 */
public class HeaderPicHelper {
    public static final int REQUEST_CAPTURE = 0;
    public static final int REQUEST_CONTENT = 1;
    private final Activity mActivity;

    public HeaderPicHelper(Activity activity, Bundle savedInstanceState) {
        mActivity = activity;
    }

    public Uri getCapturedUri() {
        File dir = mActivity.getExternalCacheDir() != null ? mActivity.getExternalCacheDir() : mActivity.getCacheDir();
        return Uri.fromFile(new File(dir, "avatar_capture.jpg"));
    }

    public void getPicFromCapture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getCapturedUri());
        start(intent, REQUEST_CAPTURE);
    }

    public void getPicFromContent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        start(intent, REQUEST_CONTENT);
    }

    private void start(Intent intent, int requestCode) {
        try {
            mActivity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
