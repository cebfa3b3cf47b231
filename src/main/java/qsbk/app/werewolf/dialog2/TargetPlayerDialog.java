package qsbk.app.werewolf.dialog2;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Shows the target player of a night action (the message's number) with avatar and seat, or the
 * empty view when the number is 0. Subclasses give the title.
 */
public abstract class TargetPlayerDialog extends WolfKillResultDialog {

    public TargetPlayerDialog(Fragment fragment) {
        super(fragment);
    }

    public TargetPlayerDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public abstract String getMessage();
}
