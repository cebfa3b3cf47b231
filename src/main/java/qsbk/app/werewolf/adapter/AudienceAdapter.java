/*
 * Shows each audience user as a row with their name as the nickname and their avatar loaded with
 * the audience overlay, falling back to the default avatar drawable.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.WUser;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.ImageLoader;

/**
 * 观众头像列表
 */
public class AudienceAdapter extends SelectableAdapter<WUser> {

    public AudienceAdapter(Context context, List<WUser> datas) {
        super(context, R.layout.item_audience,datas);
    }

    @Override
    protected void convert(ViewHolder holder, WUser wUser, int pos) {
        holder.setText(R.id.tv_nick_name, wUser.name);
        // The last two arguments, true and 0, are passed unchanged to the loader; their meaning
        // lives in ImageLoader.
        ImageLoader.getInstance().loadAvatar((SimpleDraweeView) holder.getView(R.id.avatar), wUser.avatar,
                ImageLoader.getInstance().getAudienceAvatarOverlayDrawable(),AppHelper.getDrawable(R.drawable.ic_avatar_default),true,0);
    }

}
