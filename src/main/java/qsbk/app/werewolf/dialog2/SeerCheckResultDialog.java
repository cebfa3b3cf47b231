/*
 * Shows the seer's check of one player as a vote-style dialog with the cancel button hidden. A
 * message number of 0 means no one was checked: the empty view replaces the player, text, role
 * image and vote button. Otherwise the role image shows the wolf or the not-wolf art, chosen by
 * the message's isWolf, next to the centred message content.
 */
package qsbk.app.werewolf.dialog2;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.BaseVoteDialog;
import qsbk.app.werewolf.model.SeerCheckResultMessage;
import qsbk.app.werewolf.utils.ThemeResources;

/**
 * 预言家验人结果，显示头像，身份，结果文字
 */
public class SeerCheckResultDialog extends BaseVoteDialog {

    protected ImageView ivRole;

    public SeerCheckResultDialog(Fragment fragment) {
        super(fragment);
    }

    public SeerCheckResultDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_seer_check_result;
    }

    @Override
    protected void initView() {
        super.initView();
        ivRole = (ImageView) findViewById(R.id.iv_role);
    }

    @Override
    protected void initData() {
        super.initData();
        btnCancel.setVisibility(View.GONE);
        // The count-down message must already be set (test does it through setCountDown) before
        // initData reads number.
        if (mCountDownMessage.number == 0) {
            flUser.setVisibility(View.GONE);
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
            tvText.setVisibility(View.GONE);
            ivRole.setVisibility(View.GONE);
            btnVote.setVisibility(View.GONE);
        } else {
            findViewById(R.id.empty).setVisibility(View.GONE);
            ivRole.setVisibility(View.VISIBLE);
            // Casts the message to SeerCheckResultMessage, so the dialog must be given that type;
            // any other message type throws here.
            if (((SeerCheckResultMessage) mCountDownMessage).isWolf()) {
                ivRole.setImageResource(ThemeResources.getRealResId(R.drawable.room_wolf_checked));
            } else {
                ivRole.setImageResource(ThemeResources.getRealResId(R.drawable.room_golden_water));
            }
            tvText.setText(mCountDownMessage.getContent());
            tvText.setGravity(Gravity.CENTER);
            tvText.setVisibility(View.VISIBLE);
            btnVote.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getMessage() {
        return ThemeResources.getRealResStr(R.string.seer_check_result);
    }

    /**
     * Builds a message with number 1 so the non-empty branch is shown, then opens the dialog on
     * the given fragment.
     */
    public static void test(Fragment fragment) {
        SeerCheckResultMessage m = new SeerCheckResultMessage();
        m.type = 16;
        m.number = 1;
        SeerCheckResultDialog dialog = new SeerCheckResultDialog(fragment);
        dialog.setCountDown(m);
        dialog.show();
    }
}
