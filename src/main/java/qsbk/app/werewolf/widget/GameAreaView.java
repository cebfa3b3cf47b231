/*
 * Renders one home-screen game area tile from a bound HomeGameItem and reports taps on its
 * background image. bindHomeGameItem stores the item and calls refreshUI. refreshUI picks the
 * background, role picture, title size and description stroke color by the item's area code, and
 * sizes the role picture from the background's measured height. It also decides whether the lock
 * mask and its reason text cover the tile. For ranking and private areas it keeps a weak reference
 * to the running_free animation view, and startAnim and stopAnim act only through that reference,
 * so an item must be bound before startAnim can play anything.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import qsbk.app.core.widget.FrameAnimationView;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.HomeGameItem;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.GameRoleAreaUtils;
import qsbk.app.werewolf.utils.WerewolfMusicManager;

/**
 * Description: 游戏区控件
 */

public class GameAreaView extends AnimateFrameLayout {

    /**
     * Public fields. For standard 12 and standard group areas, refreshUI sets the mask's
     * visibility from the item's open state and levels; for every other code it hides the mask.
     */
    public View game_area_mask;
    public ImageView game_open_sign;

    private ImageView area_image;
    private ImageView role_image;
    private TextView game_area_title;
    private TextView game_area_desc;
    /**
     * Shown only for private areas; refreshUI resets its visibility on every refresh of a bound
     * item.
     */
    public FrameAnimationView running_free;
    private TextView game_open_tips;

    /**
     * Set in refreshUI only for ranking and private areas. A null reference, or one whose view has
     * been collected, makes startAnim and stopAnim do nothing.
     */
    private WeakReference<FrameAnimationView> mFreeViewRef;
    private HomeGameItem mHomeGameItem;
    private OnAreaClickListener mOnAreaClick;

    /**
     * Caches the role image params computed on the first refresh that has a laid-out background
     * and a role picture. Later refreshes reuse these params while the weak reference still
     * resolves, instead of recomputing them.
     */
    private WeakReference<FrameLayout.LayoutParams> mRoleImgLayoutParams;

    public GameAreaView(Context context) {
        this(context, null);
    }

    public GameAreaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameAreaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    private void initView(Context context) {
        // Clears existing children before inflating item_game_area into this view.
        removeAllViews();

        LayoutInflater.from(context).inflate(R.layout.item_game_area, this);

        area_image  = (ImageView)   findViewById(R.id.area_image);
        role_image  = (ImageView)   findViewById(R.id.role_image);
        game_area_title = (TextView)findViewById(R.id.game_area_title);
        game_area_title.setTypeface(FontCache.getMFTongXinFont());
        game_area_desc  = (TextView)findViewById(R.id.game_area_desc);
        game_area_mask  = findViewById(R.id.game_area_mask);
        game_open_sign  = (ImageView)   findViewById(R.id.game_open_sign);
        game_open_tips  = (TextView)findViewById(R.id.game_open_tips);
        running_free    = (FrameAnimationView)findViewById(R.id.running_free);

        // Taps are handled only on the background image, and only when a listener is set.
        // animator() runs first. On API 18 and below the listener is called before the press sound
        // plays; on newer levels the sound plays first.
        area_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnAreaClick != null) {
                    animator();
                    if (Build.VERSION.SDK_INT <= 18) {
                        mOnAreaClick.onAreaClick(mHomeGameItem);
                        WerewolfMusicManager.getInstance().playGameAreaPressMusic();
                    } else {
                        WerewolfMusicManager.getInstance().playGameAreaPressMusic();
                        mOnAreaClick.onAreaClick(mHomeGameItem);
                    }
                }
            }
        });
    }

    public void bindHomeGameItem(HomeGameItem item) {
        this.mHomeGameItem = item;

        refreshUI();
    }

    public void setOnAreaClickListener(OnAreaClickListener onAreaClick) {
        this.mOnAreaClick = onAreaClick;
    }

    /**
     * Uses the background image's on-screen visible rectangle, or the whole view's when that image
     * is absent.
     */
    public Rect getLoactionRect() {
        Rect rect = new Rect();
        if (area_image != null) {
            area_image.getGlobalVisibleRect(rect);
        } else {
            getGlobalVisibleRect(rect);
        }
        return rect;
    }

    /**
     * Does nothing until an item is bound. The description is shown only when it is non-empty and
     * the code is a standard 9, happy group, standard 12 or standard group area.
     */
    public void refreshUI() {
        if (mHomeGameItem != null) {
            game_area_title.setText(mHomeGameItem.name);
            if (!TextUtils.isEmpty(mHomeGameItem.desc) && (GameRoleAreaUtils.isStandard9Area(mHomeGameItem.code) ||
                    GameRoleAreaUtils.isHappyGroupArea(mHomeGameItem.code) ||
                    GameRoleAreaUtils.isStandard12Area(mHomeGameItem.code) ||
                    GameRoleAreaUtils.isStandardGroupArea(mHomeGameItem.code)))
            {
                game_area_desc.setText(mHomeGameItem.desc);
                game_area_desc.setVisibility(View.VISIBLE);
            } else {
                game_area_desc.setVisibility(View.GONE);
            }
            running_free.setVisibility(GameRoleAreaUtils.isPrivateArea(mHomeGameItem.code) ? VISIBLE : View.GONE);

            // Stays 0 for codes that match none of the four area branches. That skips both the
            // first-time role image sizing and setting its picture below.
            int roleImageRes = 0;
            if (GameRoleAreaUtils.isStandard9Area(mHomeGameItem.code) || GameRoleAreaUtils.isHappyGroupArea(mHomeGameItem.code)) {
                area_image.setImageResource(R.drawable.ic_home_happy_bg);
                roleImageRes = R.drawable.ic_wolf;
                ((StrokeTextView) game_area_desc).setStrokeColor(0xFF318450);
                game_area_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
            } else if (GameRoleAreaUtils.isStandard12Area(mHomeGameItem.code) || GameRoleAreaUtils.isStandardGroupArea(mHomeGameItem.code)) {
                area_image.setImageResource(R.drawable.ic_home_standard_bg);
                roleImageRes = R.drawable.ic_hunter;
                ((StrokeTextView) game_area_desc).setStrokeColor(0xFFCB6A0E);
                game_area_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);

            } else if (GameRoleAreaUtils.isRankingArea(mHomeGameItem.code)) {
                area_image.setImageResource(R.drawable.ic_home_ranking_bg);
                roleImageRes = R.drawable.ic_fat;
                game_area_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                mFreeViewRef = new WeakReference<>(running_free);

            } else if (GameRoleAreaUtils.isPrivateArea(mHomeGameItem.code)) {
                // Only private areas move the title by a 10dp left margin. Binding a different
                // item later does not reset that margin.
                LinearLayout.LayoutParams titleLp = (LinearLayout.LayoutParams)game_area_title.getLayoutParams();
                titleLp.leftMargin = AppHelper.dp2Int(10);
                game_area_title.setLayoutParams(titleLp);

                area_image.setImageResource(R.drawable.ic_home_private_bg);
                roleImageRes = R.drawable.ic_doctor;
                game_area_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                mFreeViewRef = new WeakReference<>(running_free);

            } else {
                area_image.setImageResource(R.drawable.ic_home_happy_bg);

                game_area_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
            }

            // Cached params are reapplied to the role image only when their right margin is
            // negative.
            if (mRoleImgLayoutParams != null && mRoleImgLayoutParams.get() != null) {
                if (mRoleImgLayoutParams != null && mRoleImgLayoutParams.get() != null) {
                    FrameLayout.LayoutParams lp = mRoleImgLayoutParams.get();
                    if (lp.rightMargin < 0) {
                        role_image.setLayoutParams(lp);
                    }
                }
            } else if (area_image.getHeight() > 0 && roleImageRes > 0) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)role_image.getLayoutParams();
                lp.height = area_image.getHeight() + AppHelper.dp2Int(3);
                lp.width = lp.height * 143 / 115;
                lp.rightMargin = lp.height > AppHelper.dp2Int(115) ? -AppHelper.dp2Int(2) : 0;
                if (lp.rightMargin < 0) {
                    role_image.setLayoutParams(lp);
                }
                mRoleImgLayoutParams = new WeakReference<>(lp);
            }

            // Before the first layout the background height is 0, so the role picture stays unset
            // until refreshUI runs again after layout.
            if (roleImageRes > 0 && area_image.getHeight() > 0) {
                role_image.setImageResource(roleImageRes);
            }

            // Take an open item with level 5. A logged-in user at level 3 sees the mask, plus the
            // reason text if there is one. A user at level 0 or at level 5 or above, a logged-out
            // user, or an item at level 0 leaves the mask hidden. A closed item is always masked.
            if (GameRoleAreaUtils.isStandard12Area(mHomeGameItem.code) || GameRoleAreaUtils.isStandardGroupArea(mHomeGameItem.code)) {
                if (mHomeGameItem.isOpen() &&
                        (mHomeGameItem.level == 0 || !AccountManager.getInstance().isLogin() ||
                                (AccountManager.getInstance().getUser().level == 0 ||
                                        AccountManager.getInstance().getUser().level >= mHomeGameItem.level))) {
                    game_area_mask.setVisibility(GONE);
                } else {
                    game_area_mask.setVisibility(VISIBLE);
                    if (!TextUtils.isEmpty(mHomeGameItem.reason)) {
                        game_open_tips.setVisibility(VISIBLE);
                        game_open_tips.setText(mHomeGameItem.reason);
                    } else {
                        game_open_tips.setVisibility(GONE);
                    }
                }
            } else {
                game_area_mask.setVisibility(GONE);
            }
        }
    }

    /**
     * Guards against restarting the frame animation; both methods are synchronized so the flag and
     * the play or stop call change together. startAnim sets the flag even when no free view is
     * referenced, so stopAnim must run before a later startAnim can play.
     */
    private boolean mAnimStarted;
    public synchronized void startAnim() {
        if (!mAnimStarted) {
            mAnimStarted = true;
            FrameAnimationView freeView = mFreeViewRef == null ? null : mFreeViewRef.get();
            if (freeView != null) {
                startFreeAnim(freeView);
            }
        }
    }

    /**
     * Loads frames from the "free_anim" asset entry, passes 6000 to loopDelay, and starts
     * playback.
     */
    private void startFreeAnim(FrameAnimationView freeView) {
        freeView.setFramesInAssets("free_anim");
        freeView.loopDelay(6000);
        freeView.play();
    }

    public synchronized void stopAnim() {
        mAnimStarted = false;
        FrameAnimationView freeView = mFreeViewRef == null ? null : mFreeViewRef.get();
        if (freeView != null) {
            freeView.stop();
        }
    }

    /**
     * Receives the bound item on a background tap; the item is null if none was bound.
     */
    public interface OnAreaClickListener {
        void onAreaClick(HomeGameItem item);
    }

}
