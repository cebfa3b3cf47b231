/*
 * Lists notices, each with an image, title, content, time, a new-item marker and a detail hint.
 * The marker and hint are shown or hidden per row from the notice's flag and redirect address.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import qsbk.app.core.utils.TimeUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.FeedNotice;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.ImageLoader;

public class NotificationAdapter extends SelectableAdapter<FeedNotice> {

    public NotificationAdapter(Context context, List<FeedNotice> datas) {
        super(context, R.layout.item_notification, datas);
    }

    @Override
    protected void convert(ViewHolder holder, FeedNotice item, int position) {
        // bg_image is passed as the drawable used while the picture loads or when there is none.
        ImageLoader.getInstance().loadImage((SimpleDraweeView) holder.getView(R.id.image), item.getPic(), AppHelper.getDrawable(R.drawable.bg_image));
        // The visibility is set on every bind, so a recycled row does not keep the marker of a
        // previous notice.
        holder.getView(R.id.is_new).setVisibility(item.isNew ? View.VISIBLE : View.GONE);
        holder.setText(R.id.title, item.getTitle());
        holder.setText(R.id.content, item.getContent());
        holder.setText(R.id.time, TimeUtils.getAccuracyTimePostStr(item.time));
        // The detail hint appears only when the notice has a non-empty redirect address to open.
        holder.getView(R.id.detail).setVisibility(TextUtils.isEmpty(item.getRedirectUrl()) ? View.GONE : View.VISIBLE);
    }
}
