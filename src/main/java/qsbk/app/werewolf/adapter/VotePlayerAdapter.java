/*
 * Shows each integer key as a small avatar with its seat number, resolving the key through the
 * shared player map. The sheriff badge appears only for a resolved player marked as sheriff.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;
import java.util.Map;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.utils.ImageLoader;

/**
 * 投票人列表
 */
public class VotePlayerAdapter extends SelectableAdapter<Integer> {

    private Map<Integer, Player> mPlayersMap;

    public VotePlayerAdapter(Context context, List<Integer> datas, Map<Integer, Player> playersMap) {
        super(context, R.layout.dialog_vote_player,datas);
        mPlayersMap = playersMap;
    }

    @Override
    protected void convert(ViewHolder holder, Integer integer, int pos) {
        // Reads the key through mDatas at pos, the same element passed in as integer.
        Player player = mPlayersMap.get(mDatas.get(pos));
        if (player != null) {
            holder.setText(R.id.tv_number, String.valueOf(player.number));
            ImageLoader.getInstance().loadAvatar((SimpleDraweeView) holder.getView(R.id.avatar), player.getUserAvatar(),
                    ImageLoader.getInstance().getSmallAvatarOverlayDrawable());
            // The badge is set on every bind because the view may be recycled from a sheriff row.
            holder.getView(R.id.iv_sheriff).setVisibility(player.isSheriff() ? View.VISIBLE : View.GONE);
        } else {
            // An unresolved key shows the raw key as the number, an empty avatar URL and no
            // sheriff badge.
            holder.setText(R.id.tv_number, String.valueOf(mDatas.get(pos)));
            ImageLoader.getInstance().loadAvatar((SimpleDraweeView) holder.getView(R.id.avatar), "",
                    ImageLoader.getInstance().getSmallAvatarOverlayDrawable());
            holder.getView(R.id.iv_sheriff).setVisibility(View.GONE);
        }
    }
}
