/*
 * Shows which item a black marketeer's gift carries, choosing the icon and explanation from the
 * gift code on the countdown message. The layout has two buttons, but initData hides cancel, so
 * only the confirm button remains. Both buttons still get listeners in initView.
 */
package qsbk.app.werewolf.dialog2;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.BaseInfoDialog;
import qsbk.app.werewolf.model.BlackMarketeerGiftMessage;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.widget.SoundClickListener;

public class GiftInfoDialog extends BaseInfoDialog {

    protected ImageView ivAvatar;
    private TextView tvText;
    private TextView btnCancel;
    private TextView btnVote;

    public GiftInfoDialog(Fragment fragment) {
        super(fragment);
    }

    public GiftInfoDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_gift_info;
    }

    @Override
    protected void initView() {
        super.initView();

        ivAvatar = (ImageView) findViewById(R.id.avatar);
        tvText = (TextView) findViewById(R.id.tv_text);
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
    }

    @Override
    protected void initData() {
        super.initData();

        // Done in initData rather than initView, so it is reapplied each time data is bound.
        btnCancel.setVisibility(View.GONE);

        initUI();
    }

    protected void initUI() {
        // The countdown message must be a BlackMarketeerGiftMessage or this cast throws.
        BlackMarketeerGiftMessage message = (BlackMarketeerGiftMessage) mCountDownMessage;
        tvText.setVisibility(View.VISIBLE);
        // Seer, doctor and hunter checks run in that order and the first match wins. Any other
        // code falls through to the placeholder branch.
        if (GameRoleAreaUtils.isSeer(message.gift)) {
            ivAvatar.setImageResource(R.drawable.ic_bm_crystal_ball);
            tvText.setText(R.string.black_marketeer_gift_seer_check);
        } else if (GameRoleAreaUtils.isDoctor(message.gift)) {
            ivAvatar.setImageResource(R.drawable.ic_bm_liquid_medicine);
            tvText.setText(R.string.black_marketeer_gift_doctor_kill);
        } else if (GameRoleAreaUtils.isHunter(message.gift)) {
            ivAvatar.setImageResource(R.drawable.ic_bm_gun);
            tvText.setText(R.string.black_marketeer_gift_hunter_kill);
        } else {
            // Resource id 0 leaves the avatar with no image for an unrecognised gift.
            ivAvatar.setImageResource(0);
            tvText.setText("未知");
        }
    }

    @Override
    public String getMessage() {
        return "黑商的礼物";
    }

    @Override
    protected boolean onCountDownFinish() {
        return true;
    }

    /**
     * Builds a gift message with code "S", number 1 and count 5 and shows it through the normal
     * setCountDown path.
     */
    public static void test(Fragment fragment) {
        BlackMarketeerGiftMessage messageSeer = new BlackMarketeerGiftMessage();
        messageSeer.gift = "S";
        messageSeer.number = 1;
        messageSeer.count = 5;

        GiftInfoDialog dialog = new GiftInfoDialog(fragment);
        dialog.setCountDown(messageSeer);
        dialog.show();
    }
}
