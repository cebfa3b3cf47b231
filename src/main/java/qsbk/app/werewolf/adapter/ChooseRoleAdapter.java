/*
 * Shows role cards in a grid and marks one card as chosen with a checkbox and a looping selection
 * animation. A card is marked only when its position equals the position last clicked and its role
 * code equals the role given in the constructor or through setChooseRole. The click hook and
 * setChooseRole each change one of these two conditions and then rebind every row. The marked
 * checkbox view is kept in a soft reference so that startAnim and clearAnim can reach it later.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.lang.ref.SoftReference;
import java.util.List;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.Role;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.ThemeResources;

public class ChooseRoleAdapter extends SelectableAdapter<Role> {
    /**
     * Role code that must match the bound item for the card to be marked; it may be null, and
     * TextUtils.equals then matches only a null role code.
     */
    private String mChoosedRole;
    /**
     * Starts at 0, so the first card can be marked before any click if its role matches
     * mChoosedRole.
     */
    private int mChoosePosition = 0;
    /**
     * Checkbox of the card marked most recently; it is replaced on each bind that marks a card.
     */
    private SoftReference<View> mCheckedView;

    public ChooseRoleAdapter(Context context, List<Role> datas, String choosedRole) {
        super(context, R.layout.item_choose_role, datas);
        mChoosedRole = choosedRole;
    }

    @Override
    protected void convert(ViewHolder holder, Role item, int position) {
        String roleCode = item.role;
        holder.setImageResource(R.id.iv_role, ThemeResources.getRoleImgId(roleCode));
        holder.setText(R.id.tv_role, GameRoleAreaUtils.getRoleName(roleCode));
        holder.setText(R.id.tv_role_group, GameRoleAreaUtils.getRoleGroupName(roleCode));
        // Card face and title strip come from the role's group: wolf family, then robber or cupid,
        // then every other role, with seer and doctor on a second good-side face.
        if (GameRoleAreaUtils.isWolfFamily(roleCode)) {
            holder.setImageResource(R.id.iv_background, R.drawable.ic_role_card_front_wolf);
            holder.setBackgroundRes(R.id.tv_role, R.drawable.bg_role_title_wolf);
        } else if (GameRoleAreaUtils.isRobber(roleCode) || GameRoleAreaUtils.isCupid(roleCode)) {
            holder.setImageResource(R.id.iv_background, R.drawable.ic_role_card_front_change);
            holder.setBackgroundRes(R.id.tv_role, R.drawable.bg_role_title_change);
        } else {
            holder.setImageResource(R.id.iv_background, (GameRoleAreaUtils.isSeer(roleCode) || GameRoleAreaUtils.isDoctor(roleCode)) ? R.drawable.ic_role_card_front_good_2 : R.drawable.ic_role_card_front_good_1);
            holder.setBackgroundRes(R.id.tv_role, R.drawable.bg_role_title_good);
        }

        // Both conditions must hold. With mChoosePosition 2 and mChoosedRole "x", the card at
        // position 2 with role "x" is marked, and a card at position 2 with role "y" is not.
        if (position == mChoosePosition && TextUtils.equals(item.role, mChoosedRole)) {
            mCheckedView = new SoftReference<View>(holder.getView(R.id.checkbox));
            mCheckedView.get().setVisibility(View.VISIBLE);
            startAnim();
        } else {
            // Recycled rows may still carry the selection animation, so it is cleared before the
            // checkbox is hidden.
            holder.getView(R.id.checkbox).clearAnimation();
            holder.getView(R.id.checkbox).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onItemClickAddition(View view, ViewHolder holder, int position) {
        // Only the position changes here; the card is marked after the rebind only if its role
        // also equals mChoosedRole.
        mChoosePosition = position;
        notifyDataSetChanged();
    }

    public void setChooseRole(String role) {
        mChoosedRole = role;
        notifyDataSetChanged();
    }

    private void startAnim() {
        if (mCheckedView != null && mCheckedView.get() != null) {
            mCheckedView.get().startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.role_selected_anim));
        }
    }

    /**
     * Stops the animation on the last marked checkbox, if that view is still reachable.
     */
    public void clearAnim() {
        if (mCheckedView != null && mCheckedView.get() != null) {
            mCheckedView.get().clearAnimation();
        }
    }
}
