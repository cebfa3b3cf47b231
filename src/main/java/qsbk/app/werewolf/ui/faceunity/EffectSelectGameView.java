/*
 * Horizontal picker of face effects grouped under six tabs, each loading its list from
 * GameConfigCache into the shared mEffectItems list behind one EffectAdapter. Tapping an item
 * either starts a download through EffectDownloader or posts a type -1005 map on the EventBus
 * carrying the chosen item, or null to switch effects off. The chosen source is stored as JSON in
 * the app cache under "effect_selected", the same key read back on creation to mark the active
 * effect. Download callbacks mark matching items as downloaded and drop the download-all entry
 * once nothing is left to fetch.
 */
package qsbk.app.werewolf.ui.faceunity;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.werewolf.AppController;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.GameConfigCache;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.SoundClickListener;

public class EffectSelectGameView extends LinearLayout implements EffectDownloader.DownloadListener {

    /**
     * Tab names passed to GameConfigCache; their index order matches the buttons in
     * mEffectGroupBtns.
     */
    private String[] mEffectTabs = new String[]{"已购", "精选", "头饰", "圣诞", "童趣", "特效"};

    /**
     * Cleared and refilled in place on every tab switch and edited by download callbacks, with
     * each change followed by an adapter notify.
     */
    private List<EffectItem> mEffectItems;

    private RecyclerView effectRecyclerView;
    private EffectAdapter effectSelectAdapter;

    private TextView mEffectSelectTips;
    private Button mEffectPayedBtn;
    private Button mEffectGoodBtn;
    private Button mEffectHeadBtn;
    private Button mEffectChrisBtn;
    private Button mEffectChildBtn;
    private Button mEffectSpecialBtn;
    private Button[] mEffectGroupBtns;

    /**
     * Optional views toggled opposite to this picker: bindView goes invisible while the picker
     * shows, and containerView shows with it.
     */
    private View bindView;
    private View containerView;
    private VisibleStateListener onVisibleStateChange;

    private EffectDownloader mDownloadHelper;

    /**
     * The persisted selection, restored from the cache in init, or a fresh default when nothing is
     * cached or parsing yields null.
     */
    private EffectSelected mEffectSelected;

    public EffectSelectGameView(Context context) {
        super(context);
        init(context);
    }

    public EffectSelectGameView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EffectSelectGameView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.faceu_effect_select_room_view, this);

        String cache = AppController.getInstance().getACache().getAsString("effect_selected");
        if(!TextUtils.isEmpty(cache)) {
            Logger.e(cache);
            mEffectSelected = JsonUtils.fromJson(cache, EffectSelected.class);
        }

        if(mEffectSelected == null) {
            mEffectSelected = new EffectSelected();
        }

        effectRecyclerView = (RecyclerView) findViewById(R.id.effect_recycle_view);
        mEffectItems = new ArrayList<>();
        effectRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // When the purchased tab has no cached items yet, the fill is retried once 200 ms later
        // and the adapter is notified then. In both paths the download-all entry at index 1 is
        // dropped if every normal item is already downloaded and the list has more than two
        // entries.
        if(GameConfigCache.getInstance().getEffectItems(mEffectTabs[0], 0).isEmpty()) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEffectItems.addAll(GameConfigCache.getInstance().getEffectItems(mEffectTabs[0], 0));
                    if (isAllDownLoad() && mEffectItems.size() > 2 && mEffectItems.get(1).isDownloadAll()) {
                        mEffectItems.remove(1);
                    }
                    effectSelectAdapter.notifyDataSetChanged();
                }
            }, 200);
        } else {
            mEffectItems.addAll(GameConfigCache.getInstance().getEffectItems(mEffectTabs[0], 0));
            // For example, a list of the close entry, the download-all entry and one downloaded
            // effect has three entries, so index 1 is removed and two remain.
            if(isAllDownLoad() && mEffectItems.size() > 2 && mEffectItems.get(1).isDownloadAll()) {
                mEffectItems.remove(1);
            }
        }
        effectSelectAdapter = new EffectAdapter(context, mEffectItems);
        effectSelectAdapter.setUsedSource(mEffectSelected.effectSource);
        effectSelectAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, RecyclerView.ViewHolder holder, int position) {
                // Item roles are checked in order: download-all fetches the whole current list,
                // the close entry clears the effect, an undownloaded item is fetched, and only a
                // downloaded item with a source is applied.
                EffectItem item = mEffectItems.get(position);
                if (item.isDownloadAll()) {
                    if(mDownloadHelper != null) {
                        ToastUtils.show("开始下载");
                        mDownloadHelper.download(mEffectItems);
                    }
                } else {
                    if(item.isCloseEffectItem()) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("type", -1005);
                        // A null effect_item with type -1005 switches the effect off, and the
                        // empty source saved below marks no item as in use.
                        map.put("effect_item", null);
                        EventBus.getDefault().post(map);

                        saveEffectSelect("");
                    }

                    else if (mDownloadHelper != null && !item.dwned) {
                        ToastUtils.show("开始下载");
                        mDownloadHelper.download(item);
                    } else if (!TextUtils.isEmpty(item.source)) {
                        mEffectSelectTips.setText(TextUtils.isEmpty(item.comment) ? "" : item.comment);

                        Map<String, Object> map = new HashMap<>();
                        map.put("type", -1005);
                        map.put("effect_item", item);
                        EventBus.getDefault().post(map);

                        // The event is posted for any downloaded item with a source, but only a
                        // purchased or free (zero price) item is saved as the selection.
                        if (item.payed || item.pri == 0) {
                            saveEffectSelect(item.source);
                        }
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View itemView, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        effectRecyclerView.setAdapter(effectSelectAdapter);

        mEffectSelectTips = (TextView) findViewById(R.id.effect_special_tips);
        mEffectPayedBtn = (Button) findViewById(R.id.btn_effect_payed);
        mEffectGoodBtn = (Button) findViewById(R.id.btn_effect_good);
        mEffectHeadBtn = (Button) findViewById(R.id.btn_effect_head);
        mEffectChrisBtn = (Button) findViewById(R.id.btn_effect_christmas);
        mEffectChildBtn = (Button) findViewById(R.id.btn_effect_child);
        mEffectSpecialBtn = (Button) findViewById(R.id.btn_effect_special);
        mEffectGroupBtns = new Button[]{mEffectPayedBtn, mEffectGoodBtn,
                mEffectHeadBtn, mEffectChrisBtn, mEffectChildBtn, mEffectSpecialBtn};
        for(Button button : mEffectGroupBtns) {
            button.setOnClickListener(mListener);
        }

        mDownloadHelper = new EffectDownloader();
        mDownloadHelper.setDownLoadListener(this);

        // Clicks on the picker itself, outside its buttons and list, reach the default branch
        // below and hide it.
        setOnClickListener(mListener);
        selectTabEffectBtn(mEffectPayedBtn);
    }

    /**
     * Each tab branch highlights its button, refills the list from GameConfigCache with that tab's
     * name and a per-tab number (0, 0, 1, 2, 3, 4 in button order), and redraws.
     */
    private SoundClickListener mListener = new SoundClickListener() {
        @Override
        public void onClicked(View v) {
            switch (v.getId()) {
                case R.id.btn_effect_payed:
                    selectTabEffectBtn(v);
                    mEffectItems.clear();
                    mEffectItems.addAll(GameConfigCache.getInstance().getEffectItems(mEffectTabs[0], 0));
                    effectSelectAdapter.notifyDataSetChanged();
                    break;
                case R.id.btn_effect_good:
                    selectTabEffectBtn(v);
                    mEffectItems.clear();
                    mEffectItems.addAll(GameConfigCache.getInstance().getEffectItems(mEffectTabs[1], 0));
                    effectSelectAdapter.notifyDataSetChanged();
                    break;
                case R.id.btn_effect_head:
                    selectTabEffectBtn(v);
                    mEffectItems.clear();
                    mEffectItems.addAll(GameConfigCache.getInstance().getEffectItems(mEffectTabs[2], 1));
                    effectSelectAdapter.notifyDataSetChanged();
                    break;
                case R.id.btn_effect_christmas:
                    selectTabEffectBtn(v);
                    mEffectItems.clear();
                    mEffectItems.addAll(GameConfigCache.getInstance().getEffectItems(mEffectTabs[3], 2));
                    effectSelectAdapter.notifyDataSetChanged();
                    break;
                case R.id.btn_effect_child:
                    selectTabEffectBtn(v);
                    mEffectItems.clear();
                    mEffectItems.addAll(GameConfigCache.getInstance().getEffectItems(mEffectTabs[4], 3));
                    effectSelectAdapter.notifyDataSetChanged();
                    break;
                case R.id.btn_effect_special:
                    selectTabEffectBtn(v);
                    mEffectItems.clear();
                    mEffectItems.addAll(GameConfigCache.getInstance().getEffectItems(mEffectTabs[5], 4));
                    effectSelectAdapter.notifyDataSetChanged();
                    break;
                default:
                    EffectSelectGameView.this.setVisibility(GONE);
                    break;
            }
        }
    };

    public void setBindView(View bindView) {
        this.bindView = bindView;
    }

    public void setContainerView(View containerView) {
        this.containerView = containerView;
    }

    public void setOnVisibleStateChange(VisibleStateListener onVisibleStateChange) {
        this.onVisibleStateChange = onVisibleStateChange;
    }

    /**
     * Becoming visible replays a click on the selected tab in a posted runnable, which reloads its
     * list, then sets bindView invisible and containerView visible; hiding reverts both at once.
     * The listener gets the new value right away, before the posted work runs.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mEffectGroupBtns != null) {
                        for (Button button : mEffectGroupBtns) {
                            if (button.isSelected()) {
                                button.performClick();
                                break;
                            }
                        }
                    }
                    if (bindView != null)
                        bindView.setVisibility(INVISIBLE);
                    if (containerView != null)
                        containerView.setVisibility(VISIBLE);
                }
            });
        } else {
            if (bindView != null)
                bindView.setVisibility(VISIBLE);
            if (containerView != null)
                containerView.setVisibility(GONE);
        }

        if(onVisibleStateChange != null) {
            onVisibleStateChange.onChangeState(visibility);
        }
    }

    @Override
    public void onDownloadProgress(String file, int progress) {
        Logger.e("EffectDownloadHeloer", file + " : " + progress);
    }

    /**
     * Download names are split on "$", and only with exactly three parts is the middle part taken
     * as the effect sid. For example "x$42$y" marks item 42 as downloaded and gives it the local
     * path from GameConfigCache. A middle part that is not a number throws NumberFormatException.
     */
    @Override
    public void onDownLoadSuccess(String file, boolean isAll) {
        Logger.e("EffectDownloadHeloer", file + " : finish");
        int ind = -1;
        if(!TextUtils.isEmpty(file)) {
            String[] strs = file.split("\\$");
            if(strs.length == 3) {
                int id = Integer.valueOf(strs[1].trim());
                for(int i = 0; i < mEffectItems.size(); i++) {
                    if(mEffectItems.get(i).sid == id) {
                        mEffectItems.get(i).dwned = true;
                        mEffectItems.get(i).source = GameConfigCache.getInstance().getEffectPath(id);
                        ind = i;
                        break;
                    }
                }
            }

            // Once nothing normal is left to download, the download-all entry is removed and the
            // whole list is redrawn; otherwise only the matched row is redrawn, and only when its
            // index is above zero.
            if(isAllDownLoad() && mEffectItems.size() > 2 && mEffectItems.get(1).isDownloadAll()) {
                mEffectItems.remove(1);
                effectSelectAdapter.notifyDataSetChanged();
            } else if(ind > 0) {
                effectSelectAdapter.notifyItemChanged(ind);
            }
        }
        // The success toast appears only when the downloader reports isAll.
        if(isAll) {
            ToastUtils.show("下载成功");
        }
    }

    /**
     * Marks the source as in use in the adapter and redraws, then writes the whole EffectSelected
     * as JSON under the "effect_selected" key that init reads, so its other saved fields are kept.
     */
    private void saveEffectSelect(String source) {
        effectSelectAdapter.setUsedSource(source);
        effectSelectAdapter.notifyDataSetChanged();
        mEffectSelected.effectSource = source;
        AppController.getInstance().getACache().put("effect_selected", JsonUtils.toJson(mEffectSelected));
    }

    /**
     * True when every type 0 item is downloaded; close and download-all entries are ignored, and
     * an empty list counts as all downloaded.
     */
    public boolean isAllDownLoad() {
        for(EffectItem item : mEffectItems) {
            if(!item.dwned && item.type == 0) return false;
        }
        return true;
    }

    /**
     * Syncs the highlight with an effect chosen elsewhere, by source and sid; a null item or one
     * without a source changes nothing, and nothing is persisted.
     */
    public void refreshData(EffectItem effectItem) {
        if(effectItem == null) return;
        if(effectSelectAdapter != null && !TextUtils.isEmpty(effectItem.source)) {
            effectSelectAdapter.setUsedSource(effectItem.source);
            effectSelectAdapter.setSelectEffectid(effectItem.sid);
            effectSelectAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The selected flag set here is what setVisibility reads to decide which tab to reload.
     */
    private void selectTabEffectBtn(View view) {
        for(Button button : mEffectGroupBtns) {
            if (view == button) {
                button.setTextColor(0xFFF5A72B);
                button.setSelected(true);
            } else {
                button.setTextColor(getResources().getColor(R.color.colorWhite));
                button.setSelected(false);
            }
        }
    }

    public interface VisibleStateListener {
        void onChangeState(int state);
    }

    /**
     * Drops the two linked views, so later visibility changes no longer touch them.
     */
    public void destory() {
        bindView = null;
        containerView = null;
    }

}
