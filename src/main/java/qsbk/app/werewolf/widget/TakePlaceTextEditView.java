/*
 * Adds digit entry to a TakePlaceTextView. The view declares itself a text editor and gives the
 * soft keyboard a basic numeric input connection. An OnKeyListener turns digit, delete and clear
 * keys into setText calls on the current code string. The parent's setText then fills the fixed
 * slots, so input beyond the slot count is dropped. Touching the view toggles the keyboard, while
 * Back and Enter hide it.
 */
package qsbk.app.werewolf.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import qsbk.app.werewolf.utils.KeyboardUtils;
import qsbk.app.werewolf.utils.ToastUtils;

/**
 * 可编辑的占位文本控件，通过按键监听接收数字输入
 */

public class TakePlaceTextEditView extends TakePlaceTextView {

    public TakePlaceTextEditView(Context context) {
        this(context, null);
    }

    public TakePlaceTextEditView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TakePlaceTextEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        setCursorVisible(false);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode >= 7 && keyCode <= 16) {
                        //数字0-9的键码在7--16之间，十个按键
                        String sub = getCodeString().toString() + (char) event.getUnicodeChar();
                        // Appends the typed digit to the filled prefix, so "12" plus key 3 becomes
                        // "123". When every slot is already full, setText cuts off the extra
                        // digit.
                        setText(sub);
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                        //按下的删除键
                        String sub = getCodeString().toString();
                        // Works on the filled prefix, so "123" becomes "12". With nothing filled,
                        // no text changes but the key is still consumed.
                        if (sub.length() > 0) {
                            setText(sub.substring(0, sub.length() - 1));
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_CLEAR) {
                        //按的是清除键
                        setText("");
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // When the keyboard is already hidden the key is not consumed, so Back
                        // reaches its usual handling. Otherwise the first Back only hides the
                        // keyboard.
                        if (KeyboardUtils.build().isKeyboardHide()) {
                            return false;
                        } else {
                            KeyboardUtils.hideSoftInput(getContext());
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        KeyboardUtils.hideSoftInput(getContext());
                        return true;
                    } else {
                        // Any other key is refused with a prompt to enter digits and left
                        // unconsumed.
                        ToastUtils.show("请输入数字");
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });

        setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    KeyboardUtils.toggleSoftInput(getContext());
                }
                // Left unconsumed, so focus and click handling still run after the keyboard
                // toggle.
                return false;
            }
        });
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // In non-full-editor mode, text the keyboard commits is sent as key events, which the
        // OnKeyListener above handles. The number input type and Done action shape the keyboard
        // shown.
        InputConnection connection =
                new BaseInputConnection(this, false);
        outAttrs.actionLabel = null;
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        return connection;
    }
}
