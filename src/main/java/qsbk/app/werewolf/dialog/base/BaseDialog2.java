package qsbk.app.werewolf.dialog.base;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * The same titled full-screen dialog as BaseDialog, under the name the settings, history,
 * feedback and protocol dialogs extend.
 */
public abstract class BaseDialog2 extends BaseDialog {

    public BaseDialog2(Fragment fragment) {
        super(fragment);
    }

    public BaseDialog2(Context context, int themeResId) {
        super(context, themeResId);
    }
}
