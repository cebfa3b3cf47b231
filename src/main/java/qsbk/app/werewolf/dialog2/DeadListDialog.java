/*
 * Reuses the day-killed dialog's title, layout and avatar list, but takes the player numbers from
 * a DeadMessage's deads list. The message passed to setCountDown must be a DeadMessage for the
 * cast to succeed.
 */
package qsbk.app.werewolf.dialog2;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.List;

import qsbk.app.werewolf.model.DeadMessage;

/**
 * 显示死亡玩家列表
 */
public class DeadListDialog extends DayKilledDialog {
    public DeadListDialog(Fragment fragment) {
        super(fragment);
    }

    public DeadListDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected List<Integer> getPlayerNumbers() {
        return ((DeadMessage)mCountDownMessage).deads;
    }
}
