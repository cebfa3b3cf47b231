/*
 * Shows a list of player keys as avatars with seat numbers and lets the user pick one by tapping.
 * Each key is looked up in the shared player map; keys with no player still render, using the key
 * as the number and an empty avatar URL. The tapped position is kept in mSelectedPos, a checkbox
 * marks it, and getSelectedPlayer returns the key at that position.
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
 * 选择头像列表
 */
public class PlayerSelectAdapter extends SelectableAdapter<Integer> {

    private Map<Integer, Player> mPlayersMap;
    /**
     * Index into mDatas of the chosen item; -1 means nothing is chosen yet.
     */
    private int mSelectedPos = -1;

    public PlayerSelectAdapter(Context context, List<Integer> mDatas, Map<Integer, Player> playersMap) {
        super(context, R.layout.dialog_item_player,mDatas);
        mPlayersMap = playersMap;
        // With exactly one candidate it is chosen up front, so getSelectedPlayer returns it
        // without any tap.
        if (mDatas.size() == 1) {
            mSelectedPos = 0;
        } else {
            mSelectedPos = -1;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows rather than failing.
        return (mDatas == null ? 0 : mDatas.size());
    }

    @Override
    protected void convert(ViewHolder holder, Integer integer, int pos) {
        Player player = mPlayersMap.get(integer);
        if (player != null) {
            holder.setText(R.id.tv_number, String.valueOf(player.number));
            ImageLoader.getInstance().loadAvatar((SimpleDraweeView) holder.getView(R.id.avatar), player.getUserAvatar(),
                    ImageLoader.getInstance().getDialogAvatarOverlayDrawable());
        } else {
            holder.setText(R.id.tv_number, String.valueOf(integer));
            ImageLoader.getInstance().loadAvatar((SimpleDraweeView) holder.getView(R.id.avatar), "",
                    ImageLoader.getInstance().getDialogAvatarOverlayDrawable());
        }

        // The checkbox appears only when there is a real choice; a single pre-selected item never
        // shows it.
        if (mDatas != null && mDatas.size() > 1) {
            holder.getView(R.id.checkbox).setVisibility(pos == mSelectedPos ? View.VISIBLE : View.GONE);
        } else {
            holder.getView(R.id.checkbox).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onItemClickAddition(View itemView, ViewHolder viewHolder, int position) {
        // Every tap replaces the selection and redraws all rows so the old checkbox hides and the
        // new one shows.
        mSelectedPos = position;
        notifyDataSetChanged();
    }

    public int getSelectedPlayer() {
        // Returns the key, not the position: with keys [3, 7] and the second row tapped, this
        // gives 7; with nothing chosen it gives 0.
        return mSelectedPos >= 0? mDatas.get(mSelectedPos) : 0;
    }
}
