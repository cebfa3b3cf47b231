/*
 * Renders the placeholder layout for a user entry whose id is zero and binds no data into it.
 */
package qsbk.app.werewolf.adapter.delegate;

import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.WUser;

/**
 * 空数据占位页面
 */
public class EmptyItemDelegate implements ItemViewDelegate<WUser> {

    @Override
    public int getItemViewLayoutId() {
        return R.layout.item_empty_placeholder;
    }

    @Override
    public boolean isForViewType(WUser item, int position) {
        // Zero marks the placeholder; the friend delegate takes only positive ids, so a negative
        // id matches neither.
        return item.id == 0;
    }

    @Override
    public void convert(ViewHolder holder, WUser wUser, int position) {
    }
}
