/*
 * Asks the doctor whether to save the player named in the message, then sends the choice as a role
 * action. initData picks one of three states from the DoctorSaveMessage: no one to save, a save
 * that can be confirmed or declined, or a notice with the buttons hidden. Confirming sends the
 * named player's number, and cancelling sends 0.
 */
package qsbk.app.werewolf.dialog2;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.BaseVoteDialog;
import qsbk.app.werewolf.model.DoctorSaveMessage;
import qsbk.app.werewolf.model.VoteMsg;
import qsbk.app.werewolf.ui.room.RoomFragment;
import qsbk.app.werewolf.utils.ThemeResources;

/**
 * 医生救人
 */
public class DoctorSaveDialog extends BaseVoteDialog {

    public DoctorSaveDialog(Fragment fragment) {
        super(fragment);
    }

    public DoctorSaveDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_doctor_save;
    }

    @Override
    protected void initData() {
        super.initData();
        DoctorSaveMessage message = (DoctorSaveMessage) mCountDownMessage;
        // Number 0 means there is no target. The player card and both buttons are removed, leaving
        // only the tip.
        if (message.number == 0) {
            flUser.setVisibility(View.GONE);
            tvText.setText(ThemeResources.getRealResStr(R.string.doctor_save_tips_no_dead));

            btnCancel.setVisibility(View.GONE);
            btnVote.setVisibility(View.GONE);
        } else {
            flUser.setVisibility(View.VISIBLE);
            if (message.canSaveSelf()) {
                tvText.setText(ThemeResources.getRealResStr(R.string.doctor_save_tips, message.getPlayerName()));
                btnCancel.setVisibility(View.VISIBLE);
                btnCancel.setText(ThemeResources.getRealResStr(R.string.doctor_save_cancel));
                btnVote.setVisibility(View.VISIBLE);
                btnVote.setText(ThemeResources.getRealResStr(R.string.doctor_save_confirm));
            } else {
                tvText.setText(ThemeResources.getRealResStr(R.string.doctor_save_tips_2, message.getPlayerName()));
                // INVISIBLE rather than GONE keeps the buttons' space in the layout while hiding
                // them.
                btnCancel.setVisibility(View.INVISIBLE);
                btnVote.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public String getMessage() {
        return ThemeResources.getRealResStr(R.string.doctor_save_title);
    }

    @Override
    protected void onConfirmBtnClicked() {
        if (mFragment instanceof RoomFragment) {
            // The action is sent before super dismisses, because dismiss clears mFragment and
            // mCountDownMessage, which this call reads.
            doRoleAction(VoteMsg.createDoctorSaveMessage(mCountDownMessage.number));
        }
        super.onConfirmBtnClicked();
    }

    @Override
    protected void onCancelBtnClicked() {
        if (mFragment instanceof RoomFragment) {
            // 0 encodes declining, the same value that marks no target in initData.
            doRoleAction(VoteMsg.createDoctorSaveMessage(0));
        }
        super.onCancelBtnClicked();
    }

    /**
     * Sample with number 0, which shows the no-target state.
     */
    public static void test(Fragment fragment) {
        DoctorSaveMessage message = new DoctorSaveMessage();
        message.number = 0;
        message.saveSelf = 0;
        DoctorSaveDialog dialog = new DoctorSaveDialog(fragment);
        dialog.setCountDown(message);
        dialog.show();
    }
}
