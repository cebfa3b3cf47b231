/*
 * Shows popular room cards with host name, audience count, a colored label and the host avatar.
 * The label's rounded background is built on each bind from the card's color string, with a
 * default color when it is empty or cannot be parsed.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.RoomCard;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ImageLoader;

public class PopularRoomAdapter extends SelectableAdapter<RoomCard> {
    public PopularRoomAdapter(Context context, List<RoomCard> datas) {
        super(context, R.layout.item_popular_room, datas);
    }

    @Override
    protected void convert(ViewHolder holder, RoomCard card, int position) {
        // The audience count is turned into text by string concatenation: 120 becomes "120".
        holder.setText(R.id.tv_nick_name, card.user_name).setText(R.id.tv_watch_number, card.audience + "").setText(R.id.tv_label, card.label);
        TextView textView = holder.getView(R.id.tv_watch_number);
        textView.setTypeface(FontCache.getBloggerSanBoldFont());
        TextView tvLabel = holder.getView(R.id.tv_label);
        // A new drawable is made for each bind, so rows never share one background whose color
        // would change under another row.
        GradientDrawable drawable = new GradientDrawable();
        // An empty or null color string uses the default color without trying to parse it.
        if (TextUtils.isEmpty(card.label_color)) {
            drawable.setColor(mContext.getResources().getColor(R.color.default_popular_room));
        } else {
            try {
                // Color.parseColor takes forms such as "#FF8800" and throws
                // IllegalArgumentException on a malformed string; the catch then uses the default
                // color.
                drawable.setColor(Color.parseColor(card.label_color));
            } catch (Exception e){
                drawable.setColor(mContext.getResources().getColor(R.color.default_popular_room));
            }
        }
        // The 10dp corner radius is turned into pixels for the current screen.
        drawable.setCornerRadius(ScreenUtils.dp2Px(10));
        tvLabel.setBackgroundDrawable(drawable);
        ImageLoader.getInstance().loadAvatar((SimpleDraweeView) holder.getView(R.id.avatar), card.avatar, ImageLoader.getInstance().getPopularAvatarOverlayDrawable(), AppHelper.getDrawable(R.drawable.ic_avatar_default), true, 0);
    }
}
