/*
 * Shows role labels with their descriptions; a label's selected state follows its marked flag so
 * that selected-state styling can set marked labels apart.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;

import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.RoleLabel;

public class RoleLabelAdapter extends SelectableAdapter<RoleLabel> {
    public RoleLabelAdapter(Context context, List<RoleLabel> datas) {
        super(context, R.layout.item_role_label, datas);
    }

    @Override
    protected void convert(ViewHolder holder, RoleLabel item, int position) {
        holder.setText(R.id.label, item.label);
        holder.setText(R.id.label_desc, item.desc);
        // Set on every bind, so a recycled row does not keep an old mark.
        holder.getView(R.id.label).setSelected(item.isMarked);
    }
}
