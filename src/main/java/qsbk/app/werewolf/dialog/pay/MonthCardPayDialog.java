/*
 * Reuses the goods pay dialog for the monthly extra-time card and writes the card's price into the
 * description.
 */
package qsbk.app.werewolf.dialog.pay;

import android.content.Context;
import android.support.annotation.NonNull;

public class MonthCardPayDialog extends GoodsPayConfirmDialog{

    private int mPrice;

    public MonthCardPayDialog(@NonNull Context context, int price) {
        super(context);

        mPrice = price;
    }

    @Override
    protected void initView() {
        super.initView();

        // Must run after super.initView, which is where tv_pay_desc is found; price 30 shows
        // "花费30元购买加时包月卡?".
        tv_pay_desc.setText(String.format("花费%s元购买加时包月卡?", mPrice));
    }
}
