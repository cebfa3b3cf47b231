/*
 * Cycles through a list of strings in a TextSwitcher, pushing each new line up every six seconds.
 * A single Runnable shows the next string and then reposts itself. setData, startNow, attaching to
 * a window and stop all cancel pending runs before any repost, so at most one chain runs. makeView
 * builds the text views with the color and size held at that moment.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.List;

import qsbk.app.werewolf.R;

public class MarqueeTextSwitcher extends TextSwitcher implements ViewSwitcher.ViewFactory {
    private static final long DELAY = 6000;
    private static final int sTextColor = Color.parseColor("#9599C6");

    private int mTextColor = sTextColor;
    private int mTextSize = 12;
    /**
     * True between attach and detach; keeps a repeat attach from restarting the cycle.
     */
    private boolean mAttach = false;

    private List<String> mMarquees;
    private int mMarqueeIndex = 0;

    private Handler mHandler = new Handler();
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            update();
            mHandler.postDelayed(this, DELAY);
        }
    };

    public MarqueeTextSwitcher(Context context) {
        super(context);
        init();
    }

    public MarqueeTextSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MarqueeTextSwitcher);
        // Styled attributes are read by index; absent ones keep the defaults.
        mTextColor = a.getColor(1, sTextColor);
        mTextSize = a.getInt(0, mTextSize);
        a.recycle();

        init();
    }

    private void init() {
        // Setting the factory makes the switcher create its two TextViews now, so later
        // setTextColor and setTextSize calls do not restyle them.
        setFactory(this);
        setInAnimation(getContext(), R.anim.push_up_in);
        setOutAnimation(getContext(), R.anim.push_up_out);
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public int getTextSize() {
        return mTextSize;
    }

    public void setTextSize(int textSize) {
        mTextSize = textSize;
    }

    public void stop() {
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Shows the first string at once when there is data, and reports whether a cycle was started.
     */
    public boolean startNow() {
        boolean hasData = false;
        mHandler.removeCallbacks(mRunnable);
        if (mMarquees != null && mMarquees.size() > 0) {
            mHandler.post(mRunnable);
            hasData = true;
        }
        return hasData;
    }

    /**
     * set content
     * @param marquees
     */
    public void setData(List<String> marquees) {
        mMarquees = marquees;
        mHandler.removeCallbacks(mRunnable);
        setAnimateFirstView(false);
        // The first string appears 100 ms later, then one every DELAY.
        mHandler.postDelayed(mRunnable, 100);
    }

    public void update() {
        if (mMarquees == null || mMarquees.isEmpty()) return;
        // Wraps to the start at the end of the list, or when a new, shorter list leaves the index
        // past its size; with 3 items the index runs 0, 1, 2, 0.
        mMarqueeIndex = mMarqueeIndex >= mMarquees.size() ? 0 : mMarqueeIndex;
        setText(mMarquees.get(mMarqueeIndex));
        mMarqueeIndex++;
    }

    @Override
    public View makeView() {
        TextView textView = new TextView(getContext());
        textView.setSingleLine(false);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextColor(mTextColor);
        textView.setTextSize(mTextSize);
        return textView;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(mRunnable);
        mAttach = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mAttach) {
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 10);
        }
        mAttach = true;
    }
}
