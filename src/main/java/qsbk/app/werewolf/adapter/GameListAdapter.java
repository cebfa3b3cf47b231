/*
 * Binds each discovered room to a row of player avatars, an area flag icon and a relative time
 * label.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.TimeUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.RoomInfo;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.ImageLoader;

/**
 * 发现游戏列表项
 */
public class GameListAdapter extends SelectableAdapter<RoomInfo> {

    public GameListAdapter(Context context, List<RoomInfo> games) {
        super(context, R.layout.game_item,games);
    }

    @Override
    protected void convert(ViewHolder holder, RoomInfo roomInfo, int pos) {
        // A null avatar list skips avatar loading entirely; the flag and time are still set.
        if(roomInfo.avatars != null) {
            for (int i =0;i< roomInfo.avatars.size();i ++) {
                // The avatar view ids are looked up by name, so avatar i goes to the view named
                // avatar(i+1); e.g. the third avatar, i = 2, goes to avatar3. The layout must
                // declare enough such ids for the list's size.
                final int avatarId = JsonUtils.getInstance().getAppContext().getResources().getIdentifier("avatar" + (i + 1), "id", JsonUtils.getInstance().getAppContext().getPackageName());
                ImageLoader.getInstance().loadAvatar((SimpleDraweeView)holder.getView(avatarId),roomInfo.avatars.get(i),
                        ImageLoader.getInstance().getGameAvatarOverlayDrawable(),AppHelper.getDrawable(R.drawable.ic_avatar_default),true,0);
            }
        }
        // The flag drawable comes from both the area and its area_flag, so both fields must be
        // filled for the right icon.
        holder.setImageResource(R.id.game_area_sign, GameRoleAreaUtils.getAreaFlag(roomInfo.area, roomInfo.area_flag));
        holder.setText(R.id.time, TimeUtils.getAccuracyTimePostStr(roomInfo.ts));
    }
}
