/*
 * A panel that lets the user pick face stickers, colour filters and beauty levels, and passes each
 * choice to an EffectSelectListener. During construction it inflates its layout and reloads the
 * last saved choices from the app cache into an EffectSelected. It fills the sticker list for the
 * current tab from GameConfigCache and the filter list from six built-in entries, then wires one
 * shared click listener to the tabs, level labels and shape labels. Each change goes to the
 * listener and is then written back to the cache as JSON. Stickers not yet downloaded go through
 * EffectDownloader, and priced stickers go through a purchase dialog and the pay API. Setting the
 * listener schedules a delayed replay of the saved state into both the listener and the controls.
 */
package qsbk.app.werewolf.ui.faceunity;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.ArrayList;
import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.json.JSONObject;

import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.werewolf.AppController;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog2.ConfirmDialog;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.ui.pay.PayActivity;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.GameConfigCache;
import qsbk.app.werewolf.utils.ImageLoader;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.SoundClickListener;
import qsbk.app.ye.videotools.effect.EffectSelectListener;

/**
 * Implements EffectDownloader.DownloadListener so that the downloader created at the end of init
 * can report progress and completion back here.
 */
public class EffectSelectView extends LinearLayout implements EffectDownloader.DownloadListener {

    private String TAG="EffectSelectView";
    /**
     * Stays null until setOnEffectSelectedListener is called. Most handlers skip both the listener
     * callback and the state save while it is null.
     */
    private EffectSelectListener onEffectSelectedListener;
    private EffectAdapter effectSelectAdapter;
    private FilterAdapter filterSelectAdapter;
    /**
     * Backing list shared with effectSelectAdapter. Tab switches clear and refill this same list
     * in place, so the adapter keeps seeing it, and every switch must end with
     * notifyDataSetChanged.
     */
    private List<EffectItem> mEffectItems;
    private List<FilterItem> mFilterItems;

    private View mContainerLayout;

    //tab effect group
    private View mTabEffectGroupView;
    private Button mChooseEffectBtn;
    private Button mEffectPayedBtn;
    private Button mEffectGoodBtn;
    private Button mEffectHeadBtn;
    private Button mEffectChrisBtn;
    private Button mEffectChildBtn;
    private Button mEffectSpecialBtn;
    private Button mUseEffectBtn;
    /**
     * Holds the six sticker tabs in the same order as mEffectTabs, so index i of one matches label
     * i of the other.
     */
    private Button[] mEffectGroupBtns;
    private TextView mEffectSelectTips;//效果描述,表明特技效果等
    /**
     * Labels used as keys for GameConfigCache.getEffectItems. Index 0 is the tab loaded at start
     * and the one highlighted by default.
     */
    private String[] mEffectTabs = {"已购","精选","头饰", "圣诞","童趣","特效"};

    //tab filter group
    private View mTabFilterGroupView;
    private Button mChooseFilterGroupBtn;
    private Button mChooseFilterBtn;
    private Button mChooseBlurLevelBtn;
    private Button mChooseColorLevelBtn;
    private Button mChooseFaceShapeBtn;
    private Button mChooseRedLevelBtn;
    /**
     * Holds only the five sub-tabs of the filter group; mChooseFilterGroupBtn is left out, so
     * selectTabFilterBtn never restyles it.
     */
    private Button[] mFilterGroupBtns;

    private TextView[] mBlurLevels;
    /**
     * A label's position in this array is the blur level it sends, so the seven labels give levels
     * 0 to 6.
     */
    private int[] BLUR_LEVEL_TV_ID = {R.id.blur_level0, R.id.blur_level1, R.id.blur_level2, R.id.blur_level3, R.id.blur_level4, R.id.blur_level5, R.id.blur_level6};

    private TextView[] faceShapeTVs;
    private TextView mFaceShape0Nvshen, mFaceShape1Wanghong, mFaceShape2Ziran, mFaceShape3Default;

    private RecyclerView effectRecyclerView;
    private RecyclerView mFilterRecyclerView;
    private LinearLayout mBlurLevelSelect, mColorLevelSelect, mRedLevelSelect, mFaceShapeSelect;

    /**
     * The last downloaded sticker the user tapped while a listener was set. doUserEffect acts on
     * it and shows a toast while it is still null.
     */
    private EffectItem mSelectEffectItem;
    /**
     * Snapshot of every choice, saved to the cache after each change. After init it is never null.
     */
    private EffectSelected mEffectSelected;

    private EffectDownloader mDownloadHelper;

    /**
     * Single handler for every tab, label and the panel itself, chosen by view id.
     */
    private SoundClickListener mListener = new SoundClickListener() {
        @Override
        public void onClicked(View v) {
            switch (v.getId()) {
                // The payed and good tabs both pass 0 as the second argument to getEffectItems,
                // while the later tabs pass 1 to 4. Each sticker tab replaces the whole shared
                // list and refreshes the adapter.
                case R.id.btn_effect_payed:
                    selectTabEffectBtn(mEffectPayedBtn);
                    mEffectItems.clear();
                    mEffectItems.addAll(GameConfigCache.getInstance().getEffectItems(mEffectTabs[0],0));
                    effectSelectAdapter.notifyDataSetChanged();
                    break;
                case R.id.btn_effect_good:
                    selectTabEffectBtn(v);
                    mEffectItems.clear();
                    mEffectItems.addAll(GameConfigCache.getInstance().getEffectItems(mEffectTabs[1],0));
                    effectSelectAdapter.notifyDataSetChanged();
                    break;
                case R.id.btn_effect_head:
                    selectTabEffectBtn(v);
                    mEffectItems.clear();
                    mEffectItems.addAll(GameConfigCache.getInstance().getEffectItems(mEffectTabs[2],1));
                    effectSelectAdapter.notifyDataSetChanged();
                    break;

                case R.id.btn_effect_christmas:
                    selectTabEffectBtn(v);
                    mEffectItems.clear();
                    mEffectItems.addAll(GameConfigCache.getInstance().getEffectItems(mEffectTabs[3],2));
                    effectSelectAdapter.notifyDataSetChanged();
                    break;
                case R.id.btn_effect_child:
                    selectTabEffectBtn(v);
                    mEffectItems.clear();
                    mEffectItems.addAll(GameConfigCache.getInstance().getEffectItems(mEffectTabs[4],3));
                    effectSelectAdapter.notifyDataSetChanged();
                    break;
                case R.id.btn_effect_special:
                    selectTabEffectBtn(v);
                    mEffectItems.clear();
                    mEffectItems.addAll(GameConfigCache.getInstance().getEffectItems(mEffectTabs[5],4));
                    effectSelectAdapter.notifyDataSetChanged();
                    break;

                // The filter sub-tabs show exactly one block, through
                // setEffectFilterBeautyChooseBlock, and then highlight their own button.
                case R.id.btn_choose_filter:
                    setEffectFilterBeautyChooseBlock(mFilterRecyclerView);
                    selectTabFilterBtn(mChooseFilterBtn);
                    break;
                case R.id.btn_choose_color_level:
                    setEffectFilterBeautyChooseBlock(mColorLevelSelect);
                    selectTabFilterBtn(v);
                    break;
                case R.id.btn_choose_red_level:
                    setEffectFilterBeautyChooseBlock(mRedLevelSelect);
                    selectTabFilterBtn(v);
                    break;
                case R.id.btn_choose_face_shape:
                    setEffectFilterBeautyChooseBlock(mFaceShapeSelect);
                    selectTabFilterBtn(v);
                    break;
                case R.id.btn_choose_blur_level:
                    setEffectFilterBeautyChooseBlock(mBlurLevelSelect);
                    selectTabFilterBtn(v);
                    break;

                // All seven blur labels share one handler, which finds the level from the label's
                // position in mBlurLevels.
                case R.id.blur_level0:
                case R.id.blur_level1:
                case R.id.blur_level2:
                case R.id.blur_level3:
                case R.id.blur_level4:
                case R.id.blur_level5:
                case R.id.blur_level6:
                    onBlurLevelTextClick(v);
                    break;

                case R.id.face_shape_3_default:
                case R.id.face_shape_0_nvshen:
                case R.id.face_shape_1_wanghong:
                case R.id.face_shape_2_ziran:
                    onFaceShapeBackClick(v);
                    break;

                // When the sticker group is already open, performClick on this view sends the
                // click back to mListener with the root view. Unless the root's id matches a case
                // above, it reaches the default branch and closes the panel. Otherwise the sticker
                // list is shown together with the use button.
                case R.id.btn_choose_effect:
                    if (mTabEffectGroupView.getVisibility() == View.VISIBLE &&
                            mContainerLayout.getVisibility() == View.VISIBLE) {
                        performClick();
                    } else {
                        setEffectFilterBeautyChooseBlock(effectRecyclerView);
                        mTabEffectGroupView.setVisibility(View.VISIBLE);
                        mTabFilterGroupView.setVisibility(View.GONE);
                        mContainerLayout.setVisibility(View.VISIBLE);
                        mUseEffectBtn.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.btn_use_effect:
                    doUserEffect();
                    break;
                // Mirrors the sticker toggle for the filter group, but hides the use button
                // because filters are applied on tap.
                case R.id.btn_choose_filter_group:
                    if (mTabFilterGroupView.getVisibility() == View.VISIBLE &&
                            mContainerLayout.getVisibility() == View.VISIBLE) {
                        performClick();
                    } else {
                        setEffectFilterBeautyChooseBlock(mFilterRecyclerView);
                        mTabEffectGroupView.setVisibility(View.GONE);
                        mTabFilterGroupView.setVisibility(View.VISIBLE);
                        mContainerLayout.setVisibility(View.VISIBLE);
                        mUseEffectBtn.setVisibility(View.GONE);
                    }
                    break;
                // Reached by clicks on the panel root: it hides the open container and the use
                // button.
                default:
                    mContainerLayout.setVisibility(View.GONE);
                    mUseEffectBtn.setVisibility(View.GONE);
                    break;
            }
        }
    };

    public EffectSelectView(Context context) {
        super(context);
        init(context);
    }

    public EffectSelectView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EffectSelectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The layout must be inflated before any findViewById call. The saved state is loaded before
     * the adapter is built so that setUsedSource can mark the sticker already in use.
     */
    private void init(Context context) {
        inflate(context, R.layout.faceu_effect_select_view, this);

        String jsonString = AppController.getInstance().getACache().getAsString("effect_selected");
        if (!TextUtils.isEmpty(jsonString)) {
            Logger.e(jsonString);
            mEffectSelected = JsonUtils.fromJson(jsonString, EffectSelected.class);
        }
        // Covers both an empty cache entry and JSON that does not parse into an object, so later
        // code can rely on a non-null snapshot.
        if(mEffectSelected == null){
            mEffectSelected = new EffectSelected();
        }

        effectRecyclerView = (RecyclerView) findViewById(R.id.effect_recycle_view);
        mEffectItems = new ArrayList<>();
        effectRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        // If the payed-tab list is still empty, one retry runs after 200 ms. effectSelectAdapter
        // is assigned synchronously further down, so it exists by the time the runnable runs, and
        // no further retry is scheduled.
        if(GameConfigCache.getInstance().getEffectItems(mEffectTabs[0],0).isEmpty()) {
            //加入加载贴纸的壳
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEffectItems.addAll(GameConfigCache.getInstance().getEffectItems(mEffectTabs[0], 0));
                    // Index 1 is dropped only when it really is the download-all entry, every
                    // type-0 item is downloaded, and the list has more than two items. For
                    // example, four items with index 1 the download-all entry and the rest
                    // downloaded leave three.
                    if(isAllDownLoad() && mEffectItems.size()>2&&mEffectItems.get(1).isDownloadAll()){
                        mEffectItems.remove(1);
                    }
                    effectSelectAdapter.notifyDataSetChanged();
                }
            },200);//给一段时间等待加载
        }else {
            mEffectItems.addAll(GameConfigCache.getInstance().getEffectItems(mEffectTabs[0],0));
            if(isAllDownLoad() && mEffectItems.size()>2 && mEffectItems.get(1).isDownloadAll()){
                mEffectItems.remove(1);
            }
        }
        // The adapter receives mEffectItems itself, not a copy, so later in-place edits show up
        // after a notify call.
        effectSelectAdapter = new EffectAdapter(context, mEffectItems);
        effectSelectAdapter.setUsedSource(mEffectSelected.effectSource);
        effectSelectAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // A tap takes one of three paths: download-all, the close entry, or an ordinary
                // sticker.
                EffectItem item = mEffectItems.get(position);
                if(item.isDownloadAll()){
                    //全部下载
                    if (mDownloadHelper != null) {
                        ToastUtils.show("开始下载");
                        // Queues every item currently in the list, not only the missing ones; what
                        // the downloader skips is up to EffectDownloader.
                        mDownloadHelper.download(mEffectItems);
                    }
                }else if(item.isCloseEffectItem()){
                    //点击关闭特技效果
                    if(onEffectSelectedListener!=null){
                        onEffectSelectedListener.onEffectItemSelected("none");
                        mEffectSelected.effectSelectSource="none";
                        saveEffectSelect();
                    }
                }else {
                    // An undownloaded sticker starts a download instead of a preview. A downloaded
                    // one with a non-empty source shows its comment and becomes mSelectEffectItem,
                    // ready for doUserEffect.
                    if (mDownloadHelper != null && !item.dwned) {
                        ToastUtils.show("开始下载");
                        mDownloadHelper.download(item);
                    } else if (!TextUtils.isEmpty(item.source)) {
                        mEffectSelectTips.setText(TextUtils.isEmpty(item.comment)?"":item.comment);
                        if (onEffectSelectedListener != null) {
                            onEffectSelectedListener.onEffectItemSelected(item.source);
                            mSelectEffectItem = item;
                            mEffectSelected.effectSelectSource = item.source;
                            saveEffectSelect();
                        }
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        effectRecyclerView.setAdapter(effectSelectAdapter);

        //filter group
        mFilterRecyclerView = (RecyclerView) findViewById(R.id.filter_recycle_view);
        mFilterRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        mFilterItems = new ArrayList<>();
        // Filters are not fetched remotely; the list is the fixed six entries built by
        // getTestFilterItems.
        List<FilterItem> listItems = getTestFilterItems();
        mFilterItems.addAll(listItems);
        filterSelectAdapter = new FilterAdapter(context, mFilterItems);
        filterSelectAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // A filter takes effect on tap, with no separate confirm step, and its source is
                // saved at once.
                FilterItem mSelectedItem = mFilterItems.get(position);
                if (onEffectSelectedListener != null) {
                    onEffectSelectedListener.onFilterSelected(mSelectedItem.source);
                    mEffectSelected.filterSource = mSelectedItem.source;
                    saveEffectSelect();
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        mFilterRecyclerView.setAdapter(filterSelectAdapter);

        mContainerLayout = findViewById(R.id.container_layout);
        // Clicks on the panel root fall into the default branch of mListener and close the open
        // container.
        setOnClickListener(mListener);
        mEffectSelectTips = (TextView) findViewById(R.id.effect_special_tips);

        //tab effect group
        mTabEffectGroupView = findViewById(R.id.tab_effect_group);
        mChooseEffectBtn = (Button) findViewById(R.id.btn_choose_effect);
        mEffectPayedBtn = (Button) findViewById(R.id.btn_effect_payed);
        mEffectGoodBtn = (Button) findViewById(R.id.btn_effect_good);
        mEffectHeadBtn = (Button) findViewById(R.id.btn_effect_head);
        mEffectChrisBtn = (Button) findViewById(R.id.btn_effect_christmas);
        mEffectChildBtn = (Button) findViewById(R.id.btn_effect_child);
        mEffectSpecialBtn = (Button) findViewById(R.id.btn_effect_special);
        mEffectGroupBtns = new Button[]{mEffectPayedBtn, mEffectGoodBtn,mEffectHeadBtn,
        mEffectChrisBtn, mEffectChildBtn, mEffectSpecialBtn
        };
        mUseEffectBtn = (Button) findViewById(R.id.btn_use_effect);
        mChooseEffectBtn.setOnClickListener(mListener);
        mUseEffectBtn.setOnClickListener(mListener);
        for (Button btn : mEffectGroupBtns) {
            btn.setOnClickListener(mListener);
        }
        //tab filter group
        mTabFilterGroupView = findViewById(R.id.tab_filter_group);

        mChooseFilterGroupBtn = (Button) findViewById(R.id.btn_choose_filter_group);
        mChooseFilterBtn = (Button) findViewById(R.id.btn_choose_filter);
        mChooseBlurLevelBtn = (Button) findViewById(R.id.btn_choose_blur_level);
        mChooseColorLevelBtn = (Button) findViewById(R.id.btn_choose_color_level);
        mChooseFaceShapeBtn = (Button) findViewById(R.id.btn_choose_face_shape);
        mChooseRedLevelBtn = (Button) findViewById(R.id.btn_choose_red_level);
        mFilterGroupBtns = new Button[]{mChooseFilterBtn, mChooseBlurLevelBtn,mChooseColorLevelBtn,
                mChooseFaceShapeBtn, mChooseRedLevelBtn };
        mChooseFilterGroupBtn.setOnClickListener(mListener);
        for (Button btn : mFilterGroupBtns) {
            btn.setOnClickListener(mListener);
        }


        // Labels are bound in BLUR_LEVEL_TV_ID order, which is why onBlurLevelTextClick can use
        // the array index as the level.
        mBlurLevels = new TextView[BLUR_LEVEL_TV_ID.length];
        for (int i = 0; i < BLUR_LEVEL_TV_ID.length; i++) {
            mBlurLevels[i] = (TextView) findViewById(BLUR_LEVEL_TV_ID[i]);
            mBlurLevels[i].setOnClickListener(mListener);
            mBlurLevels[i].setTypeface(FontCache.getBloggerSanBoldFont());
        }
        mFaceShape0Nvshen = (TextView) findViewById(R.id.face_shape_0_nvshen);
        mFaceShape1Wanghong = (TextView) findViewById(R.id.face_shape_1_wanghong);
        mFaceShape2Ziran = (TextView) findViewById(R.id.face_shape_2_ziran);
        mFaceShape3Default = (TextView) findViewById(R.id.face_shape_3_default);
        // The default shape is highlighted at start. restoreEffectState may move the highlight
        // later.
        mFaceShape3Default.setSelected(true);
        // Array position is the shape type sent to the listener: nvshen 0, wanghong 1, ziran 2,
        // default 3.
        faceShapeTVs = new TextView[]{mFaceShape0Nvshen, mFaceShape1Wanghong, mFaceShape2Ziran, mFaceShape3Default};
        for (TextView tv : faceShapeTVs) {
            tv.setOnClickListener(mListener);
        }

        mBlurLevelSelect = (LinearLayout) findViewById(R.id.blur_level_select_block);
        mColorLevelSelect = (LinearLayout) findViewById(R.id.color_level_select_block);
        mFaceShapeSelect = (LinearLayout) findViewById(R.id.lin_face_shape);
        mRedLevelSelect = (LinearLayout) findViewById(R.id.red_level_select_block);

        int[] seekbarIDs = {R.id.color_level_seekbar, R.id.cheekthin_level_seekbar, R.id.enlarge_eye_level_seekbar,
                R.id.face_shape_seekbar,R.id.red_level_seekbar};

        // The loop variable is final so each anonymous listener captures its own bar id, which
        // lets one listener class serve all five bars.
        for (final int id : seekbarIDs) {

            DiscreteSeekBar seekBar = (DiscreteSeekBar) findViewById(id);
            seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int value, boolean fromUser) {
                    Log.e(TAG,"onProgressChanged "+fromUser);
                    switch (id) {
                        case R.id.color_level_seekbar://美白
                            if (onEffectSelectedListener != null) {
                                // Both value and the bar's max are passed so the listener can
                                // scale the level. restoreEffectState instead passes a fixed max
                                // of 100.
                                onEffectSelectedListener.onColorLevelSelected(value, discreteSeekBar.getMax());
                                mEffectSelected.colorLevel = value;
                            }
                            break;
                        case R.id.red_level_seekbar://红润
                            if (onEffectSelectedListener != null) {
                                onEffectSelectedListener.onRedLevelSelected(value, discreteSeekBar.getMax());
                                mEffectSelected.redLevel = value;
                            }
                            break;
                        case R.id.face_shape_seekbar: //脸型
                            if (onEffectSelectedListener != null) {
                                onEffectSelectedListener.onFaceShapeLevelSelected(value, discreteSeekBar.getMax());
                                mEffectSelected.faceShapeLevel = value;
                            }
                            break;
                        case R.id.enlarge_eye_level_seekbar://大眼
                            if (onEffectSelectedListener != null) {
                                onEffectSelectedListener.onEnlargeEyeSelected(value, discreteSeekBar.getMax());
                                mEffectSelected.eyeLevel = value;
                            }
                            break;
                        case R.id.cheekthin_level_seekbar://瘦脸
                            if (onEffectSelectedListener != null) {
                                onEffectSelectedListener.onCheekThinSelected(value, discreteSeekBar.getMax());
                                mEffectSelected.cheekThinLevel = value;
                            }
                            break;
                    }
                    // Runs after every progress event, even when no listener is set and the
                    // snapshot is unchanged.
                    saveEffectSelect();
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {
                    Log.e(TAG,"onStartTrackingTouch");
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {
                    Log.e(TAG,"onStartTrackingTouch");
                }
            });
        }

        // Empty click handlers make taps on these containers stop there instead of reaching the
        // root's listener, which would close the panel.
        int[] containerIds = {R.id.container_layout, R.id.color_level_select_block,
                R.id.red_level_select_block,
                R.id.lin_face_shape_level_block, R.id.enlarge_eye_level_select_block, R.id.cheekthin_level_select_block};
        for (int id : containerIds) {
            findViewById(id).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //贴纸布局容器点击
                }
            });
        }


        int[] boldFontIds = {R.id.bold_text_1, R.id.bold_text_2, R.id.bold_text_3, R.id.bold_text_4, R.id.bold_text_5, R.id.bold_text_6,
                R.id.bold_text_7, R.id.bold_text_8, R.id.bold_text_9, R.id.bold_text_10};
        for (int id : boldFontIds) {
            TextView tv = (TextView) findViewById(id);
            tv.setTypeface(FontCache.getBloggerSanBoldFont());
        }

        // Created last, once all views exist, because its callbacks update mEffectItems and
        // effectSelectAdapter.
        mDownloadHelper = new EffectDownloader();
        mDownloadHelper.setDownLoadListener(this);
        // Highlights the payed tab to match the list loaded above. selectTabEffectBtn also
        // disables it, so tapping it again does nothing.
        selectTabEffectBtn(mEffectPayedBtn);

    }



    @Override
    public void onDownloadProgress(String fileName, int progress) {
        Logger.e("EffectDownloadHeloer", fileName + " : " + progress);
    }

    @Override
    public void onDownLoadSuccess(String fileName, boolean showTip) {
        Logger.e("EffectDownloadHeloer", fileName + " : finish");
        int pos = -1;
        if(!TextUtils.isEmpty(fileName)){
            String[] name = fileName.split("\\$");
            if(name.length==3){
                int sid = Integer.valueOf(name[1].trim());
                for(int idx =0 ;idx<mEffectItems.size();idx++ ){
                    if(mEffectItems.get(idx).sid==sid){
                        mEffectItems.get(idx).dwned=true;
                        mEffectItems.get(idx).source=  GameConfigCache.getInstance().getEffectPath(sid);
                        pos = idx;
                        break;
                    }
                }
            }
            // Once everything is downloaded, the download-all entry at index 1 is removed and the
            // whole list is refreshed. Otherwise only the matched row is refreshed, and only when
            // its index is above 0.
            if(isAllDownLoad() && mEffectItems.size()>2&& mEffectItems.get(1).isDownloadAll()){
                mEffectItems.remove(1);
                effectSelectAdapter.notifyDataSetChanged();
            }else if(pos>0) {
                effectSelectAdapter.notifyItemChanged(pos);
            }

        }
        // Callers choose with showTip whether a success toast appears.
        if(showTip){
            ToastUtils.show("下载成功");
        }
    }


    /**
     * Builds the filter entries from three parallel arrays read by the same index, so they must
     * stay the same length as thums.
     */
    private List<FilterItem> getTestFilterItems() {
        List<FilterItem> list = new ArrayList<>();
        int[] thums = {R.mipmap.nature, R.mipmap.delta, R.mipmap.electric, R.mipmap.slowlived, R.mipmap.tokyo, R.mipmap.warm};
        String[] items = {"nature", "delta", "electric", "slowlived", "tokyo", "warm"};
        String[] names = {"自然", "复古", "冷色", "慢活", "日式", "暖色"};

        for (int i = 0; i < thums.length; i++) {
            FilterItem item = new FilterItem();
            item.image_url = ImageLoader.getResPath(thums[i]).toString();
            item.source = items[i];
            item.name = names[i];
            list.add(item);
        }

        return list;
    }

    /**
     * Only type-0 items count. Others are ignored whether downloaded or not, and an empty list
     * returns true.
     */
    public boolean isAllDownLoad(){
        boolean isAllDown =true;
        for(EffectItem itemInfo :mEffectItems){
            if(!itemInfo.dwned&&itemInfo.type==0){
                return false;
            }
        }
        return isAllDown;
    }

    /**
     * The clicked label is highlighted and its index sent as the blur level; every other label is
     * cleared.
     */
    private void onBlurLevelTextClick(View v) {
        int blurLevel = 0;
        for (int i = 0; i < BLUR_LEVEL_TV_ID.length; i++) {
            if (mBlurLevels[i] == v) {
                mBlurLevels[i].setTextColor(0xfff5a72b);
                mBlurLevels[i].setSelected(true);
                blurLevel = i;
            } else {
                mBlurLevels[i].setTextColor(AppHelper.getColor(R.color.white));
                mBlurLevels[i].setSelected(false);
            }
        }
        if (onEffectSelectedListener != null) {
            onEffectSelectedListener.onBlurLevelSelected(blurLevel);
            mEffectSelected.blurLevel = blurLevel;
            saveEffectSelect();

        }
    }

    /**
     * Highlights the tapped label and clears the rest. The shape index goes to the listener and is
     * saved only while a listener is set.
     */
    private void onFaceShapeBackClick(View v) {
        for (int i = 0; i < faceShapeTVs.length; i++) {
            if (faceShapeTVs[i] == v) {
                faceShapeTVs[i].setSelected(true);
                if (onEffectSelectedListener != null) {
                    onEffectSelectedListener.onFaceShapeSelected(i);
                    mEffectSelected.faceShapeType = i;
                    saveEffectSelect();
                }
            } else {
                faceShapeTVs[i].setSelected(false);
            }
        }
    }
    /**
     * Applies the previewed sticker. Priced, unpaid type-0 stickers go through purchase; anything
     * else is applied directly.
     */
    private void doUserEffect() {
        if (mSelectEffectItem != null) {
            // A purchase is needed only when all three hold: not paid, type 0 and a price above 0.
            if (!mSelectEffectItem.payed && mSelectEffectItem.type == 0 && mSelectEffectItem.pri > 0) {
                //提示购买
                //余额是否足够
                if (AccountManager.getInstance().getBalance() >= mSelectEffectItem.pri) {
                    new ConfirmDialog.Builder()
                            .setMessage("购买贴纸")
                            .setMessageTip(String.format("是否花费%s钻石购买该贴纸", mSelectEffectItem.pri))
                            .setConfirmListener("确定", new SoundClickListener() {
                                @Override
                                public void onClicked(View v) {

                                    ApiManager.getInstance().getPayLoader()
                                            .postPayEffect(mSelectEffectItem.sid)
                                            .subscribe(new ApiObserver() {
                                                @Override
                                                protected void onSuccess(JSONObject object) {
                                                    // The server's balance, or 0 if absent, replaces the
                                                    // local one, and the returned sticker id plus the
                                                    // item's label mark it as paid in the config cache.
                                                    AccountManager.getInstance().setBalance(object.optInt("balance", 0));
                                                    GameConfigCache.getInstance().setEffectPayed(object.optInt("stickerid", 0),mSelectEffectItem.label);
                                                    // After a purchase the adapter marks the item as
                                                    // both used and selected, and the listener receives
                                                    // its source.
                                                    if (mSelectEffectItem != null && effectSelectAdapter != null) {
                                                        mSelectEffectItem.setPayed();
                                                        effectSelectAdapter.setUsedSource(mSelectEffectItem.source);
                                                        effectSelectAdapter.setSelectEffectid(mSelectEffectItem.sid);
                                                        effectSelectAdapter.notifyDataSetChanged();
                                                        if (onEffectSelectedListener != null) {
                                                            onEffectSelectedListener.onEffectItemSelected(mSelectEffectItem.source);
                                                        }
                                                        ToastUtils.show("购买成功");
                                                    }
                                                }
                                            });

                                }
                            })
                            .setCancelListener("取消", null)
                            .build(getContext()).show();
                } else {
                    new ConfirmDialog.Builder()
                            .setMessage("购买贴纸")
                            .setMessageTip("钻石不足，是否充值")
                            .setConfirmListener("确定", new SoundClickListener() {
                                @Override
                                public void onClicked(View v) {
                                    // Leads to the pay screen; no sticker state changes on this
                                    // path.
                                    PayActivity.launch(getContext());
                                }
                            })
                            .setCancelListener("取消", null)
                            .build(getContext()).show();
                }


            } else {
                //可以直接使用
                if(!TextUtils.isEmpty(mSelectEffectItem.source)) {
                    // An item with an empty source is ignored. Otherwise it is saved as the used
                    // sticker and the adapter is redrawn to mark it.
                    mEffectSelected.effectSource = mSelectEffectItem.source;
                    saveEffectSelect();
                    effectSelectAdapter.setUsedSource(mSelectEffectItem.source);
                    effectSelectAdapter.notifyDataSetChanged();
                }
            }
        } else {
            ToastUtils.show("请先选择贴纸");
        }
    }

    /**
     * Hides all six blocks, children included, then shows only the given one, so at most one block
     * is visible afterwards.
     */
    private void setEffectFilterBeautyChooseBlock(ViewGroup view) {
        changeChildrenVisibility(effectRecyclerView, GONE);
        changeChildrenVisibility(mFilterRecyclerView, GONE);
        changeChildrenVisibility(mFaceShapeSelect, GONE);
        changeChildrenVisibility(mBlurLevelSelect, GONE);
        changeChildrenVisibility(mColorLevelSelect, GONE);
        changeChildrenVisibility(mRedLevelSelect, GONE);

        changeChildrenVisibility(view, VISIBLE);
    }

    /**
     * Sets each child's visibility as well as the group's, so children stay in step with their
     * parent even when shown again later.
     */
    private void changeChildrenVisibility(ViewGroup viewGroup, int visibility) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            viewGroup.getChildAt(i).setVisibility(visibility);
        }
        viewGroup.setVisibility(visibility);
    }

    /**
     * Only the selected effect tab is disabled, so tapping it does not reload the same list.
     */
    private void selectTabEffectBtn(View view){
        for(Button btn :mEffectGroupBtns){
            if(view==btn){
                btn.setTextColor(0xfff5a72b);
                btn.setSelected(true);
                btn.setEnabled(false);
            }else{
                btn.setTextColor(getResources().getColor(R.color.colorWhite));
                btn.setEnabled(true);
                btn.setSelected(false);
            }
        }
    }

    /**
     * Unlike the effect tabs, filter tabs stay enabled when selected.
     */
    private void selectTabFilterBtn(View view){
        for(Button btn :mFilterGroupBtns){
            if(view==btn){
                btn.setTextColor(0xfff5a72b);
                btn.setSelected(true);
            }else{
                btn.setTextColor(getResources().getColor(R.color.colorWhite));
                btn.setSelected(false);
            }
        }
    }

    /**
     * Uses the same "effect_selected" key that init reads, so the next construction restores this
     * snapshot.
     */
    private void saveEffectSelect(){
        if(mEffectSelected!=null){
            AppController.getInstance().getACache().put("effect_selected",JsonUtils.toJson(mEffectSelected));
        }
    }

    /**
     * Restores after a fixed 3000 ms delay, on this view's message queue.
     */
    public void restoreEffectStateDeley(final boolean clearState){
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                restoreEffectState(clearState);
            }
        },3000);
    }

    /**
     * Does nothing without both a snapshot and a listener. It replays every saved value to the
     * listener, with a fixed max of 100 for the levels, then syncs the labels and seek bars. The
     * sticker is replayed only when clearState is true.
     */
    private void restoreEffectState(boolean clearState) {
        if(mEffectSelected!=null&&onEffectSelectedListener!=null){

            if(clearState){
                onEffectSelectedListener.onEffectItemSelected(mEffectSelected.effectSelectSource);
            }
            onEffectSelectedListener.onFilterSelected(mEffectSelected.filterSource);
            onEffectSelectedListener.onBlurLevelSelected(mEffectSelected.blurLevel);
            onEffectSelectedListener.onColorLevelSelected(mEffectSelected.colorLevel, 100);
            onEffectSelectedListener.onRedLevelSelected(mEffectSelected.redLevel, 100);
            onEffectSelectedListener.onFaceShapeSelected(mEffectSelected.faceShapeType);
            onEffectSelectedListener.onFaceShapeLevelSelected(mEffectSelected.faceShapeLevel, 100);
            onEffectSelectedListener.onEnlargeEyeSelected(mEffectSelected.eyeLevel, 100);
            onEffectSelectedListener.onCheekThinSelected(mEffectSelected.cheekThinLevel, 100);

            filterSelectAdapter.setSelectSource(mEffectSelected.filterSource);

            // The upper-bound check keeps a saved blur level from indexing past the seven labels.
            // The label click path also re-sends and re-saves the level.
            if (mEffectSelected.blurLevel < mBlurLevels.length) {
                onBlurLevelTextClick(mBlurLevels[mEffectSelected.blurLevel]);
            }

            ((DiscreteSeekBar) findViewById(R.id.color_level_seekbar)).setProgress(mEffectSelected.colorLevel);
            ((DiscreteSeekBar) findViewById(R.id.red_level_seekbar)).setProgress(mEffectSelected.redLevel);
            // Same bound check for the shape type. onFaceShapeBackClick updates the highlight and
            // repeats the listener call.
            if (mEffectSelected.faceShapeType < faceShapeTVs.length) {
                onFaceShapeBackClick(faceShapeTVs[mEffectSelected.faceShapeType]);
            }
            ((DiscreteSeekBar) findViewById(R.id.cheekthin_level_seekbar)).setProgress(mEffectSelected.cheekThinLevel);
            ((DiscreteSeekBar) findViewById(R.id.enlarge_eye_level_seekbar)).setProgress(mEffectSelected.eyeLevel);
            ((DiscreteSeekBar) findViewById(R.id.face_shape_seekbar)).setProgress(mEffectSelected.faceShapeLevel);
        }
    }
    /**
     * Registering a listener schedules a restore with clearState false, so the saved filter and
     * beauty levels are replayed but the sticker is not.
     */
    public void setOnEffectSelectedListener(EffectSelectListener listener) {
        onEffectSelectedListener = listener;
        restoreEffectStateDeley(false);
    }

    /**
     * Resets the previewed sticker to "none" and saves it, but only when a previewed source is
     * present.
     */
    public void onClose(){
        if (mEffectSelected.effectSelectSource != null) {
            mEffectSelected.effectSelectSource = "none";
            saveEffectSelect();
        }
    }
}
