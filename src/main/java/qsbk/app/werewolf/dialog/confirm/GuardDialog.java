package qsbk.app.werewolf.dialog.confirm;

import android.content.Context;
import android.support.v4.app.Fragment;

import qsbk.app.werewolf.dialog2.WolfKillResultDialog;

/**
 * Night result for types 29, 83 and 92 (wolf kill, wolf younger brother kill, guard protect).
 * WolfKillResultDialog already titles and shows all three.
 */
public class GuardDialog extends WolfKillResultDialog {

    public GuardDialog(Fragment fragment) {
        super(fragment);
    }

    public GuardDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
