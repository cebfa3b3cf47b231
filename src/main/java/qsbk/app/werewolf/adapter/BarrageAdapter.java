/*
 * Renders each barrage message as a badge followed by the message text. The sign of the message's
 * number chooses the badge: a seat number, a watch label or a system label.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;
import android.widget.TextView;

import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.CommentMessage;
import qsbk.app.werewolf.utils.FontCache;

/**
 * 游戏内弹幕列表
 */
public class BarrageAdapter extends SelectableAdapter<CommentMessage> {


    public BarrageAdapter(Context context, List<CommentMessage> messages) {
        super(context, R.layout.item_barrage, messages);
    }

    @Override
    protected void convert(ViewHolder viewHolder, CommentMessage barrage, int position) {
        TextView tvNumber = (TextView) viewHolder.getView(R.id.label);
        // A positive number is shown as the seat number itself in the bold Blogger Sans font on
        // the disabled background, e.g. 5 shows "5".
        if (barrage.number > 0) {
            tvNumber.setText(String.valueOf(barrage.number));
            tvNumber.setTypeface(FontCache.getBloggerSanBoldFont());
            tvNumber.setBackgroundResource(R.drawable.barrage_number_disabled);
        } else if(barrage.number == 0) {
            tvNumber.setText("观");
            // The typeface is reset to null because a recycled view may still carry the bold font
            // from a numbered message.
            tvNumber.setTypeface(null);
            tvNumber.setBackgroundResource(R.drawable.barrage_number_watch);
        } else {
            tvNumber.setText("系");
            tvNumber.setTypeface(null);
            tvNumber.setBackgroundResource(R.drawable.barrage_number_system);
        }
        viewHolder.setText(R.id.text,barrage.getContent());
    }
}
