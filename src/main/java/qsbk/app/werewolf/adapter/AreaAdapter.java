/*
 * Binds each game area item to a card: the area code picks the image, the text stroke colours and
 * the background colour, and the item's name and content fill the title and description. A static
 * selected code, set through setSelectArea, decides which card shows the select marker, and
 * getSelectPos turns that code back into a list index. After styling, convert masks cards that are
 * not open. Open cards outside private areas are also masked when the account level is below the
 * item's level, and the item's reason is shown as a tip.
 */
package qsbk.app.werewolf.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.model.HomeGameItem;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.widget.StrokeTextView;

public class AreaAdapter extends SelectableAdapter<HomeGameItem> {
    /**
     * Static, so the selected code is shared by every AreaAdapter instance and survives adapter
     * recreation; starts empty, which matches no item unless an item's code is also empty.
     */
    private static String mSelectArea = "";

    public AreaAdapter(Context context, List<HomeGameItem> areas) {
        super(context, R.layout.item_game_area_new,areas);
    }

    @Override
    protected void convert(ViewHolder holder, HomeGameItem item, int pos) {

        StrokeTextView gameTitle = holder.getView(R.id.game_area_title);
        StrokeTextView gameDesc = holder.getView(R.id.game_area_desc);
        ImageView areaImage = holder.getView(R.id.area_image);
        FrameLayout flAreaBg = holder.getView(R.id.fl_area_background);
        View select = holder.getView(R.id.select);

        // The code checks run in this order and the first match wins; a code matching none of them
        // sets no image, stroke or background here.
        if (GameRoleAreaUtils.isHappy6Area(item.getCode())) {
            areaImage.setImageResource(R.drawable.bg_area_happy_6);
            gameTitle.setStrokeColor(AppHelper.getColor(R.color.stroke_area_happy_6));
            gameDesc.setStrokeColor(AppHelper.getColor(R.color.stroke_area_happy_6));
            flAreaBg.setBackgroundColor(AppHelper.getColor(R.color.background_area_standard_9));
        } else if (GameRoleAreaUtils.isStandard9Area(item.getCode())) {
            areaImage.setImageResource(R.drawable.bg_area_standard_9);
            gameTitle.setStrokeColor(AppHelper.getColor(R.color.stroke_area_standard_9));
            gameDesc.setStrokeColor(AppHelper.getColor(R.color.stroke_area_standard_9));
            flAreaBg.setBackgroundColor(AppHelper.getColor(R.color.background_area_standard_9));
        } else if (GameRoleAreaUtils.isStandard12Area(item.getCode())) {
            // Standard-12 areas are the only branch styled by the item's name instead of a fixed
            // drawable, via getAreaResId and getBackgroundColorId.
            areaImage.setImageResource(getAreaResId(item.name));
            gameTitle.setStrokeColor(AppHelper.getColor(R.color.stroke_area_standard_12));
            gameDesc.setStrokeColor(AppHelper.getColor(R.color.stroke_area_standard_12));
            flAreaBg.setBackgroundColor(getBackgroundColorId(item.name));
        } else if (GameRoleAreaUtils.isPrivateStandard9Area(item.getCode())) {
            areaImage.setImageResource(R.drawable.bg_area_standard_9);
            gameTitle.setStrokeColor(AppHelper.getColor(R.color.stroke_area_standard_9));
            gameDesc.setStrokeColor(AppHelper.getColor(R.color.stroke_area_standard_9));
            flAreaBg.setBackgroundColor(AppHelper.getColor(R.color.background_area_standard_9));
        } else if (GameRoleAreaUtils.isPrivateWolfKingArea(item.getCode())) {
            areaImage.setImageResource(R.drawable.bg_area_private_wolf_king);
            gameTitle.setStrokeColor(AppHelper.getColor(R.color.stroke_area_happy_6));
            gameDesc.setStrokeColor(AppHelper.getColor(R.color.stroke_area_happy_6));
            flAreaBg.setBackgroundColor(AppHelper.getColor(R.color.background_area_wolf_king));
        } else if (GameRoleAreaUtils.isPrivateIdiotArea(item.getCode())) {
            areaImage.setImageResource(R.drawable.bg_area_private_idiot);
            gameTitle.setStrokeColor(AppHelper.getColor(R.color.stroke_area_standard_9));
            gameDesc.setStrokeColor(AppHelper.getColor(R.color.stroke_area_standard_9));
            flAreaBg.setBackgroundColor(AppHelper.getColor(R.color.background_area_idiot));
        } else if (GameRoleAreaUtils.isPrivateBlackArea(item.getCode())) {
            areaImage.setImageResource(R.drawable.bg_area_private_black);
            gameTitle.setStrokeColor(AppHelper.getColor(R.color.stroke_area_happy_6));
            gameDesc.setStrokeColor(AppHelper.getColor(R.color.stroke_area_happy_6));
            flAreaBg.setBackgroundColor(AppHelper.getColor(R.color.background_area_black_market));
        } else if (GameRoleAreaUtils.isPrivateRobberCupidArea(item.getCode())) {
            areaImage.setImageResource(R.drawable.bg_area_private_robber_cupid);
            gameTitle.setStrokeColor(AppHelper.getColor(R.color.stroke_area_happy_6));
            gameDesc.setStrokeColor(AppHelper.getColor(R.color.stroke_area_happy_6));
            flAreaBg.setBackgroundColor(AppHelper.getColor(R.color.background_area_robber_cupid));
        }

        gameTitle.setText(item.name);
        gameDesc.setText(item.content);
        // TextUtils.equals treats two nulls as equal, so a null selection marks any item whose
        // code is null.
        select.setVisibility(TextUtils.equals(mSelectArea, item.getCode()) ? View.VISIBLE : View.GONE);
        // Reset to hidden first so a recycled view from a masked item does not stay masked when
        // this item needs no mask.
        holder.getView(R.id.game_area_mask).setVisibility(View.GONE);
        if (!item.isOpen()) {
            // 未开放的板子
            holder.getView(R.id.game_area_mask).setVisibility(View.VISIBLE);
            holder.getView(R.id.game_open_sign).setVisibility(View.VISIBLE);
            holder.getView(R.id.game_open_tips).setVisibility(View.GONE);
        } else {
            // 等级不够的
            if (!GameRoleAreaUtils.isPrivateArea(item.code) && AccountManager.getInstance().getLevel() < item.level) {
                holder.getView(R.id.game_area_mask).setVisibility(View.VISIBLE);
                holder.getView(R.id.game_open_sign).setVisibility(View.VISIBLE);
                holder.getView(R.id.game_open_tips).setVisibility(View.VISIBLE);
                holder.setText(R.id.game_open_tips, item.reason);
            }
        }
    }

    /**
     * Scans the name for fixed substrings in order and returns the first matching drawable; a
     * null, empty or unmatched name keeps the standard-12 drawable.
     */
    private int getAreaResId(String areaName) {
        int resId = R.drawable.bg_area_standard_12;
        if (!TextUtils.isEmpty(areaName)) {
            if (areaName.contains("白痴")) {
                resId = R.drawable.bg_area_private_idiot;
            } else if (areaName.contains("盗丘")) {
                resId = R.drawable.bg_area_private_robber_cupid;
            } else if (areaName.contains("守卫")) {
                resId = resId;
            } else if (areaName.contains("黑商")) {
                resId = R.drawable.bg_area_private_black;
            } else if (areaName.contains("狼王")) {
                resId = R.drawable.bg_area_private_wolf_king;
            }
        }
        return resId;
    }

    /**
     * Mirrors getAreaResId with the same substrings in the same order, but returns a resolved
     * colour value rather than a resource id; null, empty or unmatched names fall back to the
     * standard-12 background.
     */
    private int getBackgroundColorId(String areaName) {
        if (!TextUtils.isEmpty(areaName)) {
            if (areaName.contains("白痴")) {
                return AppHelper.getColor(R.color.background_area_idiot);
            } else if (areaName.contains("盗丘")) {
                return AppHelper.getColor(R.color.background_area_robber_cupid);
            } else if (areaName.contains("守卫")) {
                return AppHelper.getColor(R.color.background_area_standard_12);
            } else if (areaName.contains("黑商")) {
                return AppHelper.getColor(R.color.background_area_black_market);
            } else if (areaName.contains("狼王")) {
                return AppHelper.getColor(R.color.background_area_wolf_king);
            }
        }
        return AppHelper.getColor(R.color.background_area_standard_12);
    }

    /**
     * Writes the shared static selection and redraws every row so only the matching card shows its
     * marker.
     */
    public void setSelectArea(String mSelectArea) {
        AreaAdapter.mSelectArea = mSelectArea;
        notifyDataSetChanged();
    }

    /**
     * Returns the index of the first item whose code equals the selection, e.g. codes [a, b, c]
     * with selection b gives 1.
     */
    public int getSelectPos() {
        for (int i = 0; i < mDatas.size(); i++) {
            if (TextUtils.equals(mSelectArea, mDatas.get(i).getCode())) {
                return i;
            }
        }
        // No match, including an empty list, also yields 0, so callers cannot tell "first item
        // selected" from "nothing selected".
        return 0;
    }
}
