/*
 * Shows a fixed number of player avatars during matching, each drawn as ready or not ready.
 * Readiness comes from a map that may be keyed by player number or by user ID. The number is tried
 * first, then the user ID, and the not-ready look is the fallback. setData swaps list, map and
 * count at once.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;
import java.util.Map;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.Player;
import qsbk.app.werewolf.utils.ImageLoader;

/**
 * 匹配时玩家的头像<br>
 * 替换数据请调用{@link #setData(List, Map, int)}
 */
public class MatchPlayerAdapter extends SelectableAdapter<Player> {
    /**
     * Number of cells shown; positions past the data list reach convert as null items here.
     */
    private int mPlayerCount;
    /**
     * 玩家是否已准备<br>
     * key：玩家号码或用户ID；value：是否已准备
     */
    private Map<Long, Boolean> mReadyMap;

    public MatchPlayerAdapter(Context context, List<Player> datas, Map<Long, Boolean> readyMap, int playerCount) {
        super(context, R.layout.item_match, datas);
        mReadyMap = readyMap;
        mPlayerCount = playerCount;
    }

    @Override
    public int getItemCount() {
        return mPlayerCount;
    }

    @Override
    protected void convert(ViewHolder holder, Player item, int position) {
        SimpleDraweeView avatarView = holder.getView(R.id.avatar);
        // A null item or a null map draws the not-ready avatar with an empty image address.
        if (item != null && mReadyMap != null) {
            // The int number is cast to long because the map's keys are Long; a boxed Integer key
            // would never match. For number 3 and map {3: true}, the ready avatar is loaded.
            if (item.number > 0 && mReadyMap.containsKey((long) item.number) && mReadyMap.get((long) item.number)) {
                ImageLoader.getInstance().loadMatchAvatar(avatarView, item.getUserAvatar());
            } else if (item.getUserId() > 0 && mReadyMap.containsKey(item.getUserId()) && mReadyMap.get(item.getUserId())) {
                ImageLoader.getInstance().loadMatchAvatar(avatarView, item.getUserAvatar());
            } else {
                ImageLoader.getInstance().loadMatchUnreadyAvatar(avatarView, item.getUserAvatar());
            }
        } else {
            ImageLoader.getInstance().loadMatchUnreadyAvatar(avatarView, "");
        }
    }

    /**
     * All three values are replaced before the rebind, so the count and readiness stay in step
     * with the new list.
     */
    public void setData(List<Player> datas, Map<Long, Boolean> readyMap, int playerCount) {
        mDatas = datas;
        mReadyMap = readyMap;
        mPlayerCount = playerCount;
        notifyDataSetChanged();
    }
}
