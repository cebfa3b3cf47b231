/*
 * Shows a confirmation for buying one diamond package and passes the purchase to the hosting pay
 * activity by Alipay or WeChat Pay. The constructor stores the item, its position and the package
 * count. initView binds the views and click handlers, then initData fills in the picture, bonus
 * badge and price line from the item. Both pay buttons dismiss the dialog after the call. They do
 * nothing else when the context was not a PayActivity or no item was given.
 */
package qsbk.app.werewolf.dialog.pay;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import qsbk.app.core.model.DiamondItem;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.BaseDialog;
import qsbk.app.werewolf.ui.pay.BasePayActivity;
import qsbk.app.werewolf.ui.pay.PayActivity;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.widget.SoundClickListener;

public class DiamondPayConfirmDialog extends BaseDialog {

    /**
     * Null unless the dialog was created from a PayActivity; the click handlers check it before
     * paying.
     */
    private BasePayActivity payActivity;

    private DiamondItem mDiamond;
    /**
     * mPosition and mTotal only pick which package picture to show, through
     * getDiamondPackageResId.
     */
    private int mPosition;
    private int mTotal;

    private ImageView iv_diamond_package;
    private FrameLayout fl_addition_layout;
    private TextView tv_addition;
    private TextView tv_pay_desc;
    private TextView tv_choice_zfb;
    private TextView tv_choice_wx;

    public DiamondPayConfirmDialog(@NonNull Context context,
                                   DiamondItem diamond, int position, int total) {
        super(context);

        if (context instanceof PayActivity) {
            payActivity = (BasePayActivity) context;
        }

        mDiamond = diamond;
        mPosition = position;
        mTotal = total;
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_pay_confirm;
    }

    @Override
    protected void initView() {
        super.initView();

        iv_diamond_package = (ImageView) findViewById(R.id.iv_diamond_package);
        fl_addition_layout = (FrameLayout) findViewById(R.id.fl_addition_layout);
        tv_addition = (TextView) findViewById(R.id.tv_addition);
        tv_addition.setTypeface(FontCache.getMFTongXinFont());
        tv_pay_desc = (TextView) findViewById(R.id.tv_pay_desc);
        tv_choice_zfb = (TextView) findViewById(R.id.tv_choice_zfb);
        tv_choice_zfb.setTypeface(FontCache.getMFTongXinFont());
        tv_choice_wx = (TextView) findViewById(R.id.tv_choice_wx);
        tv_choice_wx.setTypeface(FontCache.getMFTongXinFont());

        tv_choice_zfb.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (payActivity != null) {
                    if(mDiamond != null) {
                        // Passes pr as the amount and mv parsed with Float.parseFloat, which
                        // throws NumberFormatException on text that is not a number.
                        payActivity.do_ali_pay(mDiamond.pr, Float.parseFloat(mDiamond.mv));
                    }
                }
                dismiss();
            }
        });

        tv_choice_wx.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (payActivity != null) {
                    if(mDiamond != null) {
                        payActivity.do_wechat_pay(mDiamond.pr, Float.parseFloat(mDiamond.mv));
                    }
                }
                dismiss();
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();

        if (mDiamond != null) {
            iv_diamond_package.setImageResource(getDiamondPackageResId(mPosition));
            // A bonus ce of zero or less hides the whole badge, so "+0" is never shown.
            if (mDiamond.ce > 0) {
                tv_addition.setTypeface(FontCache.getMFTongXinFont());
                tv_addition.setText("+" + Long.toString(mDiamond.ce));
                fl_addition_layout.setVisibility(View.VISIBLE);
            } else {
                fl_addition_layout.setVisibility(View.GONE);
            }

            tv_pay_desc.setText(getPayDesc());
        }
    }

    private String getPayDesc() {
        // The int cast drops any fraction of pr, and the count is base plus bonus; pr 6.0, cn 60
        // and ce 6 give "6元购买66钻石，请选择支付方式".
        return (int)mDiamond.pr + "元购买" + (mDiamond.cn + mDiamond.ce)+ "钻石，请选择支付方式";
    }

    @Override
    public String getMessage() {
        return "购买详情";
    }

    /**
     * The scaled index is kept within 1..9.
     */
    private int getDiamondPackageResId(int position) {
        // Spreads the positions over nine pictures; with mTotal 6, position 2 gives round(1.5 × 2)
        // = 3, while position 0 gives 0 and is raised to 1.
        int index = Math.round(9.0f/mTotal * position);
        if (index < 1) {
            index = 1;
        } else if (index > 9){
            index = 9;
        }

        // Looks the drawable up by name at run time, so a picture must exist for each index from 1
        // to 9; getIdentifier returns 0 when none is found.
        Context ctx = JsonUtils.getInstance().getAppContext();
        int resId = ctx.getResources().getIdentifier("ic_pay_diamond_package_" + index,
                "drawable", ctx.getPackageName());
        return resId;
    }
}
