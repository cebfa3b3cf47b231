/*
 * Shows role strings as selectable items, each mapped to an icon and label for seer, doctor or
 * hunter, with any other string shown as unknown. A click stores its position as the single
 * selection and redraws every row. Only the row at that position then shows the selected icon
 * state and the visible, animated shining box. getSelectedStatus reads the string at the stored
 * position.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;
import android.view.View;

import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.widget.ShiningBox;

public class RoleSelectAdapter extends SelectableAdapter<String> {
    /**
     * 选中项
     */
    private int mSelectedPos = -1;

    public RoleSelectAdapter(Context context, List<String> statusList) {
        super(context, R.layout.item_status, statusList);
    }

    @Override
    protected void convert(ViewHolder holder, String item, int position) {
        // The checks run in order and the first role that matches wins; an unmatched string gets
        // no image and the unknown label.
        if (GameRoleAreaUtils.isSeer(item)) {
            holder.setImageResource(R.id.iv_role, R.drawable.ic_bm_crystal_ball);
            holder.setText(R.id.tv_role, AppHelper.getString(R.string.black_marketeer_gift_name_seer_check));
        } else if (GameRoleAreaUtils.isDoctor(item)) {
            holder.setImageResource(R.id.iv_role, R.drawable.ic_bm_liquid_medicine);
            holder.setText(R.id.tv_role, AppHelper.getString(R.string.black_marketeer_gift_name_doctor_kill));
        } else if (GameRoleAreaUtils.isHunter(item)) {
            holder.setImageResource(R.id.iv_role, R.drawable.ic_bm_gun);
            holder.setText(R.id.tv_role, AppHelper.getString(R.string.black_marketeer_gift_name_hunter_kill));
        } else {
            holder.setImageResource(R.id.iv_role, 0);
            holder.setText(R.id.tv_role, "未知");
        }

        // This is recomputed on every bind, so a recycled row loses the highlight unless it is at
        // the selected position.
        boolean isChecked = mSelectedPos == position;
        holder.getView(R.id.iv_role).setSelected(isChecked);
        ((ShiningBox)holder.getView(R.id.shining_box)).setIndeterminate(isChecked);
        holder.getView(R.id.shining_box).setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onItemClickAddition(View view, ViewHolder viewHolder, int position) {
        // The base class calls this before the item click listener, so that listener already sees
        // the new choice through getSelectedStatus.
        mSelectedPos = position;
        notifyDataSetChanged();
    }

    public void clearSelectedStatus() {
        // No redraw happens here, so rows keep their highlight until the next refresh.
        mSelectedPos = -1;
    }

    public void updateItems(List<String> items) {
        // The stored selected position is kept as is and then refers to whatever item sits at that
        // index in the new list.
        mDatas = items;
        notifyDataSetChanged();
    }

    public String getSelectedStatus() {
        return mSelectedPos >= 0 ? mDatas.get(mSelectedPos) : null;
    }
}
