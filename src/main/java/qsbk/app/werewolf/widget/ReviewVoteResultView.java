/*
 * Paints vote groups as rows of circles. Each row has a circle for the target, a finger icon, then
 * one circle per voter, and it wraps to an indented line when the width runs out. drawCircle and
 * drawBitmap share a cursor (mCurrentDrawX, mCurrentDrawY) and each moves it right by one slot of
 * mItemSize + mItemPadding. getViewHeight predicts the total height from the same slot sizes so
 * layout can reserve space. onMeasure and onDraw both copy the measured width into mWidth.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.FontCache;

/**
 * 投票结果展示
 */
public class ReviewVoteResultView extends View {
    /**
     * 当前绘制的left-top点
     */
    private int mCurrentDrawX;
    private int mCurrentDrawY;

    private List<HashMap<Integer, List<Integer>>> mVoteResult = null;

    /**
     * Passed straight to Paint.setTextSize, so it is in pixels, not dp like the item sizes below.
     */
    private int mTextSize = 30;
    private int mTextColor = Color.WHITE;
    private int mVotedNumberBgColor = 0xFF2BA0F5;
    private int mVoteNumberBgColor = 0xFFD58C18;

    /**
     * These initializers run after super(), so getContext() used by dp2Int is already set.
     */
    private int mItemSize = dp2Int(18);
    private int mRadius = dp2Int(9);
    private int mItemPadding = dp2Int(6);
    /**
     * Default width, used by getViewHeight before the view has been measured.
     */
    private int mWidth = dp2Int(210);

    private Paint mPaint = new Paint();

    private Rect mTextRect;

    /**
     * Decoded once in the constructor. If it is null, drawBitmap skips the icon but still advances
     * the cursor.
     */
    private Bitmap mCachedBitmap;

    public ReviewVoteResultView(Context context) {
        this(context, null);
    }

    public ReviewVoteResultView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReviewVoteResultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setTextSize(mTextSize);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setTypeface(FontCache.getBloggerSanMediumFont());
        mTextRect = new Rect();
        mCachedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_vote_finger);
    }

    /**
     * postInvalidate only schedules a redraw and does not request layout, so a new result changes
     * the measured height only at the next measure pass.
     */
    public void setVoteResult(List<HashMap<Integer, List<Integer>>> result) {
        this.mVoteResult = result;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Rows are counted against the laid-out width, the one onDraw wraps at.
        if (getMeasuredWidth() > 0) {
            mWidth = getMeasuredWidth();
            setMeasuredDimension(mWidth, getViewHeight());
        }
    }

    /**
     * 获取ViewHeight
     */
    public int getViewHeight() {
        // Reserves one row per group, plus one extra row each time a group's voters wrap at mWidth.
        // Rows are mItemSize high with mItemPadding between them. Example: 3 groups, one of them
        // with 9 voters, gives 4 rows: 4×18 + 3×6 = 90 dp.
        int height;
        if (mVoteResult == null || mVoteResult.isEmpty()) {
            height = 0;
        } else {
            int size = mVoteResult.size();
            // The first row holds the target, the icon and the voters. Continuation rows start two
            // slots in, so both fit the same number of voters. Example: 210 dp / 24 dp = 8 slots,
            // minus 2 gives 6 voters per row. Math.max keeps the divisor at 1 or more on very
            // narrow widths.
            int perRow = Math.max(1, mWidth / (mItemSize + mItemPadding) - 2);
            Iterator<HashMap<Integer, List<Integer>>> iterator = mVoteResult.iterator();
            while (iterator.hasNext()) {
                HashMap<Integer, List<Integer>> map = iterator.next();
                Set<Map.Entry<Integer, List<Integer>>> entrySet = map.entrySet();
                for (Map.Entry<Integer, List<Integer>> entry : entrySet) {
                    if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                        // Null or empty voter lists add no extra rows.
                        size += (entry.getValue().size() - 1) / perRow;
                    }
                }
            }
            // A single row has no padding below it.
            if (size > 1) {
                height = mItemSize * size + mItemPadding * (size - 1);
            } else {
                height = mItemSize;
            }
        }
        return height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before layout the measured width is 0, so nothing is drawn.
        mWidth = getMeasuredWidth();
        if (mWidth > 0) {
            if (mVoteResult != null && !mVoteResult.isEmpty()) {
                mCurrentDrawY = 0;
                mCurrentDrawX = 0;
                // The cursor restarts at the top-left on every draw. Each key starts a new row at
                // x = 0, and y moves down one slot after each row. Wraps inside drawCircle move it
                // down further.
                for (Iterator<HashMap<Integer, List<Integer>>> iter = mVoteResult.iterator(); iter.hasNext();) {
                    final Map<Integer, List<Integer>> voteMap = iter.next();
                    Set<Integer> voteSet = voteMap.keySet();
                    for (final Integer key : voteSet) {
                        mCurrentDrawX = 0;
                        // Wraps the key and its looked-up list as an entry for draw(). setValue
                        // does nothing.
                        draw(canvas, new Map.Entry<Integer, List<Integer>>() {
                            @Override
                            public Integer getKey() {
                                return key;
                            }

                            @Override
                            public List<Integer> getValue() {
                                return voteMap.get(key);
                            }

                            @Override
                            public List<Integer> setValue(List<Integer> object) {
                                return null;
                            }
                        });
                        mCurrentDrawY = mCurrentDrawY + mItemSize + mItemPadding;
                    }
                }
            }
        }
    }

    private void draw(Canvas canvas, Map.Entry<Integer, List<Integer>> voteData) {
        // Keys of 0 or less show "弃", otherwise the player number. The target uses
        // mVotedNumberBgColor and the voters use mVoteNumberBgColor.
        drawCircle(canvas, voteData.getKey() > 0 ? String.valueOf(voteData.getKey()) : "弃", true);
        drawBitmap(canvas);
        List<Integer> votePlayers = voteData.getValue();
        for (Integer player : votePlayers) {
            drawCircle(canvas, String.valueOf(player), false);
        }
    }
    
    private void drawCircle(Canvas canvas, String text, boolean isVoted) {
        // Wrapping is checked before drawing each circle. A wrapped line starts two slots in,
        // under the first voter position of the row above. drawBitmap does no such check.
        if (mCurrentDrawX + mItemSize + mItemPadding > mWidth) {
            mCurrentDrawX = (mItemSize + mItemPadding) * 2;
            mCurrentDrawY = mCurrentDrawY + mItemSize + mItemPadding;
        }
        //绘制背景
        mPaint.setColor(isVoted ? mVotedNumberBgColor : mVoteNumberBgColor);
        canvas.drawCircle(mCurrentDrawX + mRadius, mCurrentDrawY + mRadius, mRadius, mPaint);

        //绘制文字
        mPaint.setColor(mTextColor);
        mPaint.getTextBounds(text, 0, text.length(), mTextRect);
        // The text is centered horizontally using its bounds width. Its baseline sits half the
        // text height below the slot's middle, which roughly centers the glyphs vertically.
        canvas.drawText(text, mCurrentDrawX + (mItemSize - mTextRect.width()) / 2,
                mCurrentDrawY + (mItemSize + mTextRect.height()) / 2, mPaint);
        mCurrentDrawX = mCurrentDrawX + mItemSize + mItemPadding;
    }

    private void drawBitmap(Canvas canvas) {
        if (mCachedBitmap != null) {
            // The icon is inset 2 dp from the sides and 4 dp from the top and bottom of its slot.
            canvas.drawBitmap(mCachedBitmap, null,
                    new Rect(mCurrentDrawX + dp2Int(2), mCurrentDrawY + dp2Int(4),
                            mCurrentDrawX + mItemSize - dp2Int(2), mCurrentDrawY + mItemSize - dp2Int(4)),
                    mPaint);
        }
        mCurrentDrawX = mCurrentDrawX + mItemSize + mItemPadding;
    }

    public int dp2Int(int val) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (val * density + 0.5f);
    }
}
