/*
 * Shows what the sheriff did with the badge. A message number of 0 means the badge was torn up:
 * the tear-up title is used, the badge icon is hidden and the player shown is the sender.
 * Otherwise the badge-handover title is used, with the icon and the receiving player.
 */
package qsbk.app.werewolf.dialog2;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.PlayerInfoDialog;
import qsbk.app.werewolf.model.VoteMessage;
import qsbk.app.werewolf.utils.ThemeResources;

public class SheriffBadgeDialog extends PlayerInfoDialog {

    protected ImageView ivSheriff;

    public SheriffBadgeDialog(Fragment fragment) {
        super(fragment);
    }

    public SheriffBadgeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_base_player_info;
    }

    @Override
    protected void initView() {
        super.initView();
        ivSheriff = (ImageView) findViewById(R.id.iv_sheriff);
    }

    @Override
    protected void initData() {
        super.initData();
        tvText.setVisibility(View.VISIBLE);
        tvText.setText(mCountDownMessage.getContent());
        // Assumes the message is a VoteMessage; the icon is shown only when a receiver number is
        // present.
        if ((((VoteMessage) mCountDownMessage).number) == 0) {
            ivSheriff.setVisibility(View.GONE);
        } else {
            ivSheriff.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getMessage() {
        return mCountDownMessage.number == 0 ? ThemeResources.getRealResStr(R.string.sheriff_tear_up_badge) : ThemeResources.getRealResStr(R.string.sheriff_handle_badge);
    }

    @Override
    protected int getPlayerNumber() {
        VoteMessage message = (VoteMessage) mCountDownMessage;
        // Picks the player the base class displays, e.g. from 3 and number 0 gives 3, while number
        // 5 gives 5.
        return message.number == 0 ? message.from : message.number;
    }

    /**
     * Builds a VoteMessage with only from set and shows the dialog on the given fragment.
     */
    public static void test(Fragment fragment) {
        VoteMessage m = new VoteMessage();
        m.type = 63;
        m.from = 1;
        SheriffBadgeDialog dialog = new SheriffBadgeDialog(fragment);
        dialog.setCountDown(m);
        dialog.show();
    }
}
