package qsbk.app.werewolf.ui.common;

import android.os.Bundle;
import android.support.annotation.NonNull;

import qsbk.app.werewolf.utils.PermissionUtils;

/**
 * Gate for the camera and microphone, which the game cannot run without. A screen that requires
 * them asks on creation; any screen may ask through requestPermissions(). When one is refused,
 * the settings dialog of PermissionUtils explains it (and quits the app if the user declines).
 */
public abstract class RequestPermissionsActivity extends ScreenShotListenActivity {

    protected boolean isRequiredRequestPermissions() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isRequiredRequestPermissions()) {
            requestPermissions();
        }
    }

    /**
     * Asks for both permissions unless both are already granted.
     */
    protected void requestPermissions() {
        if (!PermissionUtils.isCameraPermissionAllowed(this) || !PermissionUtils.isRecordAudioPermissionAllowed(this)) {
            PermissionUtils.requestPermissions(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PermissionUtils.PERMISSION_REQUEST_CODE) {
            return;
        }
        if (!PermissionUtils.isCameraPermissionAllowed(this)) {
            PermissionUtils.toPermissionSetting(this, PermissionUtils.PermissionType.Camera);
        } else if (!PermissionUtils.isRecordAudioPermissionAllowed(this)) {
            PermissionUtils.toPermissionSetting(this, PermissionUtils.PermissionType.RecordAudio);
        }
    }
}
