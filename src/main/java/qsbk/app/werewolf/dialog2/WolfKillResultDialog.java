/*
 * Shows the result of a night action from a count-down message, using the player layout of
 * PlayerInfoDialog. When the message number is 0 the player frame is replaced by an empty view.
 * The title is chosen by the message type.
 */
package qsbk.app.werewolf.dialog2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.v4.app.Fragment;
import android.view.View;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.PlayerInfoDialog;
import qsbk.app.werewolf.model.CountDownMessage;
import qsbk.app.werewolf.utils.ThemeResources;

public class WolfKillResultDialog extends PlayerInfoDialog {

    public WolfKillResultDialog(Fragment fragment) {
        super(fragment);
    }

    public WolfKillResultDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_werewolf_kill_result;
    }

    @Override
    protected void initData() {
        super.initData();

        // Only number 0 swaps the frame for the empty view; any other number keeps the player
        // shown by PlayerInfoDialog.
        if (mCountDownMessage.number == 0) {
            flUser.setVisibility(View.GONE);
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getMessage() {
        String msg;
        // Types 83 and 92 each pick their own themed title string; every other type uses
        // wolf_kill_result.
        if(mCountDownMessage.type == 83){
            msg = ThemeResources.getRealResStr(R.string.wolf_younger_brother_kill_result);
        } else if(mCountDownMessage.type == 92) {
            msg = ThemeResources.getRealResStr(R.string.guard_protect_result);
        } else {
            msg = ThemeResources.getRealResStr(R.string.wolf_kill_result);
        }
        return msg;
    }

    public static void test(Fragment fragment) {
        // Type 29 with number 0 shows the default title together with the empty view.
        CountDownMessage countDownMessage = new CountDownMessage();
        countDownMessage.type = 29;
        countDownMessage.number = 0;

        WolfKillResultDialog dialog = new WolfKillResultDialog(fragment);
        dialog.setCountDown(countDownMessage);
        dialog.show();
    }
}
