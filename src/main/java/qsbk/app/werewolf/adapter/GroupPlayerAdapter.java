/*
 * Shows a fixed number of player slots for a team lobby, one avatar cell per slot. Each slot has
 * one of three states: an occupied slot (user ID above 0) shows its number, the avatar with a
 * ready or not-ready overlay, a master icon and a speaking bubble; user ID 0 shows an invite
 * image; any other item, null included, shows an empty-slot image. setData replaces the list and
 * the slot count together and then rebinds.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ImageLoader;

/**
 * 组队时玩家的头像
 */
public class GroupPlayerAdapter extends SelectableAdapter<Player> {
    /**
     * Number of cells shown, which can differ from the size of the data list.
     */
    private int mPlayerCount;

    public GroupPlayerAdapter(Context context, List<Player> datas, int playerCount) {
        super(context, R.layout.item_group, datas);
        mPlayerCount = playerCount;
    }

    /**
     * The slot count decides the number of cells, so convert must cope with a null item.
     */
    @Override
    public int getItemCount() {
        return mPlayerCount;
    }

    @Override
    protected void convert(ViewHolder holder, Player item, int position) {
        SimpleDraweeView avatarView = holder.getView(R.id.avatar);
        ImageView action = holder.getView(R.id.action);
        final ImageView bubble = holder.getView(R.id.bubble);//语音说话时显示的气泡
        final TextView number = holder.getView(R.id.number);

        // Rows are recycled, so the click listener, icon, bubble and number are reset before the
        // state of this slot is applied.
        action.setOnClickListener(null);
        action.setImageResource(0);
        bubble.setVisibility(View.GONE);
        number.setVisibility(View.GONE);
        if (item != null && item.getUserId() > 0) {
            number.setVisibility(View.VISIBLE);
            // Slot numbers start at 1: position 0 shows "1".
            number.setText(String.valueOf((position + 1)));
            number.setTypeface(FontCache.getBloggerSanBoldFont());
            number.setBackgroundResource(item.isYou ? R.drawable.bg_group_number_me : R.drawable.bg_group_number);
            if (item.isPrepared()) {
                ImageLoader.getInstance().loadAvatar(avatarView, item.getUserAvatar(), getPreparedAvatarOverlayDrawable());
            } else {
                ImageLoader.getInstance().loadAvatar(avatarView, item.getUserAvatar(), getNotPreparedAvatarOverlayDrawable());
            }

            if (item.isMaster()) {
                action.setVisibility(View.VISIBLE);
                action.setImageResource(R.drawable.ic_private_room_master);
            }
            // The bubble's background must be an AnimationDrawable, or this cast throws.
            final AnimationDrawable bubbleAnim = (AnimationDrawable) bubble.getBackground();
            if (item.voiceSpeaking) {
                bubble.setVisibility(View.VISIBLE);
                // The animation starts in a one-shot pre-draw listener, which removes itself on
                // its first call, so it runs once the bubble is about to be drawn.
                bubble.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        bubble.getViewTreeObserver().removeOnPreDrawListener(this);
                        bubbleAnim.start();
                        return true;
                    }
                });
            } else {
                bubble.setVisibility(View.GONE);
            }
        } else if (item != null && item.getUserId() == 0) {
            avatarView.setImageResource(R.drawable.ic_group_match_invite);
        }else {
            avatarView.setImageResource(R.drawable.ic_group_match_empty);
        }
        // Visibility of the action icon depends only on position: slot 0 shows it and every other
        // slot hides it, even after the master branch set it visible.
        action.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The list and the slot count are swapped together before the rebind, so getItemCount and the
     * bound items agree.
     */
    public void setData(List<Player> datas, int playerCount) {
        mDatas = datas;
        mPlayerCount = playerCount;
        notifyDataSetChanged();
    }

    private Drawable getPreparedAvatarOverlayDrawable() {
        return ImageLoader.getInstance().getGroupMatchPreparedAvatarOverlayDrawable();
    }

    private Drawable getNotPreparedAvatarOverlayDrawable() {
        return ImageLoader.getInstance().getGroupMatchNotPreparedAvatarOverlayDrawable();
    }
}
