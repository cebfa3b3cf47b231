/*
 * Shows a fixed number of character slots, each followed by a run of spaces, in a monospace font
 * so the slots line up. Content lives in a char array where '-' marks an empty slot. setText
 * copies characters into it from the left and displays the spaced rendering built by getText,
 * while getCodeString returns the filled prefix. The slot count, the spacing and whether empty
 * slots show '-' or a space all come from XML.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import qsbk.app.werewolf.R;

public class TakePlaceTextView extends AppCompatTextView{

    private int mPlaceSize;//内容位数

    public TakePlaceTextView(Context context) {
        this(context, null);
    }

    public TakePlaceTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TakePlaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TakePlaceTextView, defStyleAttr, 0);
        mPlaceSize = a.getInt(1, DEFAULT_SIZE);
        mBlank = a.getInt(0, DEFAULT_BLANK);
        mShowPoint = a.getBoolean(2, true);
        // A zero or negative slot count falls back to 6 and negative spacing falls back to 4; zero
        // spacing is allowed.
        if (mPlaceSize <= 0) {
            mPlaceSize = DEFAULT_SIZE;
        }
        if (mBlank < 0) {
            mBlank = DEFAULT_BLANK;
        }
        a.recycle();
        array = new char[mPlaceSize];
        for (int i = 0; i < mPlaceSize; i++) {
            array[i] = DEFAULT_CHAR;
        }
        setTypeface(Typeface.MONOSPACE);
        initText();
    }

    public void initText() {
        for (int i = 0; i < mPlaceSize; i++) {
            array[i] = DEFAULT_CHAR;
        }
        setText(String.valueOf(array));
    }

    /**
     * Each call starts from empty slots, so new text replaces the content rather than adding to
     * it, and characters past the slot count are dropped. While the superclass constructor runs,
     * mPlaceSize is still 0, so none of these loops touch the not-yet-created array.
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        clearText();
        if(!TextUtils.isEmpty(text)){
            for(int i = 0; i < text.length() && i < mPlaceSize; i++){
                array[i] = text.charAt(i);
            }
        }
        // What TextView receives is the spaced rendering, not the raw input.
        super.setText(getText(), type);
        invalidate();
    }

    @Override
    public Spannable getText() {
        // Example with 6 slots, spacing 4 and content "12": "1", four spaces, "2", four spaces,
        // then four '-' slots separated the same way. That is 6 + 5*4 = 26 characters once the
        // trailing spaces are cut.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Spannable space = getBlankString();
        for (int i = 0; i < mPlaceSize; i++) {
            if(!mShowPoint && array[i] == DEFAULT_CHAR){
                builder.append(' ').append(space);
            }else{
                builder.append(array[i]).append(space);
            }
        }
        if(mPlaceSize > 0){
            // Removes the spaces after the last slot.
            builder.delete(builder.length() - mBlank, builder.length());
        }
        return builder;
    }

    private  Spannable getBlankString() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (int i = 0; i < mBlank; i++) {
            builder.append(' ');
        }
        return builder;
    }

    public void clearText() {
        for (int i = 0; i < mPlaceSize; i++) {
            array[i] = DEFAULT_CHAR;
        }
        invalidate();
    }

    private char[] array;
    private int mBlank;//空格数
    public static final int DEFAULT_SIZE = 6;
    public static final int DEFAULT_BLANK = 4;
    private boolean mShowPoint;
    public static final char DEFAULT_CHAR = '-';

    //以字符串得形式返回内容
    public  Spannable getCodeString(){
        //排除未填内容
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Stops at the first empty slot, so "12----" yields "12". The result is empty when the
        // first slot is empty.
        for(int i = 0; i < mPlaceSize; i++){
            if(array[i] != DEFAULT_CHAR){
                builder.append(array[i]);
            }else{
                break;
            }
        }
       return  builder;
    }

    public int getPlaceSize(){
        return mPlaceSize;
    }


}
