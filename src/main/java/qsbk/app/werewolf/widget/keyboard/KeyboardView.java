/*
 * A 4x3 number pad built in code whose keys are text views with click sounds. Each click goes
 * through onKey, which updates the keyboard's own text only for digits and clear. Every key is
 * reported to the listener.
 */
package qsbk.app.werewolf.widget.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import qsbk.app.werewolf.widget.SoundClickListener;

/**
 * In-app number pad (1-9, clear, 0, delete) built in code. It keeps the typed text: digit keys
 * append to it and report onNewText then afterTextChanged; delete and clear only report, and the
 * owner writes the result back with setText or clearInput.
 */
public class KeyboardView extends LinearLayout {
    /**
     * Read row by row at index row*3+col, so the last row is C, 0 and the delete arrow.
     */
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", "←"};
    private KeyboardActionListener mListener;
    /**
     * Never null, because setText turns null into "".
     */
    private String mText = "";

    public KeyboardView(Context context) {
        this(context, null);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Height 0 with weight 1 for each row, and width 0 with weight 1 for each key, splits the
        // pad into equal cells.
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(context);
            for (int col = 0; col < 3; col++) {
                line.addView(createKey(KEYS[row * 3 + col]), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    private View createKey(final String key) {
        TextView view = new TextView(getContext());
        view.setText(key);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        view.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                onKey(key);
            }
        });
        return view;
    }

    private void onKey(String key) {
        // With no listener, keys do nothing and mText stays as it is.
        if (mListener == null) {
            return;
        }
        // Cleared before onClear runs, so the listener already sees an empty keyboard text.
        if ("C".equals(key)) {
            mText = "";
            mListener.onClear();
        } else if ("←".equals(key)) {
            // Delete leaves mText unchanged; the owner must call setText with the shortened text.
            mListener.onDelete();
        } else {
            // There is no length limit, e.g. "13" plus key "9" gives onNewText("13", "9") and then
            // afterTextChanged("139").
            String old = mText;
            mText = old + key;
            mListener.onNewText(old, key);
            mListener.afterTextChanged(mText);
        }
    }

    public void setOnKeyboardActionListener(KeyboardActionListener listener) {
        mListener = listener;
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
    }

    public void clearInput() {
        mText = "";
    }
}
