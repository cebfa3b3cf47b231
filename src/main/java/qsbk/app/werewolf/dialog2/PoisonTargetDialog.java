/*
 * Target-player dialog variant that only replaces the title with a fixed poison-target text.
 * Everything else is inherited from TargetPlayerDialog.
 */
package qsbk.app.werewolf.dialog2;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * 投毒提示
 */
public class PoisonTargetDialog extends TargetPlayerDialog {
    public PoisonTargetDialog(Fragment fragment) {
        super(fragment);
    }

    public PoisonTargetDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public String getMessage() {
        return "毒人目标";
    }
}
