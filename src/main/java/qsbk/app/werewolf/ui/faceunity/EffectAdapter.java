/*
 * Shows sticker effects in a grid: one cell to turn effects off, one cell to download all, and
 * regular cells that show a name or a price plus a status badge. The selected effect is held as an
 * sid in mSelectEffectid, which item clicks and setSelectEffectid change. mUsedSource marks the
 * regular item whose source is in use. Every click updates the selection and then redraws the
 * whole list.
 */
package qsbk.app.werewolf.ui.faceunity;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ImageLoader;

public class EffectAdapter extends SelectableAdapter<EffectItem> {
    /**
     * The click handler stores 0 for the close item and -1 for the download-all item, so -2
     * differs from both of those markers.
     */
    private int mSelectEffectid = -2;
    /**
     * An empty value never marks an item as used, because the badge check also requires the item's
     * own source to be non-empty.
     */
    private String mUsedSource = "";

    public EffectAdapter(Context context, List<EffectItem> datas) {
        super(context, R.layout.faceu_effect_item, datas);
    }

    @Override
    protected void convert(com.zhy.adapter.recyclerview.base.ViewHolder holder, EffectItem effectItem, int position) {
        SimpleDraweeView image = holder.getView(R.id.image);
        ImageView sign = holder.getView(R.id.download_sign);
        View priceLayout = holder.getView(R.id.price_layout);
        TextView price = holder.getView(R.id.price);
        TextView name = holder.getView(R.id.name);

        // Highlights the cell whose sid equals the stored selection; the special cells are
        // compared by their own sid in the same way.
        image.setSelected(mSelectEffectid == effectItem.sid);
        // Recycled cells may have had the name hidden by the price branch below, so visibility is
        // reset before each case is chosen.
        name.setVisibility(View.VISIBLE);

        if (effectItem.isCloseEffectItem()) {
            name.setText("关闭贴纸");
            ImageLoader.getInstance().loadImage(image, ImageLoader.getResPath(R.drawable.ic_faceu_effect_none_padding).toString(), null);
            sign.setVisibility(View.GONE);
            priceLayout.setVisibility(View.GONE);
        } else if (effectItem.isDownloadAll()) {
            name.setText("下载全部");
            ImageLoader.getInstance().loadImage(image, ImageLoader.getResPath(R.drawable.ic_faceu_download_all_padding).toString(), null);
            sign.setVisibility(View.GONE);
            priceLayout.setVisibility(View.GONE);
        } else {
            ImageLoader.getInstance().loadImage(image, effectItem.img, null);
            // A regular item with an empty name shows its price instead: name "" and pri 30 put
            // "30" in the bold price text and hide the name.
            if(TextUtils.isEmpty(effectItem.name)){
                priceLayout.setVisibility(View.VISIBLE);
                name.setVisibility(View.GONE);
                price.setTypeface(FontCache.getBloggerSanBoldFont());
                price.setText(String.valueOf(effectItem.pri));
            }
            else{
                priceLayout.setVisibility(View.GONE);
                name.setVisibility(View.VISIBLE);
                name.setText(effectItem.name);
            }
            // Badge precedence is used, then not downloaded, then none, so an in-use item shows
            // the used badge even if dwned is false.
            if(!TextUtils.isEmpty(effectItem.source) && TextUtils.equals(mUsedSource, effectItem.source)){
                sign.setVisibility(View.VISIBLE);
                sign.setImageResource(R.drawable.ic_faceu_used);
            }
            else if (!effectItem.dwned) {

                sign.setVisibility(View.VISIBLE);
                sign.setImageResource(R.drawable.ic_faceu_download);
            } else {
                sign.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onItemClickAddition(View view, com.zhy.adapter.recyclerview.base.ViewHolder holder, int pos) {
        EffectItem effectItem = mDatas.get(pos);
        // A downloaded regular item becomes selected by sid. The close and download-all items get
        // the fixed markers 0 and -1. An undownloaded regular item leaves the selection unchanged,
        // but the list is still redrawn.
        if (!effectItem.isDownloadAll() && effectItem.dwned) {
            mSelectEffectid = effectItem.sid;
        } else if (effectItem.isCloseEffectItem()) {
            mSelectEffectid = 0;
        } else if (effectItem.isDownloadAll()) {
            mSelectEffectid = -1;
        }
        // A full refresh is needed so the old selection's highlight clears as well as the new one
        // appearing.
        notifyDataSetChanged();
    }

    /**
     * Does not refresh the list; the caller must notify the adapter for the change to show.
     */
    public void setSelectEffectid(int selectEffectid) {
        mSelectEffectid = selectEffectid;
    }

    public void setUsedSource(String usedSource) {
        mUsedSource = usedSource;
    }
}
