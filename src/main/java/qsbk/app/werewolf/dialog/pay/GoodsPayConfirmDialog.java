/*
 * Asks the user to pick Alipay or WeChat Pay for a goods purchase and forwards the choice to the
 * BasePayActivity that opened it. Unlike the diamond dialog it carries no item or price, so
 * subclasses fill tv_pay_desc themselves. Closing it also finishes the host activity.
 */
package qsbk.app.werewolf.dialog.pay;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.BaseDialog;
import qsbk.app.werewolf.ui.pay.BasePayActivity;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.widget.SoundClickListener;

public class GoodsPayConfirmDialog extends BaseDialog {

    private BasePayActivity payActivity;

    /**
     * Protected so subclasses can set the description once initView has looked it up.
     */
    protected TextView tv_pay_desc;

    private TextView tv_choice_zfb;
    private TextView tv_choice_wx;

    public GoodsPayConfirmDialog(@NonNull Context context) {
        super(context);
        // Any other context leaves payActivity null, so the buttons then only dismiss the dialog.
        if (context instanceof BasePayActivity) {
            payActivity = (BasePayActivity) context;
        }
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_pay_goods_confirm;
    }

    @Override
    protected void initView() {
        super.initView();

        tv_pay_desc = (TextView) findViewById(R.id.tv_pay_desc);
        tv_choice_zfb = (TextView) findViewById(R.id.tv_choice_zfb);
        tv_choice_zfb.setTypeface(FontCache.getMFTongXinFont());
        tv_choice_wx = (TextView) findViewById(R.id.tv_choice_wx);
        tv_choice_wx.setTypeface(FontCache.getMFTongXinFont());

        tv_choice_zfb.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (payActivity != null) {
                    // Both arguments are 0 here; this dialog supplies no price of its own.
                    payActivity.do_ali_pay(0, 0);
                }
                dismiss();
            }
        });

        tv_choice_wx.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (payActivity != null) {
                    payActivity.do_wechat_pay(0, 0);
                }
                dismiss();
            }
        });
    }

    @Override
    protected void onCloseClick() {
        // Closing the dialog also ends the pay activity behind it, when there is one.
        super.onCloseClick();

        if (payActivity != null) {
            payActivity.finish();
        }
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public String getMessage() {
        return "购买详情";
    }
}
