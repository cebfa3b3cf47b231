/*
 * Shows role cards that can be bought for diamonds, with a price label and a buy button. A card
 * whose enable flag is false is drawn in gray and labelled as taken. A card that costs more than
 * the balance shows a not-enough label. The button works only when the card is enabled and the
 * balance is strictly above its price. Clicking it posts an event map holding type 119 and the
 * role code on the default EventBus.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.widget.ImageView;

import com.zhy.adapter.recyclerview.base.ViewHolder;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.Role;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.ThemeResources;
import qsbk.app.werewolf.widget.SoundClickListener;

public class RobRoleAdapter extends SelectableAdapter<Role> {
    public RobRoleAdapter(Context context, List<Role> datas) {
        super(context, R.layout.item_rob_role, datas);
    }

    @Override
    protected void convert(ViewHolder holder, Role item, int position) {
        // Final so the click listener below can read it.
        final String roleCode = item.role;
        int price = item.price;
        holder.setImageResource(R.id.iv_role, ThemeResources.getRoleImgId(roleCode));
        holder.setText(R.id.tv_role, GameRoleAreaUtils.getRoleName(roleCode));
        holder.setText(R.id.tv_role_group, GameRoleAreaUtils.getRoleGroupName(roleCode));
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

        // A card whose enable flag is false counts as taken.
        boolean isStolen = !item.enable;
        if (isStolen) {
            // Zero saturation turns the role image and card face gray.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0f);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            ((ImageView) holder.getView(R.id.iv_role)).setColorFilter(filter);
            ((ImageView) holder.getView(R.id.iv_background)).setColorFilter(filter);
        } else {
            ((ImageView) holder.getView(R.id.iv_role)).setColorFilter(0);
            ((ImageView) holder.getView(R.id.iv_background)).setColorFilter(0);
        }
        // The test is strict: with balance 100 and price 100 the card counts as not affordable.
        boolean isEnough = AccountManager.getInstance().getBalance() > price;

        // Taken wins over price: a taken card shows "已被抢" even when the balance would cover it.
        if (isStolen) {
            holder.setText(R.id.tv_price, "已被抢");
            holder.getView(R.id.iv_diamond).setVisibility(View.GONE);
        } else if (isEnough) {
            holder.setText(R.id.tv_price, String.valueOf(price));
            holder.getView(R.id.iv_diamond).setVisibility(View.VISIBLE);
        } else {
            holder.setText(R.id.tv_price, "钻石不足");
            holder.getView(R.id.iv_diamond).setVisibility(View.GONE);
        }
        // Enabled only when both hold: the card is enabled and the balance exceeds the price.
        holder.getView(R.id.btn_rob).setEnabled(!isEnough || !item.enable ? false : true);
        // A new listener is set on every bind, so a recycled button always posts the role of the
        // card now bound.
        holder.getView(R.id.btn_rob).setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                Map<String, Object> event = new HashMap<>();
                event.put("type", 119);
                event.put("role", roleCode);
                EventBus.getDefault().post(event);
            }
        });
    }
}
