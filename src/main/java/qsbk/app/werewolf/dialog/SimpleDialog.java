/*
 * A general prompt dialog with one message and up to two buttons, configured by chained setters
 * before it is shown. initView wires both buttons to overridable callbacks that dismiss by
 * default. initData shows or hides each button according to whether its text was set. Once the
 * window gains focus, the message alignment is chosen from its line count.
 */
package qsbk.app.werewolf.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.BaseInfoDialog;
import qsbk.app.werewolf.widget.SoundClickListener;

public class SimpleDialog extends BaseInfoDialog {

    protected TextView tvText,
            btnNegative,
            btnPositive;

    /**
     * These are only read in initData, so the setters take effect only if they are called before
     * that runs.
     */
    private String message;
    private String positiveButtonText;
    private String negativeButtonText;
    private String title;

    public SimpleDialog(Context context) {
        super(context);
    }


    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_simple;
    }

    @Override
    public String getMessage() {
        // Falls back to a default prompt title when none was given or the given one is empty.
        return TextUtils.isEmpty(title) ? "提示" : title;
    }

    @Override
    protected void initView() {
        super.initView();
        tvText = (TextView) findViewById(R.id.tv_text);
        btnNegative = (TextView) findViewById(R.id.btn_cancel);
        btnPositive = (TextView) findViewById(R.id.btn_vote);
        btnNegative.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View view) {
                onNegativeActionClicked(SimpleDialog.this);
            }
        });
        btnPositive.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View view) {
                onPositiveActionClicked(SimpleDialog.this);
            }
        });
        // Swallow the first back press so the dialog cannot be dismissed with it
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
            }
        });
    }

    @Override
    protected void initData() {
        tvText.setText(message);
        // A null or empty button text hides that button entirely, so setting neither text leaves a
        // dialog with no buttons.
        if (!TextUtils.isEmpty(positiveButtonText)) {
            btnPositive.setVisibility(View.VISIBLE);
            btnPositive.setText(positiveButtonText);
        } else {
            btnPositive.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(negativeButtonText)) {
            btnNegative.setVisibility(View.VISIBLE);
            btnNegative.setText(negativeButtonText);
        } else {
            btnNegative.setVisibility(View.GONE);
        }
    }

    public SimpleDialog message(String message) {
        this.message = message;
        return this;
    }

    public SimpleDialog title(String title) {
        this.title = title;
        return this;
    }

    public SimpleDialog positiveAction(String title) {
        this.positiveButtonText = title;
        return this;
    }

    public SimpleDialog negativeAction(String title) {
        this.negativeButtonText = title;
        return this;
    }

    /**
     * Both click hooks are public and only dismiss; a subclass or anonymous override replaces that
     * behavior, and has to call dismiss itself if it still wants the dialog to close.
     */
    public void onNegativeActionClicked(SimpleDialog dialog) {
        dialog.dismiss();
    }

    public void onPositiveActionClicked(SimpleDialog dialog) {
        dialog.dismiss();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The line count is only reliable after layout, which has happened by the time focus
            // arrives. Text that wraps is left-aligned, and a single line is centred.
            if (tvText.getLineCount() > 1) {
                tvText.setGravity(Gravity.LEFT);
            } else {
                tvText.setGravity(Gravity.CENTER);
            }
        }
    }
}
