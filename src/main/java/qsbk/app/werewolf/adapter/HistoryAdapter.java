/*
 * Lists past game records, one row per game with role, seat number, result, reward change, area
 * name and end time. Each row is built only from its record and a few lookups on role and area
 * type.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import qsbk.app.core.utils.TimeUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.GameRecord;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.ThemeResources;

public class HistoryAdapter extends SelectableAdapter<GameRecord> {
    public HistoryAdapter(Context context, List<GameRecord> datas) {
        super(context, R.layout.item_history, datas);
    }

    @Override
    protected void convert(ViewHolder holder, GameRecord item, int position) {
        final ImageView role = holder.getView(R.id.role);

        ViewGroup.LayoutParams params = role.getLayoutParams();
        // The idiot role's image is drawn 53.5dp tall and every other role 50dp; the layout params
        // are set again on each bind because rows are recycled.
        params.height = GameRoleAreaUtils.isIdiot(item.role) ? AppHelper.dp2Int(53.5f) : AppHelper.dp2Int(50);
        role.setLayoutParams(params);
        role.setImageResource(ThemeResources.getRoleDescResId(item.role));

        holder.setText(R.id.number, String.valueOf(item.number));
        holder.setTypeface(FontCache.getBloggerSanBoldFont(), R.id.number);

        // Only 1 means win and -1 means draw; any other value, 0 included, is shown as a loss.
        if (item.win == 1) {//胜利
            holder.setText(R.id.result, "胜利");
            holder.getView(R.id.result).setSelected(false);
        } else if (item.win == -1) {//平局
            holder.setText(R.id.result, "平局");
            holder.getView(R.id.result).setSelected(false);
        } else {//失败
            holder.setText(R.id.result, "失败");
            // Only a loss row sets the result view to selected, so a state-based drawable or color
            // can mark losses.
            holder.getView(R.id.result).setSelected(true);
        }

        // Ranking-area games show a cup icon and cup change; other games show experience.
        holder.setImageResource(R.id.cup_img, GameRoleAreaUtils.isRankingArea(item.game_type) ? R.drawable.ic_cup : R.drawable.room_exp_small);
        if (GameRoleAreaUtils.isRankingArea(item.game_type)) {
            // The cup change keeps its sign: 5 shows "+5", 0 shows "+0", -3 shows "-3".
            holder.setText(R.id.experience, item.cup >= 0 ? ("+" + item.cup) : String.valueOf(item.cup));
        } else {
            // Experience is never shown as negative: 12 shows "+12", 0 or below shows "+0".
            holder.setText(R.id.experience, item.exp > 0 ? ("+" + item.exp) : "+0");
        }
        holder.setTypeface(FontCache.getMFTongXinFont(), R.id.experience);
        holder.setText(R.id.area, GameRoleAreaUtils.getAreaFlagName(item.game_type, item.game_flag));
        // end_at is in seconds; multiplying by 1000L makes the product a long number of
        // milliseconds, so it does not overflow as an int would.
        holder.setText(R.id.time, TimeUtils.getAccuracyTimePostStr(item.end_at * 1000L));
    }
}
