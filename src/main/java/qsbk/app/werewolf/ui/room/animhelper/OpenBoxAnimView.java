/*
 * Plays a treasure-box opening sequence inside a FrameLayout inflated from a layout resource. It
 * starts with a frame-by-frame animation whose frames come from a path supplied by
 * GameConfigCache, followed by a card that rises and grows, flips to show the reward count, and a
 * side card that slides in and counts the total up. playOpenBox runs the time-card variant and
 * playOpenBoxSecond the diamond variant, and both chain through doCardUpAnim and then
 * doAddBonusAnim using posted delays and animator listeners. Two public flags record progress,
 * isFirstAnimFinish after the first slide-in and isAllBonusReceived after a later count-up, and
 * the listener is called when the frame animation ends.
 */
package qsbk.app.werewolf.ui.room.animhelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.core.widget.FrameAnimationView;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.AnimationResource;
import qsbk.app.werewolf.utils.CardFlipAnimator;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.GameConfigCache;
import qsbk.app.werewolf.widget.NumberAnimTextView;

/**
 *
 * 开宝箱各种动画
 *
 */
public class OpenBoxAnimView extends FrameLayout {
    protected static final String TAG = "OpenBoxAnimView";
    /**
     * Set true only when the side card finishes sliding in, in doAddBonusAnim; nothing in this
     * class resets it.
     */
    public boolean isFirstAnimFinish;  // 第一次推开宝箱结束动画
    /**
     * Set 600 ms after a count-up that runs while the side card is already visible; nothing in
     * this class resets it.
     */
    public boolean isAllBonusReceived; // 全部礼品是否领取

    /**
     * Positions and distances are fractions of the screen size read once, when the view is
     * constructed; on a 1920 px tall screen the card top margin is (int)1468.8 = 1468 px and the
     * card travels 960 px up.
     */
    private final double CARD_MARGIN_TOP = ScreenUtils.getScreenHeight() * 0.765;
    private final double CLICK_MARGIN_TOP = ScreenUtils.getScreenHeight() * 0.64;
    private final double CLICK_MARGIN_LEFT = ScreenUtils.getScreenWidth() * 0.64;
    private final double CARD_MOVE_DISTANCE = ScreenUtils.getScreenHeight() * 0.5;
    private final double LAYOUT_MARGIN_TOP = ScreenUtils.getScreenHeight() * 0.195;
    private FrameAnimationView mAnimView;  // 帧动画
    private ImageView mIvCard;             // 宝箱牌子

    private View mBonusLayout;             // 弹出牌子内容布局
    private ImageView mIvBonusType;        // 奖励牌图标
    private TextView mTvBonusCount;        // 奖励牌数字

    private View mAddBonusLayout;          // 卡片弹出
    private ImageView mIvAddBonusType;     // 卡片图标
    private NumberAnimTextView mTvAddBonusNumber;  // 文字动画
    private NumberAnimTextView mTvOpenBoxClick;  // 点击数字背景
    /**
     * Type codes passed to doCardUpAnim; clickLayoutAnim compares against the literal 0 instead of
     * these constants, so TYPE_TIME_CARD has to stay 0 for the press animation to match.
     */
    private static final int TYPE_TIME_CARD = 0;
    private static final int TYPE_DIAMOND = 1;
    private OpenBoxFinishListener listener;

    /**
     * 动画结束监听
     */
    public interface OpenBoxFinishListener {
        /**
         * 推开宝箱动画结束
         */
        void openBoxEnd();
    }

    /**
     * Only one listener is kept; a new call replaces the previous one, and null turns the callback
     * off.
     */
    public void setOpenBoxFinishListener(OpenBoxFinishListener listener) {
        this.listener = listener;
    }

    public OpenBoxAnimView(@NonNull Context context) {
        this(context, null);
    }

    public OpenBoxAnimView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout into this view, then overrides the top margins of the card, the reward
     * layout and the press counter from the screen-based constants; the casts require those
     * children to carry FrameLayout.LayoutParams.
     */
    public OpenBoxAnimView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_open_box, this);

        mAnimView = (FrameAnimationView) findViewById(R.id.anim_view);
        mIvCard = (ImageView) findViewById(R.id.iv_open_box_card);

        mBonusLayout = findViewById(R.id.fl_bonus_layout);
        mIvBonusType = (ImageView) findViewById(R.id.iv_bonus_type);
        mTvBonusCount = (TextView) findViewById(R.id.tv_bonus_count);

        mAddBonusLayout = findViewById(R.id.add_bonus_layout);
        mIvAddBonusType = (ImageView) findViewById(R.id.iv_add_bonus_type);
        mTvAddBonusNumber = (NumberAnimTextView) findViewById(R.id.tv_add_bonus_number);
        mTvOpenBoxClick = (NumberAnimTextView) findViewById(R.id.tv_open_box_click);

        mTvAddBonusNumber.setTypeface(FontCache.getBloggerSanBoldFont());
        mTvOpenBoxClick.setTypeface(FontCache.getBloggerSanBoldFont());

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mIvCard.getLayoutParams();
        lp.topMargin = (int)CARD_MARGIN_TOP;
        mIvCard.setLayoutParams(lp);

        lp = (FrameLayout.LayoutParams) mBonusLayout.getLayoutParams();
        lp.topMargin = (int)LAYOUT_MARGIN_TOP;
        mBonusLayout.setLayoutParams(lp);

        lp = (FrameLayout.LayoutParams) mTvOpenBoxClick.getLayoutParams();
        lp.topMargin = (int)CLICK_MARGIN_TOP;
        lp.leftMargin = (int)CLICK_MARGIN_LEFT;
        mTvOpenBoxClick.setLayoutParams(lp);
    }

    /**
     * 开盒子动画（时长卡）
     *
     * @param old_card 原时长卡
     * @param card 增加的时长卡数量
     */
    public void playOpenBox(final int old_card, final int card) {
        // A call made while frames are playing is ignored, not queued; a missing resource or
        // frames file also makes the call do nothing, so neither the card animation nor the
        // listener runs.
        if (!mAnimView.isPlaying()) {
            AnimationResource anim = GameConfigCache.getInstance().getGameAnim("open_box");
            if (anim != null && FileUtils.isFileExist(anim.getPath())) {
                mAnimView.setFramesInSdCard(anim.getPath());
                mAnimView.setFillAfter(true);

                mAnimView.setAnimationListener(new FrameAnimationView.AnimationListener() {
                    @Override
                    public void onStart() {
                        // The press counter is made visible only on this time-card path; the
                        // diamond path never shows it, so the fade in clickLayoutAnim acts on
                        // whatever state this path left.
                        mTvOpenBoxClick.setVisibility(VISIBLE);
                        // 延后执行牌子动画
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs 1640 ms after the frames start and is not tied to onEnd, so
                                // whether the listener fires before or after the card animations
                                // depends on how long the frame animation is.
                                doCardUpAnim(TYPE_TIME_CARD, old_card, card);
                            }
                        }, 1640);
                    }

                    @Override
                    public void onEnd() {
                        // The listener is read at call time, so one set after play still receives
                        // the end callback.
                        if (listener != null) {
                            listener.openBoxEnd();
                        }
                    }
                });
                mAnimView.play();
            }
        }
    }

    /**
     * 牌子出现动画
     * @param type 1 钻石 0时长卡
     * @param old_number 原数量
     * @param add_number 增加的数量
     */
    private void doCardUpAnim(final int type, final int old_number, final int add_number) {
        // 还原状态
        mIvCard.setTranslationY(0);
        // Scale starts at 0 so the card grows from nothing; resetting translation, alpha and Y
        // rotation undoes the previous run's flip, which lets the sequence replay for the diamond
        // card.
        mIvCard.setScaleX(0);
        mIvCard.setScaleY(0);
        mIvCard.setAlpha(1);
        mIvCard.setRotationY(0);
        // The reward layout stays hidden until the rise ends, when it is shown and flipped in.
        mBonusLayout.setVisibility(View.GONE);

        // 卡片上的数字和牌子样式
        mTvBonusCount.setText(String.valueOf(add_number));
        // Any type other than TYPE_DIAMOND gets the time-card images.
        if (type == TYPE_DIAMOND) {
            mIvBonusType.setImageResource(R.drawable.ic_open_box_diamond); // 牌子背景
            mIvAddBonusType.setImageResource(R.drawable.ic_diamond); // 飞行卡
        } else {
            mIvBonusType.setImageResource(R.drawable.ic_more_time_level_3); // 牌子背景
            mIvAddBonusType.setImageResource(R.drawable.ic_more_time_level_1); // 飞行卡
        }

        final float distance = (float) CARD_MOVE_DISTANCE;
        //卡片动画1
        AnimatorSet set = new AnimatorSet();
        // Keyframes are evenly spaced and each step covers half the remaining distance, giving an
        // ease-out rise; with distance 960 the card passes 0, -480, -720, -840, -900 and -960 px
        // over 440 ms, while the scale goes from 0 to 5, holding at 4 for one step.
        ObjectAnimator transAnim = ObjectAnimator.ofFloat(mIvCard, "translationY", 0, -distance / 2, -distance * 3 / 4, -distance * 7 / 8, -distance * 15 / 16, -distance);
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(mIvCard, "scaleX", 0, 2, 3, 4, 4, 5);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(mIvCard, "scaleY", 0, 2, 3, 4, 4, 5);
        set.playTogether(transAnim, scaleXAnim, scaleYAnim);
        set.setDuration(440);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mIvCard.setVisibility(VISIBLE);
                // The press animation starts together with the rise, so both run during its first
                // 200 ms.
                clickLayoutAnim(type); // 点击背景动画
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mBonusLayout.setVisibility(VISIBLE);
                // 弹卡
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The side card starts 320 ms after the rise ends, the same 320 ms passed
                        // to CardFlipAnimator.rotate below, so it begins once that flip duration
                        // has passed.
                        doAddBonusAnim(old_number, add_number);
                    }
                }, 320);
                // 翻牌
                CardFlipAnimator.rotate(mBonusLayout, mIvCard,320);
            }
        });
        set.start();

    }

    /**
     * 牌子出现后弹出奖励卡片并递增数字
     */
    private void doAddBonusAnim(final int old_number, final int add_number) {
        // Within this class the side card is set visible only in the else branch, so the first
        // pass slides it in and every later pass only counts up.
        if (mAddBonusLayout.getVisibility() == View.VISIBLE) {
            //第二卡片正面 （卡片已出现，递增动画）
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    isAllBonusReceived = true; // 领取响应结束
                }
            }, 600);
            mTvAddBonusNumber.setDuration(520);
            // Counts from the old total to old plus added; old 3 and added 2 animate 3 to 5 over
            // 520 ms.
            mTvAddBonusNumber.setNumberString(String.valueOf(old_number),String.valueOf(add_number+old_number));
        } else {
            //第二卡片背面（卡片由右至左进入）
            ObjectAnimator openBoxAnim = ObjectAnimator.ofFloat(mAddBonusLayout, "translationX",
                    ScreenUtils.dp2Px(130), 0);
            openBoxAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The card becomes visible 200 ms into the 440 ms slide, which starts
                            // 130 dp to the right of its place, so it appears partway in; the 520
                            // ms count-up starts at the same moment.
                            mAddBonusLayout.setVisibility(View.VISIBLE);
                            mTvAddBonusNumber.setDuration(520);
                            mTvAddBonusNumber.setNumberString(String.valueOf(old_number), String.valueOf(add_number + old_number));
                        }
                    }, 200);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Set when the slide ends at 440 ms, while the count-up that began at 200 ms
                    // keeps running until 720 ms.
                    isFirstAnimFinish = true; // 第一次领取结束（能重新确定）
                }
            });
            openBoxAnim.setDuration(440);
            openBoxAnim.start();
        }
    }

    /**
     * 开盒子动画（钻石）
     *
     * @param old_coin 原钻石数
     * @param coin 增加的钻石数
     */
    public void playOpenBoxSecond(final int old_coin, final int coin) {
        // Same guard and listener wiring as playOpenBox, but it uses the repeat resource, does not
        // show the press counter, and waits only 80 ms before the diamond card rises.
        if (!mAnimView.isPlaying()) {
            AnimationResource anim = GameConfigCache.getInstance().getGameAnim("open_box_again");
            if (anim != null && FileUtils.isFileExist(anim.getPath())) {
                mAnimView.setFramesInSdCard(anim.getPath());
                mAnimView.setFillAfter(true);

                mAnimView.setAnimationListener(new FrameAnimationView.AnimationListener() {
                    @Override
                    public void onStart() {
                        // 延后执行牌子动画
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doCardUpAnim(TYPE_DIAMOND, old_coin, coin);
                            }
                        }, 80);
                    }

                    @Override
                    public void onEnd() {
                        if (listener != null) {
                            listener.openBoxEnd();
                        }
                    }
                });
                mAnimView.play();
            }
        }
    }

    /**
     * 点击背景动画
     * @param type 1 钻石 0时长卡
     */
    private void clickLayoutAnim(int type) {
        // Compares with the literal 0, so only the time-card type takes the press-and-count
        // branch; any other value fades the counter out.
        if (type == 0) {
            ObjectAnimator scalex = ObjectAnimator.ofFloat(mTvOpenBoxClick, "scaleX", 1, 0.85f, 1);
            ObjectAnimator scaley = ObjectAnimator.ofFloat(mTvOpenBoxClick, "scaleY", 1, 0.85f, 1);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(scalex, scaley);
            set.setDuration(200);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    mTvOpenBoxClick.setDuration(200);
                    // Changes the counter's digits from 2 to 1 while the view shrinks to 85% and
                    // returns to full size within 200 ms.
                    mTvOpenBoxClick.setNumberString("2", "1");
                }
            });
            set.start();
        } else {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(mTvOpenBoxClick, "alpha", 1, 0);
            ObjectAnimator scalex = ObjectAnimator.ofFloat(mTvOpenBoxClick, "scaleX", 1, 0);
            ObjectAnimator scaley = ObjectAnimator.ofFloat(mTvOpenBoxClick, "scaleY", 1, 0);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(alpha, scalex, scaley);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Hidden after the 200 ms shrink and fade; within this class only
                    // playOpenBox's onStart makes it visible again.
                    mTvOpenBoxClick.setVisibility(GONE);
                }
            });
            set.setDuration(200);
            set.start();
        }
    }
}
