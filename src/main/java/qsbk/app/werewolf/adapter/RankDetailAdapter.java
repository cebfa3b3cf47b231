/*
 * Shows ranking rows with rank, avatar, name and a value, plus an icon for the kind of ranking
 * chosen at construction. The ranking kind is fixed for the adapter's lifetime and applies to
 * every row.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.RankInfo;
import qsbk.app.werewolf.ui.rank.RankDetailFragment;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ImageLoader;

public class RankDetailAdapter extends SelectableAdapter<RankInfo> {
    /**
     * One of the rank type constants of RankDetailFragment; it picks the icon for each row.
     */
    private int mRankType;

    public RankDetailAdapter(Context context, List<RankInfo> datas, int rankType) {
        super(context, R.layout.item_rank_detail, datas);
        mRankType = rankType;
    }

    @Override
    protected void convert(ViewHolder holder, RankInfo item, int position) {
        holder.setText(R.id.rank, String.valueOf(item.rank));
        ImageView rankType = holder.getView(R.id.iv_rank_type);
        // Compete shows a cup, popular a rose, rich a diamond and level a level badge; any other
        // value falls back to the cup.
        if (mRankType == RankDetailFragment.RANK_TYPE_COMPETE) {//奖杯
            rankType.setImageResource(R.drawable.ic_cup);
        } else if (mRankType == RankDetailFragment.RANK_TYPE_POPULAR) {//玫瑰
            rankType.setImageResource(R.drawable.ic_rank_label_rose);
        } else if (mRankType == RankDetailFragment.RANK_TYPE_RICH) {//钻石
            rankType.setImageResource(R.drawable.ic_diamond);
        } else if (mRankType == RankDetailFragment.RANK_TYPE_LEVEL) {//等级
            rankType.setImageResource(R.drawable.ic_rank_label_level);
        } else {
            rankType.setImageResource(R.drawable.ic_cup);
        }
        // Avatars load with the friend overlay and the default avatar as the drawable shown
        // without an image.
        ImageLoader.getInstance().loadAvatar((SimpleDraweeView) holder.getView(R.id.avatar), item.avatar, ImageLoader.getInstance().getFriendOverlayDrawable(), AppHelper.getDrawable(R.drawable.ic_avatar_default));
        TextView textView = holder.getView(R.id.cup);
        holder.setText(R.id.username, item.name);
        // The row shows the generic value field, whichever ranking kind is active.
        holder.setText(R.id.cup, String.valueOf(item.value));
        textView.setTypeface(FontCache.getBloggerSanBoldFont());
    }
}
