/*
 * Checks, on API levels 19 to 22 only, whether an app op is allowed for the calling uid by calling
 * AppOpsManager.checkOp through reflection. It returns true on every other API level, when the
 * service is unavailable, and when reflection throws.
 */
package qsbk.app.werewolf.utils;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;

import java.lang.reflect.Method;

public class FlowPermissionUtils {

    @TargetApi(19)
    public static boolean hasFlowPermission(Context aContext){
        if(Build.VERSION.SDK_INT>= 19 && Build.VERSION.SDK_INT<23){
            try {
                AppOpsManager appOpsMgr = (AppOpsManager) aContext.getSystemService(Context.APP_OPS_SERVICE);
                if (appOpsMgr == null)
                    return true;
                Method m = appOpsMgr.getClass().getMethod("checkOp", int.class, int.class, String.class);
                if (m == null)
                    return true;
                int mode = (Integer) m.invoke(appOpsMgr, 24, Binder.getCallingUid(),
                        aContext.getPackageName());
                // Any mode other than MODE_ALLOWED gives false, for example an ignored or errored
                // op.
                return mode == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return true;
    }
}
