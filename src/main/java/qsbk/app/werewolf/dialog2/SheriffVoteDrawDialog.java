/*
 * Shows a tied sheriff vote. It reuses DayKilledDialog's multi-player display with its own layout,
 * sets the result text, and supplies the tied players from the message.
 */
package qsbk.app.werewolf.dialog2;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import java.util.List;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.RunForSheriffVoteResultMessage;

public class SheriffVoteDrawDialog extends DayKilledDialog {
    protected TextView tvText;

    public SheriffVoteDrawDialog(Fragment fragment) {
        super(fragment);
    }

    public SheriffVoteDrawDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_run_for_sheriff_vote_draw;
    }

    @Override
    protected void initView() {
        super.initView();
        tvText = (TextView) findViewById(R.id.tv_text);
    }

    @Override
    protected void initData() {
        super.initData();
        RunForSheriffVoteResultMessage message = (RunForSheriffVoteResultMessage) mCountDownMessage;
        // Assumes the message is a RunForSheriffVoteResultMessage; getPlayerNumbers casts the same
        // way.
        tvText.setText(message.getResult());
    }

    @Override
    public String getMessage() {
        return "竞选结果";
    }

    @Override
    protected List<Integer> getPlayerNumbers() {
        // The players displayed are exactly the numbers in the message's result list.
        return ((RunForSheriffVoteResultMessage) mCountDownMessage).result;
    }
}
