/*
 * Shows a horizontal strip of setting buttons at the bottom of the room screen and slides it in
 * and out. bindView connects the RecyclerView to an adapter over settingEnableItems, fills
 * settingItems, then posts showMore so the strip slides up after layout. showMore and hideMore
 * move a fixed group of room views by VIEW_HEIGHT dp and share the animatorSet field, and
 * cleanAnim cancels the previous run before each new one starts. settingItems holds every item,
 * and notifyDataSetChanged rebuilds the visible settingEnableItems from it. Item clicks pass
 * through onSettingItemClicked to the SettingClickListener.
 */
package qsbk.app.werewolf.ui.room.uihelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.adapter.base.SelectableAdapter;
import qsbk.app.werewolf.ui.room.RoomFragment;
import qsbk.app.werewolf.utils.AppHelper;

public class MoreControlViewHelper{
    /**
     * Distance the strip and the room views travel, in dp; each use converts it to pixels with
     * AppHelper.dp2Int.
     */
    private static final int VIEW_HEIGHT = 76;//dp
    private View rootView;
    private RoomFragment roomFragment;
    /**
     * Set at the start of showMore and hideMore, before the animation runs, so it reports the
     * requested state rather than the finished one.
     */
    private boolean isMoreControlViewShown = false;

    private RecyclerView recyclerView;
    private SelectableAdapter adapter;
    /**
     * Ordered list of all items, with at most one per SettingType because addItem replaces an
     * existing entry of the same type.
     */
    private List<SettingItem> settingItems;
    /**
     * Items actually displayed. The adapter holds this same list object, so it is cleared and
     * refilled in place and never reassigned.
     */
    private List<SettingItem> settingEnableItems;
    private SettingClickListener mListener;

    /**
     * The show or hide animation currently running, or null; cleanAnim cancels it and resets it.
     */
    private AnimatorSet animatorSet;

    public MoreControlViewHelper(RoomFragment roomFragment) {
        this.roomFragment = roomFragment;

        settingItems = new ArrayList<>();
        settingEnableItems = new ArrayList<>();
    }

    /**
     * Must run before showMore or hideMore, which use rootView and recyclerView. Any enableType
     * call made before this is lost, because initSettingItems rebuilds every item as enabled.
     */
    public void bindView(View rootView, SettingClickListener listener) {
        mListener = listener;
        this.rootView = rootView;
        recyclerView = (RecyclerView) rootView.findViewById(R.id.more_setting_recyclerview);
        adapter = new SettingItemAdapter(roomFragment.getContext(), settingEnableItems);
        recyclerView.setLayoutManager(new LinearLayoutManager(roomFragment.getContext(), OrientationHelper.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // position indexes settingEnableItems, the same list the adapter displays.
                SettingItem settingItem = settingEnableItems.get(position);
                if (settingItem == null) {
                    return;
                }
                // The listener runs before isSelect flips, so onSettingItemClicked reports the
                // state the item is about to take. Example: a hide-role item with isSelect false
                // reports isHideRole true, then becomes selected and redraws with its alternate
                // text and icon.
                onSettingItemClicked(settingItem, view);
                // Every item toggles isSelect, but only items given textSelect or drawableSelectId
                // change their look.
                settingItem.isSelect = !settingItem.isSelect;
                adapter.notifyItemChanged(position);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        // Runs after the adapter is attached, so its notifyDataSetChanged also refreshes the
        // adapter.
        initSettingItems();

        // Posting defers showMore until after the current layout pass.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                showMore();
            }
        });
    }

    /**
     * Moves each room control from 0 to -VIEW_HEIGHT dp while rootView moves from +VIEW_HEIGHT dp
     * to 0, so the strip seems to rise and push the controls up. Start values are fixed, so a view
     * stopped partway jumps to them.
     */
    public void showMore() {
        // Rebuilds the visible items first, so the expose item follows roomFragment.isMeWolf() as
        // it is at the moment of showing.
        notifyDataSetChanged();
        isMoreControlViewShown = true;
        final View giftBox = roomFragment.findViewById(R.id.gift_box);
        final View bottom_buttons = roomFragment.findViewById(R.id.bottom_buttons);
        final View iv_gift = roomFragment.findViewById(R.id.iv_gift);
        final View btnSheriff = roomFragment.findViewById(R.id.btn_sheriff);
        final View tvSpeakingTips = roomFragment.findViewById(R.id.tv_speaking_tips);
        final View tvSpeakingLayout = roomFragment.findViewById(R.id.tv_speaking_layout);
        final View voiceLayout = roomFragment.findViewById(R.id.voice_layout);
        final View pushPreview = roomFragment.findViewById(R.id.pushpreview);
        final View pushPreviewBg = roomFragment.findViewById(R.id.pushpreviewBG);
        final View effectSelect = roomFragment.findViewById(R.id.effect_select);
        // Cancels a running hide; that hide's canceled flag then keeps it from posting its end
        // event.
        cleanAnim();
        AnimatorSet set = new AnimatorSet();

        set.playTogether(ObjectAnimator.ofFloat(giftBox, "translationY", 0, AppHelper.dp2Int(-VIEW_HEIGHT)),
                ObjectAnimator.ofFloat(bottom_buttons, "translationY", 0, AppHelper.dp2Int(-VIEW_HEIGHT)),
                ObjectAnimator.ofFloat(iv_gift, "translationY", 0, AppHelper.dp2Int(-VIEW_HEIGHT)),
                ObjectAnimator.ofFloat(btnSheriff, "translationY", 0, AppHelper.dp2Int(-VIEW_HEIGHT)),
                ObjectAnimator.ofFloat(tvSpeakingTips, "translationY", 0, AppHelper.dp2Int(-VIEW_HEIGHT)),
                ObjectAnimator.ofFloat(tvSpeakingLayout, "translationY", 0, AppHelper.dp2Int(-VIEW_HEIGHT)),
                ObjectAnimator.ofFloat(voiceLayout, "translationY", 0, AppHelper.dp2Int(-VIEW_HEIGHT)),
                ObjectAnimator.ofFloat(effectSelect, "translationY", 0, AppHelper.dp2Int(-VIEW_HEIGHT)),

                ObjectAnimator.ofFloat(rootView, "translationY", AppHelper.dp2Int(VIEW_HEIGHT), 0));
        // The preview views move only if their background is visible when the set is built. The
        // second playTogether adds these animators to the same set, and they start with the rest.
        if (pushPreviewBg.getVisibility() == View.VISIBLE) {
            set.playTogether(ObjectAnimator.ofFloat(pushPreview, "translationY", 0, AppHelper.dp2Int(-VIEW_HEIGHT)),
                    ObjectAnimator.ofFloat(pushPreviewBg, "translationY", 0, AppHelper.dp2Int(-VIEW_HEIGHT)));
        }
        set.setDuration(300);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The strip becomes visible when the animation starts; nothing in this class hides
                // it again.
                recyclerView.setVisibility(View.VISIBLE);
            }
        });
        animatorSet = set;
        set.start();
    }

    /**
     * Reverse of showMore: the room controls return from -VIEW_HEIGHT dp to 0 and rootView drops
     * from 0 to +VIEW_HEIGHT dp.
     */
    public void hideMore() {
        isMoreControlViewShown = false;
        final View giftBox = roomFragment.findViewById(R.id.gift_box);
        final View bottom_buttons = roomFragment.findViewById(R.id.bottom_buttons);
        final View iv_gift = roomFragment.findViewById(R.id.iv_gift);
        final View btnSheriff = roomFragment.findViewById(R.id.btn_sheriff);
        final View tvSpeakingTips = roomFragment.findViewById(R.id.tv_speaking_tips);
        final View tvSpeakingLayout = roomFragment.findViewById(R.id.tv_speaking_layout);
        final View voiceLayout = roomFragment.findViewById(R.id.voice_layout);
        final View pushPreview = roomFragment.findViewById(R.id.pushpreview);
        final View pushPreviewBg = roomFragment.findViewById(R.id.pushpreviewBG);
        final View effectSelect = roomFragment.findViewById(R.id.effect_select);
        cleanAnim();
        AnimatorSet set = new AnimatorSet();

        set.playTogether(ObjectAnimator.ofFloat(giftBox, "translationY", AppHelper.dp2Int(-VIEW_HEIGHT), 0),
                ObjectAnimator.ofFloat(bottom_buttons, "translationY", AppHelper.dp2Int(-VIEW_HEIGHT), 0),
                ObjectAnimator.ofFloat(iv_gift, "translationY", AppHelper.dp2Int(-VIEW_HEIGHT), 0),
                ObjectAnimator.ofFloat(btnSheriff, "translationY", AppHelper.dp2Int(-VIEW_HEIGHT), 0),
                ObjectAnimator.ofFloat(tvSpeakingTips, "translationY", AppHelper.dp2Int(-VIEW_HEIGHT), 0),
                ObjectAnimator.ofFloat(tvSpeakingLayout, "translationY", AppHelper.dp2Int(-VIEW_HEIGHT), 0),
                ObjectAnimator.ofFloat(voiceLayout, "translationY", AppHelper.dp2Int(-VIEW_HEIGHT), 0),
                ObjectAnimator.ofFloat(effectSelect, "translationY", AppHelper.dp2Int(-VIEW_HEIGHT), 0),

                ObjectAnimator.ofFloat(rootView, "translationY", 0, AppHelper.dp2Int(VIEW_HEIGHT)));
        if (pushPreviewBg.getVisibility() == View.VISIBLE) {
            set.playTogether(ObjectAnimator.ofFloat(pushPreview, "translationY", AppHelper.dp2Int(-VIEW_HEIGHT), 0),
                    ObjectAnimator.ofFloat(pushPreviewBg, "translationY", AppHelper.dp2Int(-VIEW_HEIGHT), 0));
        }
        set.setDuration(300);
        set.addListener(new AnimatorListenerAdapter() {
            // An AnimatorSet also calls onAnimationEnd after a cancel, so this flag lets only a
            // hide that finished normally post its event.
            private boolean canceled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (canceled) {
                    return;
                }
                // Posts a one-entry map keyed "type" on the default EventBus for subscribers to
                // Map events.
                Map<String, Integer> map = new HashMap<>();
                map.put("type", -1006);
                EventBus.getDefault().post(map);
            }
        });
        animatorSet = set;
        set.start();
    }

    public void cleanAnim() {
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
    }

    /**
     * Changes only the first item of that type and ignores a missing type; the visible list is
     * rebuilt either way. Enabling the expose item still leaves it hidden for a player who is not
     * a wolf.
     */
    public void enableType(SettingType type, boolean enable) {
        for (SettingItem item : settingItems) {
            if (item.type == type) {
                item.enable = enable;
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Builds an item with no alternate look; a drawableSelectId of 0 means getDrawableId never
     * switches icons.
     */
    private void addItem(SettingType type, String text, int drawableId) {
        addItem(type, text, drawableId, null, 0);
    }

    private void addItem(SettingType type, String text, int drawableId, String textSelect, int drawableSelectId) {
        SettingItem settingItem = new SettingItem();
        settingItem.type = type;
        settingItem.text = text;
        settingItem.textSelect = textSelect;
        settingItem.drawableId = drawableId;
        settingItem.drawableSelectId = drawableSelectId;
        // Linear search for an item of the same type. A match is replaced at its index to keep the
        // display order; otherwise the item is appended.
        int index = 0;
        while (index < settingItems.size()) {
            if (settingItems.get(index).type == type) {
                break;
            }
            index ++;
        }
        if (index < settingItems.size()) {
            settingItems.remove(index);
            settingItems.add(index, settingItem);
        } else {
            settingItems.add(settingItem);
        }
    }

    /**
     * Shows an item only if it is enabled and is either not the expose type or the user is a wolf.
     * Example: a non-wolf with all five items enabled sees four.
     */
    private void notifyDataSetChanged() {
        settingEnableItems.clear();
        for (SettingItem item : settingItems) {
            if (item.enable && (roomFragment.isMeWolf() || (item.type != SettingType.TYPE_EXPOSE))) {
                settingEnableItems.add(item);
            }
        }

        // adapter is still null when this runs before bindView.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears and re-adds the five items in display order. Each new item starts enabled and
     * unselected, so earlier enableType calls and selections are dropped.
     */
    private void initSettingItems(){
        if (settingItems != null) {
            settingItems.clear();
            addItem(SettingType.TYPE_EXPOSE, "自曝", R.drawable.btn_room_expose_self);
            addItem(SettingType.TYPE_HELP, "帮助", R.drawable.btn_room_help);
            addItem(SettingType.TYPE_EFFECT_SELECT, "贴纸", R.drawable.ic_faceu_effect_btn);
            addItem(SettingType.TYPE_HIDE_ROLE, "隐藏身份", R.drawable.btn_room_hide_role, "显示身份", R.drawable.btn_room_show_role);
            addItem(SettingType.TYPE_GAME_SETTING, "设置", R.drawable.btn_room_setting);
        }
        notifyDataSetChanged();
    }

    /**
     * Dispatches on the item type and does nothing without a listener. The hide-role callback
     * receives !item.isSelect because the toggle happens after this call.
     */
    private void onSettingItemClicked(SettingItem item, View view) {
        if (mListener != null) {
            if (item.type == SettingType.TYPE_HELP) {
                mListener.onHelpClick(view);
            } else if (item.type == SettingType.TYPE_EXPOSE) {
                mListener.onExposeSelfClick(view);
            } else if (item.type == SettingType.TYPE_GAME_SETTING) {
                mListener.onSettingsClick(view);
            } else if (item.type == SettingType.TYPE_HIDE_ROLE) {
                mListener.onHideRoleClick(view, !item.isSelect);
            } else if (item.type == SettingType.TYPE_EFFECT_SELECT) {
                mListener.onEffectClick(view);
            }
        }
    }

    /**
     * Binds one button per item. Its top icon and text come from the selection-aware getters, so
     * notifyItemChanged after a toggle redraws the alternate look.
     */
    static class SettingItemAdapter extends SelectableAdapter<SettingItem>{
        SettingItemAdapter(Context context,List<SettingItem> items){
            super(context, R.layout.item_game_setting,items);
        }
        @Override
        protected void convert(ViewHolder holder, SettingItem settingItem, int position) {
            Button settingBtn = (Button)holder.getView(R.id.setting_btn);
            settingBtn.setCompoundDrawablesWithIntrinsicBounds(0, settingItem.getDrawableId(),0, 0);
            settingBtn.setText(settingItem.getText());
        }
    }

    static class SettingItem {
        SettingType type;
        String text;
        int drawableId;

        String textSelect;
        int drawableSelectId;

        boolean enable = true;
        boolean isSelect = false;

        String getText() {
            // The alternate text is used only while selected and only if it is non-empty;
            // otherwise the normal text is used.
            if (isSelect && !TextUtils.isEmpty(textSelect)) {
                return textSelect;
            }
            return text;
        }

        int getDrawableId() {
            // A selected resource id counts only when it is positive, so 0 falls back to
            // drawableId.
            if (isSelect && drawableSelectId > 0) {
                return drawableSelectId;
            }
            return drawableId;
        }
    }

    /**
     * Display order comes from initSettingItems, not from the order of these constants.
     */
    public enum SettingType {
        TYPE_HELP, // 帮助
        TYPE_EXPOSE, // 自曝
        TYPE_HIDE_ROLE, // 隐藏身份
        TYPE_GAME_SETTING, // 设置
        TYPE_EFFECT_SELECT // 贴纸
    }

    public boolean isMoreControlViewShown() {
        return isMoreControlViewShown;
    }

    /**
     * Each callback receives the clicked button view.
     */
    public interface SettingClickListener {

        void onHelpClick(View view);
        void onExposeSelfClick(View view);
        void onHideRoleClick(View view, boolean isHideRole);
        void onSettingsClick(View view);
        void onEffectClick(View view);
    }
}
