/*
 * Shows a short ranking list with numbered names and cup counts, and draws the current user's row
 * in a special color. The default text colors are captured once from the first bound row. They are
 * restored on all other rows.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.TextView;

import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.RankInfo;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.FontCache;

public class SimpleRankAdapter extends SelectableAdapter<RankInfo> {
    /**
     * Captured from the first bound row and reused for every other row.
     */
    private ColorStateList mDefaultNameColors;
    private ColorStateList mDefaultCupColors;

    public SimpleRankAdapter(Context context, List<RankInfo> datas) {
        super(context, R.layout.item_rank_user_simple, datas);
    }

    @Override
    protected void convert(ViewHolder holder, RankInfo item, int position) {
        TextView textView = holder.getView(R.id.cup);
        TextView nameView = holder.getView(R.id.username);
        // Both lists are read together on first bind, before any row has been recolored, so they
        // hold the layout's own colors.
        if (mDefaultNameColors == null) {
            mDefaultNameColors = nameView.getTextColors();
            mDefaultCupColors = textView.getTextColors();
        }
        // The rank number comes from the position, not from the data: position 0 shows "1. "
        // before the name.
        holder.setText(R.id.username, (position + 1) + ". " + item.name);
        holder.setText(R.id.cup, String.valueOf(item.cup));

        textView.setTypeface(FontCache.getBloggerSanBoldFont());

        // The row whose user ID equals the logged-in account's is drawn in the rank_is_me color.
        if (AccountManager.getInstance().getUserId() == item.user_id) {
            holder.setTextColor(R.id.username, AppHelper.getColor(R.color.rank_is_me));
            holder.setTextColor(R.id.cup, AppHelper.getColor( R.color.rank_is_me));
        } else {
            // Other rows get the saved defaults back, so a recycled row once colored for the
            // current user does not keep that color.
            nameView.setTextColor(mDefaultNameColors);
            textView.setTextColor(mDefaultCupColors);
        }
    }
}
