/*
 * Tells a player about an offline penalty. The punish_type field picks the experience or cup
 * variant, which sets the template, icon and count shown under the inherited text view. A zero
 * number or any other type dismisses the dialog as soon as data is bound.
 */
package qsbk.app.werewolf.dialog2;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.PlayerInfoDialog;
import qsbk.app.werewolf.model.OfflinePunishMessage;
import qsbk.app.werewolf.utils.ThemeResources;

/**
 * 离线惩罚提示
 */
public class OfflinePunishDialog extends PlayerInfoDialog {
    private TextView mPunishCount;
    private ImageView mPunishType;

    public OfflinePunishDialog(Fragment fragment) {
        super(fragment);
    }

    public OfflinePunishDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_offline_punish;
    }

    @Override
    protected void initView() {
        super.initView();

        mPunishCount = (TextView) findViewById(R.id.punish_count);
        mPunishType = (ImageView) findViewById(R.id.punish_type);
    }

    @Override
    protected void initData() {
        super.initData();

        OfflinePunishMessage offlinePunishMessage = (OfflinePunishMessage) mCountDownMessage;
        // A zero number means there is nothing to report. A null or unknown punish_type also fails
        // both string checks and reaches dismiss.
        if (offlinePunishMessage.number != 0) {
            if (TextUtils.equals(offlinePunishMessage.punish_type, "exp")) {
                // The themed template is formatted with the number under a fixed Chinese locale,
                // so digits render the same whatever the device locale.
                tvText.setText(String.format(Locale.CHINA, ThemeResources.getRealResStr(R.string.punish_exp), offlinePunishMessage.number));
                mPunishType.setImageResource(R.drawable.room_exp_small);
                // Both branches put the cups field in the count label; only the template and icon
                // differ between the experience and cup cases.
                mPunishCount.setText(String.valueOf(offlinePunishMessage.cups));
            } else if (TextUtils.equals(offlinePunishMessage.punish_type, "cup")) {
                tvText.setText(String.format(Locale.CHINA, ThemeResources.getRealResStr(R.string.punish_cup), offlinePunishMessage.number));
                mPunishType.setImageResource(R.drawable.ic_cup);
                mPunishCount.setText(String.valueOf(offlinePunishMessage.cups));
            } else {
                dismiss();
            }
        } else {
            dismiss();
        }
    }

    @Override
    public String getMessage() {
        return ThemeResources.getRealResStr(R.string.punish);
    }
}
