package qsbk.app.werewolf.dialog.base;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Titled full-screen dialog with a back button, an optional countdown and requests tied to its
 * life. All of it is BaseInfoDialog's; this name is the one the screens' dialogs extend.
 */
public abstract class BaseDialog extends BaseInfoDialog {

    public BaseDialog(Fragment fragment) {
        super(fragment);
    }

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
