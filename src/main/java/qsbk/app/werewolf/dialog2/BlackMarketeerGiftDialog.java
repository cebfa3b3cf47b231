/*
 * Shows which player the gift was sent to and what the gift lets them do. The gift code in the
 * BlackMarketeerGiftMessage is tested against three role checks in turn, and each match picks a
 * sentence built with the player's name. Any other code shows a fixed fallback text. The message
 * must be of this type, because initData casts it.
 */
package qsbk.app.werewolf.dialog2;

import android.content.Context;
import android.support.v4.app.Fragment;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.PlayerInfoDialog;
import qsbk.app.werewolf.model.BlackMarketeerGiftMessage;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.ThemeResources;

/**
 * 黑市商人送礼目标的提示
 */
public class BlackMarketeerGiftDialog extends PlayerInfoDialog {
    public BlackMarketeerGiftDialog(Fragment fragment) {
        super(fragment);
    }

    public BlackMarketeerGiftDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_base_player_info;
    }

    @Override
    protected void initData() {
        super.initData();
        BlackMarketeerGiftMessage message = (BlackMarketeerGiftMessage) mCountDownMessage;
        // The first matching check wins, so the order of the three tests decides the text if a
        // code matches more than one.
        if (GameRoleAreaUtils.isSeer(message.gift)) {
            tvText.setText(ThemeResources.getRealResStr(R.string.black_marketeer_gift_sended_seer_check, mCountDownMessage.getPlayerName()));
        } else if (GameRoleAreaUtils.isDoctor(message.gift)) {
            tvText.setText(ThemeResources.getRealResStr(R.string.black_marketeer_gift_sended_doctor_kill, mCountDownMessage.getPlayerName()));
        } else if (GameRoleAreaUtils.isHunter(message.gift)) {
            tvText.setText(ThemeResources.getRealResStr(R.string.black_marketeer_gift_sended_hunter_kill, mCountDownMessage.getPlayerName()));
        } else {
            tvText.setText("未知");
        }
    }

    @Override
    public String getMessage() {
        return "送礼目标";
    }

    /**
     * Builds a sample message for player 1 with a 5-second countdown and shows the dialog from the
     * given fragment.
     */
    public static void test(Fragment fragment) {
        BlackMarketeerGiftMessage message = new BlackMarketeerGiftMessage();
        message.number = 1;
        message.gift = "S";
        message.count = 5;
        BlackMarketeerGiftDialog dialog = new BlackMarketeerGiftDialog(fragment);
        dialog.setCountDown(message);
        dialog.show();
    }
}
