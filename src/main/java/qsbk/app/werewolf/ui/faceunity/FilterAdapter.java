/*
 * Shows filter cells with a name and an image, highlighting the cell whose source equals
 * mSelectSource. A click or setSelectSource changes that source and redraws the list, so only one
 * cell is highlighted at a time.
 */
package qsbk.app.werewolf.ui.faceunity;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.utils.ImageLoader;

public class FilterAdapter extends SelectableAdapter<FilterItem> {

    /**
     * The "nature" source is highlighted until a click or the setter changes it.
     */
    private String mSelectSource = "nature";

    public FilterAdapter(Context context, List<FilterItem> datas) {
        super(context, R.layout.faceu_filter_item, datas);
    }

    @Override
    protected void convert(com.zhy.adapter.recyclerview.base.ViewHolder holder, FilterItem filterItem, int position) {
        SimpleDraweeView image = holder.getView(R.id.image);
        holder.setText(R.id.name, filterItem.name);
        ImageLoader.getInstance().loadImage(image, filterItem.image_url, null);
        image.setSelected(TextUtils.equals(mSelectSource, filterItem.source));
    }

    @Override
    protected void onItemClickAddition(View view, com.zhy.adapter.recyclerview.base.ViewHolder holder, int pos) {
        // Guards against a click position past the data; the list is redrawn either way.
        if(pos < mDatas.size()){
            mSelectSource = mDatas.get(pos).source;
        }
        notifyDataSetChanged();
    }

    /**
     * Unlike the effect adapter's setter, this one refreshes the list itself.
     */
    public void setSelectSource(String selectSource) {
        mSelectSource = selectSource;
        notifyDataSetChanged();
    }
}
