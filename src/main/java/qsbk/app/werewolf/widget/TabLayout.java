/*
 * A horizontal row of tabs in which the selected tab is marked by being disabled. In AUTO mode the
 * stored width is split evenly across every tab after each addition. In FIX_SIZE mode each tab
 * gets a caller-given width, and the mode is whatever the last add used. A click or setSelect
 * re-enables all tabs and disables one. Only clicks notify the ItemSelectListener, passing the
 * tab's index in add order.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.R;

public class TabLayout extends LinearLayout {
  private   ItemSelectListener mListener;

  /**
   * Enabling all tabs and then disabling this one leaves exactly one tab disabled. The selected
   * tab therefore cannot be clicked again until another one is chosen.
   */
  private   SoundClickListener onItemClickListener = new SoundClickListener() {
        @Override
        public void onClicked(View v) {
            enableTabState();
            v.setEnabled(false);
            if (mListener != null) {
                mListener.onItemSelect(v, mTabs.indexOf(v));
            }
        }
    };
    private List<View> mTabs = new ArrayList<>();
    private Mode mMode = Mode.AUTO;

    private int mWidth;
    private int mHeight;

    public TabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.BOTTOM);
        // Default width is the screen width minus 24dp. setWidth replaces it, but only for later
        // AUTO resizes.
        mWidth = ScreenUtils.getScreenWidth() - ScreenUtils.dp2Px(24);
        mHeight = ScreenUtils.dp2Px(35);
    }

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setWidth(int width) {
        mWidth = width;
    }



    public void setListener(ItemSelectListener listener) {
        mListener = listener;
    }

    /**
     * Indexes at or past the tab count are ignored. A valid index goes through the normal click
     * path, including the listener.
     */
    public void performClick(int select){
        if(select < mTabs.size()){
            mTabs.get(select).performClick();
        }
    }

    /**
     * An index with no tab reports true.
     */
    public boolean isEnabled(int select){
        if(select < mTabs.size()){
            return mTabs.get(select).isEnabled();
        }
        return true;
    }

    public void addTab(String text){
        addTab(text, R.layout.tab_item);
    }

    public void addTab(String text, int layoutId){
        // The layout's root must be a StrokeTextView or this cast throws.
        StrokeTextView textView = (StrokeTextView) LayoutInflater.from(getContext()).inflate(layoutId, null);
        textView.setText(text);
        addTab(textView);

    }

    public void addTab(View tab){
        setMode(Mode.AUTO);
        mTabs.add(tab);
        // addView runs before adjustSize so that the inflated tab, which has no layout params of
        // its own, receives default ones that adjustSize can then edit.
        addView(tab, getChildCount());
        tab.setOnClickListener(onItemClickListener);
        adjustSize();
    }

    public void addFixSizeTab(String text, int width){
        StrokeTextView textView = (StrokeTextView) LayoutInflater.from(getContext()).inflate(R.layout.tab_fix_item, null);
        textView.setText(text);
        addFixSizeTab(textView, width);
    }

    public void addFixSizeTab(View tab, int width){
        setMode(Mode.FIX_SIZE);
        // Fixed tabs get their width and the shared height here and are not resized by this call.
        // A later AUTO addTab, however, resizes every tab, fixed ones included.
        tab.setLayoutParams(new ViewGroup.LayoutParams(width, mHeight));
        mTabs.add(tab);
        addView(tab, getChildCount());
        tab.setOnClickListener(onItemClickListener);

    }

    public void setSelect(int select){
       if(select < mTabs.size()){
           enableTabState();
           mTabs.get(select).setEnabled(false);
       }
    }

    private void setMode(Mode mode){
        mMode = mode;
    }

    private void enableTabState(){
        for(View view : mTabs){
            view.setEnabled(true);
        }
    }

    private void adjustSize(){
        if(mMode == Mode.AUTO){
            // Integer split: an mWidth of 1000 across 3 tabs gives 333 each, and the 1-pixel
            // remainder goes unused.
            int eachWidth = mWidth / mTabs.size();
            for (View tab:mTabs) {
                ViewGroup.LayoutParams lp = tab.getLayoutParams();
                lp.height = mHeight;
                lp.width = eachWidth;
                tab.setLayoutParams(lp);
            }
        }
    }

    public interface ItemSelectListener{
        void onItemSelect(View tab, int position);
    }

    public enum Mode{
        FIX_SIZE,
        AUTO;
    }

}
