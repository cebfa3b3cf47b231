/*
 * Shows a month-card expiry notice with the text passed to the constructor and a renew button that
 * opens MoreTimeCardDialog. The text is applied in initData, after initView has looked up the
 * views.
 */
package qsbk.app.werewolf.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.BaseDialog;
import qsbk.app.werewolf.dialog.pay.MoreTimeCardDialog;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.utils.AccountManager;

/**
 * 月卡失效提示
 */
public class MonthCardInvalidDialog extends BaseDialog {

    private View mBtnRenew;
    private TextView mTvDesc;
    /**
     * Stored at construction and put on screen only when initData runs.
     */
    private String mDialogContent;

    public MonthCardInvalidDialog(Context context, String dialogContent) {
        super(context);
        mDialogContent = dialogContent;
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_month_card_invalid;
    }

    @Override
    public String getMessage() {
        return null;
    }

    @Override
    protected void initView() {
        super.initView();
        mBtnRenew = findViewById(R.id.btn_renew);
        mTvDesc = (TextView) findViewById(R.id.tv_desc);
    }

    @Override
    protected void initData() {
        super.initData();
        mTvDesc.setText(mDialogContent);
        mBtnRenew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WUser user = AccountManager.getInstance().getUser();
                // The second argument comes from the current user: 0 when mon_card_expire is 0,
                // otherwise 1; e.g. an expire value of 1700 gives 1.
                new MoreTimeCardDialog(getContext(), user.mon_card_expire == 0 ?
                        0 : 1).show();
            }
        });
    }
}
