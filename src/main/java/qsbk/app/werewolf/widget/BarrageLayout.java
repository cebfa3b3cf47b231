/*
 * Scrolls comment messages from right to left across a vertical stack of MAX_ROWS rows. addBarrage
 * appends a message to a first-in, first-out queue and posts mShowBarrageRunnable after mDelay.
 * Each run asks getAvailableAnimLine for a row and checks that the row's newest item has moved far
 * enough to leave mItemSpace behind it. If so, it takes the head of the queue and adds a
 * BarrageItem that slides from the row's right edge to past its left edge at mSpeed pixels per
 * second, then removes itself. The runnable re-posts itself while messages wait, and
 * releaseResource clears the queue, the pending run and every row.
 */
package qsbk.app.werewolf.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import qsbk.app.core.utils.AppVersion;
import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.CommentMessage;

public class BarrageLayout extends LinearLayout {
    private String TAG = BarrageLayout.class.getSimpleName();
    private int textNameMaxWidth;
    private int textWidthMargin;
    /**
     * Rows are built once in init, so this count fixes how many rows exist unless addBarrageLine
     * or removeBarrageLine is called later.
     */
    private int MAX_ROWS = 4;//最大行数
    private int mItemSpace;//每行item间的间隙
    /**
     * Used as pixels per second in both the gap check and the animation duration.
     */
    private int mSpeed;//移动的速度(s)
    private long mDelay;//延迟执行的时间
    /**
     * Messages are appended at the end and taken from index 0, so they are shown in arrival order.
     */
    private ArrayList<CommentMessage> mWaitingItems = new ArrayList<>();

    public BarrageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BarrageLayout(Context context) {
        this(context, null);
    }

    public BarrageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM);
        textNameMaxWidth = ScreenUtils.dp2Px(85);
        textWidthMargin = ScreenUtils.dp2Px(72);
        // Rows are added before speed and delay are computed; each row gets weight 1, so the
        // layout height is split evenly among them.
        for (int i = 0; i < MAX_ROWS; i++) {
            addBarrageLine(i);
        }
        int width = ScreenUtils.getScreenWidth();
        mItemSpace = ScreenUtils.dp2Px(20);
        mSpeed = width / 4;
        // The delay is the time an item needs to cover one gap. For example, a 1080 px screen
        // gives mSpeed 270, and a 60 px gap gives 60 * 1000 / 270 = 222 ms in integer math.
        mDelay = mItemSpace * 1000 / mSpeed;
        //检查数值合理性，防止过小
        mDelay = constrainDelay(mDelay);
    }

    /**
     * Sets a floor of 100 ms: 222 stays 222, while 40 becomes 100, so the runnable never polls
     * faster than ten times a second.
     */
    private long constrainDelay(long mDelay) {
        return mDelay < 100 ? 100 : mDelay;
    }

    /**
     * 添加弹幕
     *
     * @param msg
     */
    public void addBarrage(CommentMessage msg) {
        // A null message is dropped, but a run is still scheduled if older messages are waiting.
        addToWaitingQueue(msg);
        takeToStartBarrage();
    }

    private void addToWaitingQueue(CommentMessage msg) {
        if (msg != null) {
            mWaitingItems.add(msg);
        }
    }

    private void takeToStartBarrage() {
        if (mWaitingItems.size() > 0) {
            // Every call posts another run, but each run removes this runnable's other pending
            // posts as soon as it starts, so a burst of adds collapses into one polling chain.
            postDelayed(mShowBarrageRunnable, mDelay);
        }
    }

    private Runnable mShowBarrageRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing this runnable's pending posts keeps only one polling chain alive while run
            // is executing.
            removeCallbacks(this);
            if (mWaitingItems.size() > 0) {
                //获取可用来添加的弹幕flipper
                BarrageLine line = getAvailableAnimLine();
                // If no row qualifies, nothing is shown this time and the message stays queued for
                // the retry below.
                if (line != null) {
                    boolean isAdded = false;//是否在该弹幕行下添加弹幕成功
                    int childCount = line.getChildCount();
                    //弹幕行无弹幕，添加弹幕成功
                    if (childCount == 0) isAdded = true;
                    //判断当前行弹幕间隔，如果已经大于或等于item间隙，即可插入新的弹幕
                    if (!isAdded) {
                        BarrageItem view = (BarrageItem) line.getChildAt(childCount - 1);
                        // startTime stays 0 until the item's animation actually starts, so an item
                        // still waiting for its posted start keeps the row blocked.
                        if (view.startTime > 0) {
                            int lastViewRunLength = (int) (System.currentTimeMillis() - view.startTime);
                            if (lastViewRunLength > 0) {
                                // Distance travelled minus the item's width plus one gap must be
                                // at least zero. For example, at 270 px/s, 500 ms gives 135 px; an
                                // item 70 px wide plus a 60 px gap needs 130, so 5 >= 0 and the
                                // new item is added.
                                isAdded = ((lastViewRunLength * mSpeed / 1000 - (view.getWidth() + mItemSpace)) >= 0);
                            }
                        }
                    }

                    if (isAdded) {
                        CommentMessage msg = mWaitingItems.remove(0);
                        // The item is attached invisible first; startMarquee then sizes it and
                        // starts its slide.
                        BarrageItem item = addBarrageItem(line);
                        item.startMarquee(msg);
                    }
                }
            }

            // Polling continues every mDelay while the queue is non-empty, whether or not this run
            // showed anything.
            if (mWaitingItems.size() > 0) {
                removeCallbacks(this);
                postDelayed(this, mDelay);
            }
        }
    };

    /**
     * 获取可用的弹幕行
     */
    private BarrageLine getAvailableAnimLine() {
        //获取最空闲且弹幕数最少的BarrageLine
        int childCount = getChildCount();
        // Rows are scanned top to bottom, and the first empty row wins. A row with 1 to 3 items
        // hands over to the next row if that row is empty or holds fewer items. A row with more
        // than 3 items is passed over. After the loop, chooseLine is the last row examined and
        // secondLine the last neighbour read.
        BarrageLine chooseLine = null;//当前检查的弹幕行
        BarrageLine secondLine = null;//下一弹幕行
        BarrageLine resultLine = null;//选中的弹幕行
        for (int i = 0; i < childCount; i++) {
            BarrageLine line = (BarrageLine) getChildAt(i);
            chooseLine = line;
            int size = line.getChildCount();
            if (size == 0) {
                //找到空闲的就直接退出
                resultLine = line;
                break;
            }
            // For example, counts [2,1,...] pick row 1 at i = 0, because 2 > 1.
            if (size <= 3) {
                //如果只有一行，则直接返回此行
                if (childCount == 1) {
                    resultLine = line;
                    break;
                }
                if (i + 1 < childCount) {
                    secondLine = (BarrageLine) getChildAt(i + 1);
                    //下一行为空或弹幕更少时，选下一行
                    if (secondLine.getChildCount() == 0 || size > secondLine.getChildCount()) {
                        resultLine = secondLine;
                        break;
                    }
                }
            }
        }
        //若两行弹幕数相同且都少于3，选择第一行
        if (chooseLine != null && chooseLine.getChildCount() < 3 && secondLine != null && secondLine.getChildCount() < 3
                && chooseLine.getChildCount() == secondLine.getChildCount()) {
            // For example, four rows holding 2 items each leave both the last examined row and its
            // neighbour at 2, which is below 3, so the top row is returned.
            return (BarrageLine) getChildAt(0);
        }

        // Null when nothing matched. For example, four rows holding 3 items each give no result,
        // and the final check fails because 3 is not below 3.
        return resultLine;
    }

    /**
     * 添加弹幕行
     */
    public BarrageLine addBarrageLine(int ind) {
        BarrageLine line = new BarrageLine(getContext());
        line.setId(ind);
        // A height of 0 with weight 1 gives each row an equal share of the layout's height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        params.weight = 1;
        addView(line, params);
        return line;
    }

    /**
     * 移除一行弹幕
     *
     * @param ind
     */
    public void removeBarrageLine(int ind) {
        int childCount = getChildCount();
        if (ind < 0 || childCount <= 0 || ind >= childCount) return;
        removeViewAt(ind);
        // Shrinks this layout's own height by one row's share of the old count. For example, a
        // height of 400 with 4 rows becomes 400 - 100 = 300. This needs layout params to be set.
        getLayoutParams().height = getLayoutParams().height - (getLayoutParams().height / childCount);
    }

    /**
     * 添加一条弹幕
     */
    public BarrageItem addBarrageItem(ViewGroup line) {
        BarrageItem view = new BarrageItem(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        line.addView(view, params);
        // The item stays hidden until its animation starts, so it never appears at its resting
        // position on the left.
        view.setVisibility(INVISIBLE);
        return view;
    }

    public void releaseResource() {
        mWaitingItems.clear();
        // Clearing the queue before removing the callback means a run that is already queued finds
        // nothing to show.
        removeCallbacks(mShowBarrageRunnable);
        removeAllViews();
    }

    /**
     * One row. It is a FrameLayout, so its items overlap at the same origin, and each item's
     * horizontal position comes only from its translation animation.
     */
    public class BarrageLine extends FrameLayout {

        public BarrageLine(Context context) {
            this(context, null);
        }

        public BarrageLine(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public BarrageLine(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private void init() {
            // These calls change the enclosing layout's gravity, not the row's. The second call
            // replaces the first, so every new row leaves the stack centered vertically.
            BarrageLayout.this.setGravity(Gravity.BOTTOM);
            BarrageLayout.this.setGravity(Gravity.CENTER_VERTICAL);
        }

    }

    public class BarrageItem extends FrameLayout {
        private TextView tvContent;
        private TextPaint tvContentPaint;
        private CommentMessage message;
        /**
         * Wall-clock time in ms when the slide began, and 0 before that; the gap check in
         * mShowBarrageRunnable reads it.
         */
        public long startTime;

        public BarrageItem(Context context) {
            this(context, null);
        }

        public BarrageItem(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public BarrageItem(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initWidget(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        private void initWidget(Context context) {
            BarrageLayout.this.setGravity(Gravity.BOTTOM);
            View view = View.inflate(context, R.layout.view_barrage_item, this);
            tvContent = (TextView) view.findViewById(R.id.tv_content);
            tvContentPaint = tvContent.getPaint();
        }

        public void startMarquee(CommentMessage msg) {
            message = msg;
            tvContent.setText(msg.getContent());
            // The width is the text's measured pixel width only, and it is set before the next
            // layout pass so getWidth is correct when the posted start runs.
            int width = (int) tvContentPaint.measureText(msg.getContent());
            getLayoutParams().width = width;
            // Posting defers the start until after layout, so getWidth and the row's measured
            // width hold real values.
            post(new Runnable() {
                @Override
                public void run() {
                    startMarqueeAnim();
                }
            });
        }

        public void startMarqueeAnim() {
            final ViewGroup barrageLine = (ViewGroup) getParent();
            if (barrageLine != null) {
                int startXPos = barrageLine.getMeasuredWidth();
                int endXPos = -getWidth();
                // The item travels from the row's right edge until its right edge passes x = 0.
                // For example, a 1080 px row and a 200 px item cover 1280 px, and at 270 px/s that
                // gives 1280 * 1000 / 270 = 4740 ms.
                long duration = (startXPos - endXPos) * 1000 / mSpeed;
                // On API 18 and below a view TranslateAnimation is used. Newer versions animate
                // the TRANSLATION_X property, and both paths share the same visibility, startTime
                // and removal steps.
                if (AppVersion.getSystemSDKInt() <= 18) {
                    Animation animation = new TranslateAnimation(startXPos, endXPos, 0, 0);
                    animation.setDuration(duration);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            setVisibility(VISIBLE);
                            startTime = System.currentTimeMillis();
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            setVisibility(INVISIBLE);
                            // Removal is deferred to a later message so the row is not changed
                            // from inside the animation callback.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    barrageLine.removeView(BarrageItem.this);
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    startAnimation(animation);
                } else {
                    ObjectAnimator translationX = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, startXPos, endXPos);
                    translationX.setDuration(duration);
                    translationX.setInterpolator(new LinearInterpolator());
                    translationX.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            setVisibility(VISIBLE);
                            startTime = System.currentTimeMillis();
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setVisibility(INVISIBLE);
                            // The same deferred removal as on the older path, so the row's child
                            // count drops only after the item has fully left.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    barrageLine.removeView(BarrageItem.this);
                                }
                            });
                        }
                    });
                    translationX.start();
                }
            }
        }
    }
}
