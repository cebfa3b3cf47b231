/*
 * Each row shows one key from a map of an integer to a list of integers. A positive key is shown
 * as a player's number and avatar; zero or a negative key shows the give-up label instead. The
 * list under the key is shown in a nested three-column grid driven by a new VotePlayerAdapter.
 * Both adapters share the same player map to resolve numbers to players.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ImageLoader;

/**
 * 所有投票情况列表
 */
public class VoteItemAdapter extends SelectableAdapter<HashMap<Integer, List<Integer>>> {

    private Map<Integer, Player> mPlayersMap;

    public VoteItemAdapter(Context context, List<HashMap<Integer, List<Integer>>> datas, Map<Integer, Player> playersMap) {
        super(context, R.layout.dialog_vote_item,datas);
        mPlayersMap = playersMap;
    }

    @Override
    protected void convert(ViewHolder holder, HashMap<Integer, List<Integer>> voteMap, int pos) {
        // Every key writes to the same row views, so when a map holds several keys the last one
        // iterated decides what the row shows.
        for (Integer from : voteMap.keySet()) {
            if (from > 0) {
                Player player = mPlayersMap.get(from);
                // A key missing from the player map still shows, with the key itself as the number
                // and an empty avatar URL.
                if (player != null) {
                    holder.setText(R.id.tv_number, String.valueOf(player.number));
                    ImageLoader.getInstance().loadAvatar((SimpleDraweeView) holder.getView(R.id.avatar), player.getUserAvatar(),
                            ImageLoader.getInstance().getSmallAvatarOverlayDrawable());
                } else {
                    holder.setText(R.id.tv_number, String.valueOf(from));
                    ImageLoader.getInstance().loadAvatar((SimpleDraweeView) holder.getView(R.id.avatar), "",
                            ImageLoader.getInstance().getSmallAvatarOverlayDrawable());
                }
                // Visibility is set explicitly on both branches because rows are recycled between
                // positive and non-positive keys.
                holder.getView(R.id.tv_number).setVisibility(View.VISIBLE);
                holder.getView(R.id.avatar).setVisibility(View.VISIBLE);
                holder.getView(R.id.tv_give_up).setVisibility(View.GONE);
            } else {
                holder.getView(R.id.tv_number).setVisibility(View.GONE);
                holder.getView(R.id.avatar).setVisibility(View.GONE);
                TextView tvGiveUp = (TextView) holder.getView(R.id.tv_give_up);
                tvGiveUp.setTypeface(FontCache.getMFTongXinFont());
                // View.setBackground exists only from API 16; older devices use the deprecated
                // setBackgroundDrawable for the same drawable.
                if (Build.VERSION.SDK_INT >= 16) {
                    tvGiveUp.setBackground(ImageLoader.getInstance().getSmallAvatarOverlayDrawable());
                } else {
                    tvGiveUp.setBackgroundDrawable(ImageLoader.getInstance().getSmallAvatarOverlayDrawable());
                }
                tvGiveUp.setText("放弃");
                tvGiveUp.setVisibility(View.VISIBLE);
            }


            List<Integer> players = voteMap.get(from);
            // A fresh nested adapter and layout manager are built on every bind, so the grid
            // always reflects the list under the current key.
            VotePlayerAdapter votePlayerAdapter = new VotePlayerAdapter(mContext, players, mPlayersMap);
            RecyclerView rvVotePlayers = (RecyclerView) holder.getView(R.id.rv_vote_players);
            rvVotePlayers.setLayoutManager(new GridLayoutManager(mContext, 3));
            rvVotePlayers.setAdapter(votePlayerAdapter);
        }
    }
}
