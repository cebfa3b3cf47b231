/*
 * Binds a ranking row for any entry with a positive user id. It shows the rank number with medal
 * backgrounds for the top three, plus the avatar, name and cup count in a bold font. With
 * mShowUpDown on, it also shows an arrow and the size of the rank change. It then shows a status
 * sign that opens the user's room when they are in one, shows the online sign, or else hides. With
 * the flag off, the arrow, number and sign are all hidden.
 */
package qsbk.app.werewolf.adapter.delegate;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.RankInfo;
import qsbk.app.werewolf.ui.room.RoomActivity;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ImageLoader;
import qsbk.app.werewolf.widget.SoundClickListener;

public class RankItemDelegate implements ItemViewDelegate<RankInfo> {
    private Context mContext;
    /**
     * 是否排名升降
     */
    private boolean mShowUpDown = false;

    public RankItemDelegate(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public int getItemViewLayoutId() {
        return R.layout.item_rank_user;
    }

    @Override
    public boolean isForViewType(RankInfo item, int position) {
        // Entries with user_id 0 or below are left to whichever other delegate claims them.
        return item.user_id > 0;
    }

    @Override
    public void convert(ViewHolder holder, final RankInfo rankInfo, int position) {
        // Ranks other than 1 to 3 clear the background, so a recycled row loses any medal it had.
        if (rankInfo.rank == 1) {
            holder.setBackgroundRes(R.id.rank, R.drawable.bg_rank_first);
        } else if (rankInfo.rank == 2) {
            holder.setBackgroundRes(R.id.rank, R.drawable.bg_rank_second);
        } else if (rankInfo.rank == 3) {
            holder.setBackgroundRes(R.id.rank, R.drawable.bg_rank_third);
        } else {
            holder.setBackgroundRes(R.id.rank, 0);
        }
        holder.setText(R.id.rank, String.valueOf(rankInfo.rank));

        ImageView signView = holder.getView(R.id.iv_status);
        ImageView rankLayoutImg = holder.getView(R.id.rank_sign);//排名箭头
        TextView rankLayoutNumber = holder.getView(R.id.rank_number);//排名升降数值
        // A recycled view may still hold the room listener of another row. It is cleared first,
        // and only the in-room branch sets a new one.
        signView.setOnClickListener(null);

        if (mShowUpDown) {
            rankLayoutImg.setVisibility(View.VISIBLE);
            // For example, up 4 shows the up arrow and 4, up -2 shows the down arrow and 2, and up
            // 0 shows the equal arrow with the number hidden.
            if (rankInfo.up > 0) {
                rankLayoutImg.setBackgroundResource(R.drawable.rank_up);
                rankLayoutNumber.setVisibility(View.VISIBLE);
                rankLayoutNumber.setText(String.valueOf(rankInfo.up));
                rankLayoutNumber.setTextColor(AppHelper.getColor(R.color.rank_up));
            } else if (rankInfo.up < 0) {
                rankLayoutImg.setBackgroundResource(R.drawable.rank_down);
                rankLayoutNumber.setVisibility(View.VISIBLE);
                // The value is negated so the down arrow is paired with a positive amount.
                rankLayoutNumber.setText(String.valueOf(-rankInfo.up));
                rankLayoutNumber.setTextColor(AppHelper.getColor(R.color.rank_down));
            } else {
                rankLayoutImg.setBackgroundResource(R.drawable.rank_equal);
                rankLayoutNumber.setVisibility(View.GONE);
            }
            signView.setVisibility(View.VISIBLE);
            if (rankInfo.inroom > 0) {
                signView.setImageResource(R.drawable.ic_game_sign);
                signView.setOnClickListener(new SoundClickListener() {
                    @Override
                    public void onClicked(View v) {
                        // The room is opened only when the context is an Activity; otherwise the
                        // tap does nothing.
                        if (mContext instanceof Activity) {
                            RoomActivity.launch((Activity) mContext, "", "", rankInfo.inroom, 9);
                        }
                    }
                });
            } else if (rankInfo.online == 1) {
                signView.setImageResource(R.drawable.ic_online_sign);
            } else {
                signView.setVisibility(View.GONE);
            }
        } else {
            rankLayoutImg.setVisibility(View.GONE);
            rankLayoutNumber.setVisibility(View.GONE);
            signView.setVisibility(View.GONE);
        }

        SimpleDraweeView draweeView = holder.getView(R.id.avatar);
        ImageLoader.getInstance().loadAvatar(draweeView, rankInfo.avatar, ImageLoader.getInstance().getFriendOverlayDrawable(), AppHelper.getDrawable(R.drawable.ic_avatar_default));
        TextView cup = holder.getView(R.id.cup);
        holder.setText(R.id.username, rankInfo.name);
        holder.setText(R.id.cup, String.valueOf(rankInfo.cup));
        // The typeface is set on every bind, so a recycled row always shows the cup count in this
        // font.
        cup.setTypeface(FontCache.getBloggerSanBoldFont());
    }

    /**
     * No redraw happens here; rows already shown change only when they are bound again.
     */
    public void setShowUpDown(boolean showUpDown) {
        mShowUpDown = showUpDown;
    }
}
