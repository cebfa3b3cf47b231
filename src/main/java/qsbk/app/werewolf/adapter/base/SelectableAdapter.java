/*
 * Single-layout counterpart of the guarded item-click adapter. It runs the same position checks
 * before picking a view type, binding a row or dispatching a click. It adds an onItemClickAddition
 * hook that subclasses override to update their own state. The hook runs just before the item
 * click listener is told of the tap.
 */
package qsbk.app.werewolf.adapter.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import qsbk.app.werewolf.widget.SoundClickListener;

public abstract class SelectableAdapter<T> extends CommonAdapter<T> {
    public SelectableAdapter(Context context, int layoutId, List<T> datas) {
        super(context, layoutId, datas);
    }

    @Override
    public int getItemViewType(int position) {
        // A position outside the list falls back to view type 0 instead of being looked up.
        return isValidPosition(position) ? super.getItemViewType(position) : 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (isValidPosition(position)) {
            // An invalid position is skipped, and the row keeps its previous content.
            convert(holder, mDatas.get(position));
        }
    }

    private boolean isValidPosition(int position) {
        return position != RecyclerView.NO_POSITION
                && mDatas != null
                && !mDatas.isEmpty()
                && position < mDatas.size();
    }

    @Override
    protected void setListener(final ViewGroup parent, final ViewHolder viewHolder, int viewType) {
        if (!isEnabled(viewType)) return;
        viewHolder.getConvertView().setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                int position = viewHolder.getAdapterPosition();
                // The hook runs only when an item click listener is set, so a subclass's selection
                // does not change on tap without one.
                if (mOnItemClickListener != null && isValidPosition(position)) {
                    // The hook is called first so the listener sees state the subclass has already
                    // updated.
                    onItemClickAddition(v, viewHolder, position);
                    mOnItemClickListener.onItemClick(v, viewHolder, position);
                }
            }
        });

        viewHolder.getConvertView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = viewHolder.getAdapterPosition();
                return mOnItemClickListener != null
                        && isValidPosition(position)
                        && mOnItemClickListener.onItemLongClick(v, viewHolder, position);

            }
        });
    }

    /**
     * By default nothing extra happens on a click.
     */
    protected void onItemClickAddition(View v, ViewHolder viewHolder, int position) {}

}
