/*
 * Lists coin transactions with a date, an action and the amount prefixed by the coupon label,
 * separated by divider lines.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;

import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.CoinTransaction;

public class ExchangeRecordAdapter extends SelectableAdapter<CoinTransaction> {

    public ExchangeRecordAdapter(Context context, List<CoinTransaction> items) {
        super(context, R.layout.item_exchange_record, items);
    }

    @Override
    protected void convert(ViewHolder holder, CoinTransaction record, int pos) {
        // ts is in seconds; multiplying by the long literal 1000L gives milliseconds in long
        // arithmetic, e.g. ts 60 becomes 60000 ms.
        Date d = new Date(record.ts * 1000L);
        // Formats in the device's default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The first row has no divider above it; every later row shows one.
        holder.setVisible(R.id.divide_line, pos != 0)
                .setText(R.id.tv_exchange_date, sdf.format(d))
                .setText(R.id.tv_exchange_type, record.action)
                .setText(R.id.tv_exchange_number, "礼券 " + record.money);
    }
}
