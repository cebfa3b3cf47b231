/*
 * Lets the doctor pick one of several candidates to save, or send a decline. setCountDown stores
 * the message cast to DoctorSaveMultiMessage, and initData, getPlayerNumbers and both button
 * handlers read it, so test sets the countdown before show. Confirm sends a save vote carrying the
 * selected number and cancel sends one carrying 0. Both go through doRoleAction only when hosted
 * by a RoomFragment, then pass on to the parent handlers. When the only candidate is one the
 * message marks as unsavable, both buttons are hidden and a notice replaces the prompt.
 */
package qsbk.app.werewolf.dialog2;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.CountDownMessage;
import qsbk.app.werewolf.model.DoctorSaveMultiMessage;
import qsbk.app.werewolf.model.VoteMsg;
import qsbk.app.werewolf.ui.room.RoomFragment;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.utils.ThemeResources;
import qsbk.app.werewolf.widget.SoundClickListener;

public class DoctorSaveMultiDialog extends DayKilledDialog {
    protected TextView btnCancel;
    protected TextView btnVote;
    /**
     * Same object as mCountDownMessage, typed for the doctor-specific queries; null until
     * setCountDown runs.
     */
    private DoctorSaveMultiMessage mSaveMessage;

    private TextView tvText;

    public DoctorSaveMultiDialog(Fragment fragment) {
        super(fragment);
    }

    public DoctorSaveMultiDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_doctor_save_multi;
    }

    @Override
    protected void initView() {
        super.initView();

        btnCancel = (TextView) findViewById(R.id.btn_cancel);
        btnVote = (TextView) findViewById(R.id.btn_vote);
        btnCancel.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                onCancelBtnClicked();
            }
        });
        btnVote.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                onConfirmBtnClicked();
            }
        });

        tvText = (TextView) findViewById(R.id.tv_text);
    }

    @Override
    protected void initData() {
        super.initData();

        List<Integer> list = mSaveMessage.getPlayerNumbers();
        // The pick-one prompt only makes sense with two or more candidates; a null or single-entry
        // list clears the text instead.
        if (null != list && list.size() > 1) {
            tvText.setText(ThemeResources.getRealResStr(R.string.doctor_save_multi_tips));
        } else {
            tvText.setText("");
        }

        // Holds only when there is exactly one candidate and the message says that number cannot
        // be saved, for example list [2] with isUnableSaveSelf(2) true. It then overwrites the
        // text set just above and removes both buttons, leaving nothing to press.
        boolean unable = list != null && list.size() == 1 && mSaveMessage.isUnableSaveSelf(list.get(0));
        if (unable) {
            tvText.setText(R.string.doctor_save_unable);
            tvText.setTextSize(15);
            btnCancel.setVisibility(View.GONE);
            btnVote.setVisibility(View.GONE);
        } else {
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText(ThemeResources.getRealResStr(R.string.doctor_save_cancel));
            btnVote.setVisibility(View.VISIBLE);
            btnVote.setText(ThemeResources.getRealResStr(R.string.doctor_save_confirm));
        }

        // On every tap, the cancel button's selected state follows whether the newly picked player
        // is unsavable, so its style changes while the choice changes.
        mAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // 点击后设置为取消，自救与取消按钮的样式
                btnCancel.setSelected(mSaveMessage.isUnableSaveSelf(mAdapter.getSelectedPlayer()));
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
    }

    @Override
    public String getMessage() {
        return ThemeResources.getRealResStr(R.string.doctor_save_title);
    }

    @Override
    public void setCountDown(CountDownMessage countDownMessage) {
        super.setCountDown(countDownMessage);

        mSaveMessage = (DoctorSaveMultiMessage) mCountDownMessage;
    }

    @Override
    protected void onConfirmBtnClicked() {
        int player = mAdapter.getSelectedPlayer();
        // A selection of zero or below counts as no choice; zero is also the number cancel sends
        // to mean declining.
        if (player <= 0) {
            // 没有到对象
            ToastUtils.show(R.string.doctor_save_multi_tips);
        } else if (mSaveMessage.isUnableSaveSelf(player)) {
            // 不能自救
            ToastUtils.show(R.string.doctor_save_unable);
        } else {
            // 能救人
            if (mFragment instanceof RoomFragment) {
                doRoleAction(VoteMsg.createDoctorSaveMessage(player));
            }
            // The parent's confirm handling runs only on the save branch, so an empty or unsavable
            // pick leaves the dialog up with a toast.
            super.onConfirmBtnClicked();
        }
    }

    @Override
    protected void onCancelBtnClicked() {
        if (mFragment instanceof RoomFragment) {
            // Player number 0 in the save vote signals that the doctor declines to save anyone.
            doRoleAction(VoteMsg.createDoctorSaveMessage(0));
        }
        super.onCancelBtnClicked();

    }

    @Override
    protected List<Integer> getPlayerNumbers() {
        return mSaveMessage.getPlayerNumbers();
    }

    /**
     * Builds a message whose dead map has keys 1 and 2 and passes it through setCountDown before
     * show, as initData requires.
     */
    public static void test(Fragment fragment) {
        Map<Integer, Integer> map = new HashMap<>();
        map.put(1, 0);
        map.put(2, 1);

        DoctorSaveMultiMessage message = new DoctorSaveMultiMessage();
        message.dead = map;

        DoctorSaveMultiDialog dialog = new DoctorSaveMultiDialog(fragment);
        dialog.setCountDown(message);
        dialog.show();
    }
}
