/*
 * Shows a connection-failure notice on top of IKnowDialog. It restyles the content text and labels
 * the single button as retry. It consumes the first Back key event and fills in a default server
 * message when none is given. Confirm clicks run the base handling first, then reach the caller's
 * listener.
 */
package qsbk.app.werewolf.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import qsbk.app.werewolf.dialog2.IKnowDialog;

public class ConnectErrorDialog extends IKnowDialog {
    private View.OnClickListener mListener;
    private String message;

    public ConnectErrorDialog(Context context, View.OnClickListener listener) {
        this(context, null, listener);
    }

    public ConnectErrorDialog(Context context, String message, View.OnClickListener listener) {
        super(context);
        this.message = message;
        mListener = listener;
    }

    @Override
    public String getMessage() {
        return "连接错误";
    }

    @Override
    protected void initView() {
        super.initView();
        tvContent.setTextColor(Color.parseColor("#833E22"));
        tvContent.setTextSize(14);
        mButton.setText("重试");
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Returning true marks only the initial Back event (repeat count 0) as handled;
                // repeats and all other keys return false and go to default handling.
                if (i == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void initData() {
        // Both null (from the two-argument constructor) and an empty string fall back to the
        // default text.
        if (TextUtils.isEmpty(message)) {
            message = "无法连接服务器。请检查您的网络连接再次重试。";
        }
        tvContent.setText(message);
    }

    @Override
    protected void onConfirmBtnClicked() {
        super.onConfirmBtnClicked();
        if (mListener != null) {
            // The listener receives the retry button view, not the dialog.
            mListener.onClick(mButton);
        }
    }
}
