/*
 * Player info dialog for a single dead player. The shared card shows that player's number and
 * avatar under the dead title, using its own stub layout. It adds no behaviour beyond these two
 * choices.
 */
package qsbk.app.werewolf.dialog2;

import android.content.Context;
import android.support.v4.app.Fragment;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.PlayerInfoDialog;
import qsbk.app.werewolf.utils.ThemeResources;

/**
 * 显示死亡的玩家
 */
public class DeadPlayerDialog extends PlayerInfoDialog {
    public DeadPlayerDialog(Fragment fragment) {
        super(fragment);
    }

    public DeadPlayerDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_dead;
    }

    @Override
    public String getMessage() {
        return ThemeResources.getRealResStr(R.string.dead);
    }
}
