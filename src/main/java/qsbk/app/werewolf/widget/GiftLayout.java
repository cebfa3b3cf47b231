/*
 * Shows incoming gift messages as banner rows that slide in from the left, stay for a while and
 * slide out, with init creating two rows up front. addGift picks a row for each message: gifts
 * with the cb flag first try a row already showing the same sender, and other gifts take any free
 * row; when no row is free, the message waits in giftList. Each row runs a chain of three
 * animations in startGiftAnim and posts an EventBus map when its stay ends. When it leaves, the
 * row marks itself free and feeds the oldest waiting message back into addGift.
 */
package qsbk.app.werewolf.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.utils.ConfigManager;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.GiftMessage;
import qsbk.app.werewolf.utils.FontCache;
import qsbk.app.werewolf.utils.ImageLoader;

public class GiftLayout extends RelativeLayout {
    private String TAG = GiftLayout.class.getSimpleName();
    /**
     * Counter that feeds the row ids assigned in setGift.
     */
    private int count = 0;
    private int MAX_ROWS = 2;
    /**
     * Offsets for the special gift effect, measured once from the first row that reaches that code
     * and then kept.
     */
    private int mTopMargin;
    /**
     * Messages waiting for a free row, oldest first, merged by sender, number and gift id.
     */
    private ArrayList<GiftMessage> giftList;
    private int mLeftMargin;

    /**
     * Every constructor ends here. Bottom gravity keeps the rows against the bottom edge, and init
     * builds the hidden rows.
     */
    public GiftLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        giftList = new ArrayList<GiftMessage>();
        setGravity(Gravity.BOTTOM);
        init();
    }

    public GiftLayout(Context context) {
        this(context, null);
    }

    public GiftLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        for (int i = 0; i < MAX_ROWS; i++) {
            GiftInfo layout = setGift();
            layout.setVisibility(INVISIBLE);
        }
    }

    /**
     * 添加礼物
     */
    public void addGift(GiftMessage gift) {
        // cb tells startGiftAnim to skip the slide-in, so a combo that lands on a row already
        // showing this sender only replays the stay phase with the new count. Otherwise the
        // message gets a free row with the full animation, or is queued when none is free.
        GiftInfo giftInfo = null;
        boolean cb = false;
        //连送
        if (gift.gift != null && gift.gift.cb) {
            giftInfo = getShowingGiftInfo(gift.getUserId(), gift.number, gift.getGiftId());
            if (giftInfo != null) {
                cb = true;
            }
        }

        if (giftInfo == null) {
            giftInfo = getAvailableGiftInfo();
            cb = false;
        }
        if (giftInfo != null) {
            giftInfo.setContent(gift);
            startGiftAnim(giftInfo, cb);
        } else {
            updateGiftList(gift);
        }
    }

    /**
     * True when the running total crosses a configured threshold at exactly this count. With price
     * 10 and a threshold of 100, count 10 goes from 90 to 100 and crosses; count 11 starts at 100
     * and does not cross again. The products are long because price is long.
     */
    private boolean canBlossom(int count, long giftId) {
        boolean canBlossom = false;
        long price = ConfigManager.instance().getGiftPriceById(giftId);
        List<Integer> blossomHitValues = ConfigManager.instance().getGiftBlossomHitValues();
        for (int i = 0; i < blossomHitValues.size(); i++) {
            int hitValue = blossomHitValues.get(i);
            long pt = (count - 1) * price;
            long nowPt = count * price;
            if (pt < hitValue && nowPt >= hitValue) {
                canBlossom = true;
                break;
            }
        }
        return canBlossom;
    }

    /**
     * 特殊礼物在连送总价跨过花瓣阈值时播放额外动画
     */
    private void showSpecialGiftAnimIfNeed(GiftMessage gift, GiftInfo giftInfo) {
        if (hadSpecialAnimation(gift.getGiftId())
                && canBlossom(gift.getGiftCount(), gift.getGiftId())) {
            //礼物特效路径
            int[] location = new int[2];
            giftInfo.getLocationOnScreen(location);
            if (mTopMargin == 0 && mLeftMargin == 0) {
                mTopMargin = giftInfo.ivGift.getHeight() / 2;
                mLeftMargin = giftInfo.ivGift.getLeft() + mTopMargin;
            }

            int fromX = location[1] + mTopMargin;
            int fromY = mLeftMargin;
            showExtraAnimation(gift.getGiftId(), giftInfo.ivGift);
        }
    }

    /**
     * 播放一次缩放或摇晃的动画
     */
    private void showExtraAnimation(long giftId, View image) {
        // Ids 11 and 32 grow to 1.2 scale and back, 200ms per step. Id 26 swings right, left and
        // back to 0, 100ms per step, using 5dp converted to pixels as the angle in degrees. Any
        // other id plays nothing.
        if (giftId == 11 || giftId == 32) {
            ObjectAnimator animatorX1 = ObjectAnimator.ofFloat(image, View.SCALE_X, 1.0f, 1.2f);
            ObjectAnimator animatorY1 = ObjectAnimator.ofFloat(image, View.SCALE_Y, 1.0f, 1.2f);

            ObjectAnimator animatorX2 = ObjectAnimator.ofFloat(image, View.SCALE_X, 1.2f, 1.0f);
            ObjectAnimator animatorY2 = ObjectAnimator.ofFloat(image, View.SCALE_Y, 1.2f, 1.0f);

            AnimatorSet animatorSet1 = new AnimatorSet();
            animatorSet1.playTogether(animatorX1, animatorY1);

            AnimatorSet animatorSet2 = new AnimatorSet();
            animatorSet2.playTogether(animatorX2, animatorY2);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playSequentially(animatorSet1, animatorSet2);
            animatorSet.setDuration(200);
            animatorSet.start();

        } else if (giftId == 26) {
            float roate = ScreenUtils.dp2Px(5);

            ObjectAnimator anim1 = ObjectAnimator.ofFloat(image, View.ROTATION, 0, roate);
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(image, View.ROTATION, roate, -roate);
            ObjectAnimator anim3 = ObjectAnimator.ofFloat(image, View.ROTATION, -roate, 0);
            AnimatorSet set = new AnimatorSet();
            set.playSequentially(anim1, anim2, anim3);
            set.setDuration(100);
            set.start();
        }
    }

    /**
     * 是否有特殊礼物和特效
     */
    private boolean hadSpecialAnimation(long giftId) {
        return giftId == 9 || giftId == 11 || giftId == 26 || giftId == 32;

    }

    /**
     * 更新没有显示礼物的列表
     */
    private void updateGiftList(GiftMessage gift) {
        // A waiting message with the same sender, number and gift id absorbs the new one by
        // keeping the higher sequence value; only otherwise is the new one appended. For example,
        // queued seq 3 and incoming seq 5 leave one entry with seq 5.
        for (int i = 0; i < giftList.size(); i++) {
            if (giftList.get(i).getUserId() == gift.getUserId()
                    && giftList.get(i).number == gift.number
                    && giftList.get(i).getGiftId() == gift.getGiftId()) {
                if (giftList.get(i).getGiftSeq() < gift.getGiftSeq()) {
                    giftList.get(i).setGiftSeq(gift.getGiftSeq());
                }
                return;
            }
        }
        giftList.add(gift);
    }

    /**
     * 开始显示礼物动画
     */
    private void startGiftAnim(final GiftInfo gift, boolean isCb) {
        // Runs three phases: a slide in from one row width to the left over 280ms, a stay of
        // getDuration, then a slide out over 160ms. Each phase's end listener starts the next, so
        // the row stays busy until the last phase ends.
        AnimationSet anim = new AnimationSet(false);
        anim.setDuration(280);

        TranslateAnimation translateAnimation1 = new TranslateAnimation(
                -gift.getWidth(), 0, 0, 0);

        anim.addAnimation(translateAnimation1);

        // A zero-distance translate used only as a timer for the stay phase.
        final Animation stayAnimation = new TranslateAnimation(0, 0, 0, 0);
        stayAnimation.setDuration(gift.getDuration());

        final AnimationSet disapperSet = new AnimationSet(false);
        disapperSet.setDuration(160);
        TranslateAnimation translateAnimation3 = new TranslateAnimation(0, -gift.getWidth(), 0, 0);
        disapperSet.addAnimation(translateAnimation3);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                gift.startAnimation(stayAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        stayAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The count badge animation replays every time the stay phase starts, including
                // combo restarts, so each new count gets the effect.
                gift.tvGiftCountLayout.clearAnimation();
                gift.tvGiftCountLayout.startAnimation(AnimationUtils.loadAnimation(GiftLayout.this.getContext(), R.anim.gift_count_anim));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                gift.startAnimation(disapperSet);

                //通知动画完成，数据停靠map
                Rect frame = new Rect();
                // The message and the gift image's on-screen rect are posted under type 115 as the
                // slide-out begins.
                gift.ivGift.getGlobalVisibleRect(frame);

                Map map = new HashMap<>();
                map.put("type", 115);
                map.put("gift", gift.message);
                map.put("rect", frame);
                EventBus.getDefault().post(map);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        disapperSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The row becomes free only after the slide-out. The oldest waiting message is
                // then passed through addGift, so combo matching still applies to it.
                gift.setVisibility(View.INVISIBLE);
                gift.isAvailable = true;
                //显示等待中的礼物
                if (giftList != null && giftList.size() > 0) {
                    GiftMessage giftMessage = null;
                    synchronized (this) {
                        giftMessage = giftList.remove(0);
                    }
                    if (giftMessage != null) {
                        addGift(giftMessage);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        //如果是连送，则直接显示停留动画，否则执行正常动画
        if (isCb) {
            // A combo restart skips the slide-in because the row is already on screen.
            gift.startAnimation(stayAnimation);
        } else {
            gift.startAnimation(anim);
        }
    }

    /**
     * Returns a row whose message matches sender, number and gift id as soon as one is found.
     * Otherwise a row with the same sender is returned only when every row holds a message; if any
     * row has none, the result is null and addGift takes a free row instead.
     */
    private GiftInfo getShowingGiftInfo(long userId, long number, long giftId) {
        GiftInfo childSameUserId = null;
        int userCount = 0;
        for (int i = 0; i < getChildCount(); i++) {
            GiftInfo child = (GiftInfo) getChildAt(i);
            if (child != null && child.message != null) {
                if (child.message.getUserId() == userId && child.message.number == number
                        && child.message.getGiftId() == giftId) {
                    return child;
                } else if (child.message.getUserId() == userId && childSameUserId == null) {
                    childSameUserId = child;
                }
                userCount++;
            }
        }
        if (userCount == getChildCount()) {
            return childSameUserId;
        }
        return null;
    }

    /**
     * 可用的礼物显示组件
     */
    private GiftInfo getAvailableGiftInfo() {
        // Returns the first row in child order with isAvailable set, or null when every row is
        // busy.
        for (int i = 0; i < getChildCount(); i++) {
            GiftInfo child = (GiftInfo) getChildAt(i);
            if (child != null && child.isAvailable) {
                return child;
            }
        }
        return null;
    }

    /**
     * Rows are WRAP_CONTENT wide, 60dp tall and pinned left. Ids come from ++count % MAX_ROWS, so
     * the first row gets 1 and the second gets 0. The first row sits on the bottom edge; each
     * later row passes the previous child's id as its ALIGN_PARENT_TOP value and gets an 8px
     * bottom margin.
     */
    public GiftInfo setGift() {
        GiftInfo childView = new GiftInfo(getContext());

        LayoutParams params = new LayoutParams(-2, ScreenUtils.dp2Px(60));
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        childView.setId(++count % MAX_ROWS);
        if (getChildCount() != 0) {
            int viewTag = getChildAt(getChildCount() - 1).getId();
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, viewTag);
            childView.requestLayout();
            params.setMargins(0, 0, 0, 8);
            Logger.d(TAG, "view的个数" + getChildCount());
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        }
        addView(childView, params);

        return childView;
    }

    /**
     * Drops waiting messages and all rows. Afterwards addGift finds no row and only queues
     * messages unless setGift is called again.
     */
    public void releaseResource() {
        giftList.clear();
        removeAllViews();
    }

    /**
     * One banner row, showing the sender's avatar, number and name with the gift name, image and
     * count. message holds the last gift shown and is read by the matching logic and by
     * getDuration.
     */
    public class GiftInfo extends RelativeLayout {


        private ImageView ivAvatar;
        private TextView tvNumber;
        public ImageView ivGift;
        private TextView tvName;
        private TextView tvGiftName;
        private TextView tvGiftX;
        private TextView tvGiftCount;
        private View tvGiftCountLayout;
        private GiftMessage message;
        /**
         * Starts true; setContent clears it, and only the end of the slide-out sets it again.
         */
        public boolean isAvailable = true;

        public GiftInfo(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initWidget(context);
        }

        public GiftInfo(Context context) {
            this(context, null);
        }

        public GiftInfo(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        private void initWidget(Context context) {
            View view = View.inflate(context, R.layout.item_gift_layout, this);
            ivAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
            tvNumber = (TextView) view.findViewById(R.id.tv_number);
            ivGift = (ImageView) view.findViewById(R.id.iv_gift_image);
            tvName = (TextView) view.findViewById(R.id.tv_name);
            tvGiftName = (TextView) view.findViewById(R.id.tv_gift_name);
            tvGiftX = (TextView) view.findViewById(R.id.tv_gift_x);
            tvGiftCount = (TextView) view.findViewById(R.id.tv_gift_count);
            tvGiftCountLayout = view.findViewById(R.id.tv_gift_count_layout);
            tvGiftX.setTypeface(FontCache.getBloggerSanBoldFont());
            tvGiftCount.setTypeface(FontCache.getBloggerSanBoldItalicFont());
        }

        /**
         * Marks the row busy before filling it. A positive user number is shown with one
         * background; zero or less shows a fixed label with the watcher background.
         */
        public void setContent(GiftMessage gift) {
            isAvailable = false;
            this.message = gift;
            tvGiftName.setText(gift.getGiftContent());
            tvGiftCount.setText(gift.seq + "");
            //显示礼物图片
            ImageLoader.getInstance().loadImage((SimpleDraweeView) ivGift, gift.getGiftUrl(), ImageLoader.getInstance().getTransparentOverlayDrawable());
            ImageLoader.getInstance().loadAvatar((SimpleDraweeView) ivAvatar, gift.getUserAvatar(), ImageLoader.getInstance().getTransparentOverlayDrawable());

            tvName.setText(gift.getUserName());

            int userNumber = gift.getUserNumber();
            if (userNumber > 0) {
                tvNumber.setText(String.valueOf(userNumber));
                tvNumber.setBackgroundResource(R.drawable.room_number_pressed);
            } else {
                tvNumber.setText("观");
                tvNumber.setBackgroundResource(R.drawable.room_number_watch);
            }

            setVisibility(VISIBLE);
        }

        /**
         * Stay time in ms: 4720 for a large gift, and 2720 otherwise or when no message is set.
         */
        public long getDuration() {
            return message != null && message.isLargeGift() ? 4720 : 2720;
        }
    }
}
