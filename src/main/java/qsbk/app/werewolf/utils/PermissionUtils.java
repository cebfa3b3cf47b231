/*
 * Checks camera and record-audio permissions, requests both together, and shows a dialog steering
 * the user to the app settings when one is denied. The static mDialogRef keeps one such dialog on
 * screen: toPermissionSetting returns early while the referenced dialog is showing, and each
 * button and the dismiss listener clear the reference. Declining quits the app through
 * AppHelper.forceQuit.
 */
package qsbk.app.werewolf.utils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import java.lang.ref.WeakReference;

import qsbk.app.core.utils.AppVersion;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.SimpleDialog;

public class PermissionUtils {

    /**
     * 权限请求类型
     */
    public enum PermissionType {
        Camera,

        RecordAudio
    }

    /**
     * Returns true only for PERMISSION_GRANTED; any other result, including the app-op denial
     * PermissionChecker can report, gives false.
     */
    public static boolean isCameraPermissionAllowed(Activity activity) {
        int permission = PermissionChecker.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (permission == PermissionChecker.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isRecordAudioPermissionAllowed(Activity activity) {
        int permission = PermissionChecker.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        if (permission == PermissionChecker.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Held weakly so this static field does not keep a dialog, and the activity it belongs to,
     * from being collected.
     */
    private static WeakReference<SimpleDialog> mDialogRef;
    public static void toPermissionSetting(final Activity activity, final PermissionType permissionType) {
        if(mDialogRef != null
                && mDialogRef.get() != null
                && mDialogRef.get().getWindow() != null
                && mDialogRef.get().isShowing()){
            return;
        }
        // A null or finishing activity gets no dialog.
        if(activity != null
                && !activity.isFinishing()){
            SimpleDialog dialog = new SimpleDialog(activity){
                @Override
                public void onPositiveActionClicked(SimpleDialog dialog) {
                    super.onPositiveActionClicked(dialog);
                    clearDialogRef();
                    // Opens the app's settings screen with a hint string chosen by the permission
                    // type.
                    AppHelper.toApplicationSetting(activity,
                            AppHelper.getString(permissionType == PermissionType.Camera
                                    ? R.string.video_record_turn_on_camera_permission
                                    : R.string.video_record_turn_on_recorder_permission));
                }

                @Override
                public void onNegativeActionClicked(SimpleDialog dialog) {
                    super.onNegativeActionClicked(dialog);
                    clearDialogRef();
                    AppHelper.forceQuit(activity);
                }
            };
            try{
                // Picks one of four messages by permission type and by whether the SDK is at least
                // M, where permissions are granted at runtime.
                String message = AppHelper.formatAppName(permissionType == PermissionType.Camera
                        ? AppVersion.getSystemSDKInt() >= Build.VERSION_CODES.M ? R.string.video_record_camera_permission_hint_m : R.string.video_record_camera_permission_hint
                        : AppVersion.getSystemSDKInt() >= Build.VERSION_CODES.M ? R.string.video_record_recorder_permission_hint_m : R.string.video_record_recorder_permission_hint);
                dialog.title("开启完整体验")
                        .message(message)
                        .positiveAction(AppHelper.getString(R.string.video_record_setting))
                        .negativeAction(AppHelper.getString(R.string.video_record_cancel))
                        .show();
                // The reference is stored only after show() returns without throwing.
                mDialogRef = new WeakReference<SimpleDialog>(dialog);
            }catch (Exception e){}

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    clearDialogRef();
                }
            });
        }
    }

    public static final int PERMISSION_REQUEST_CODE = 10001;

    public static void requestPermissions(final Activity activity) {
        // Asks for both permissions in one prompt under PERMISSION_REQUEST_CODE, which comes back
        // to the activity's permission-result callback.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                PERMISSION_REQUEST_CODE);
    }


    /**
     * Safe to call repeatedly; after the first call the field is null and nothing happens.
     */
    public static void clearDialogRef() {
        if (mDialogRef != null) {
            mDialogRef.clear();
            mDialogRef = null;
        }
    }
}
