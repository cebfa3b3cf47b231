package qsbk.app.werewolf.dialog.confirm;

import android.content.Context;
import android.support.v4.app.Fragment;

import qsbk.app.werewolf.dialog2.DeadListDialog;

/**
 * The dead players of a DeadMessage (type 77), shown as DeadListDialog shows them.
 */
public class DeadInfoDialog extends DeadListDialog {

    public DeadInfoDialog(Fragment fragment) {
        super(fragment);
    }

    public DeadInfoDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
