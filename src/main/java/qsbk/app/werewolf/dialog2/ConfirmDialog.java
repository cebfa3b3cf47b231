/*
 * Confirmation dialog built through its Builder, with a title message, a tip line, and optional
 * cancel and confirm buttons. A button is shown only if it was given non-empty text. A click calls
 * the given listener, if any, and then dismisses the dialog. build stores the texts and listeners
 * before the dialog is shown, and initView reads them.
 */
package qsbk.app.werewolf.dialog2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.BaseInfoDialog;
import qsbk.app.werewolf.widget.SoundClickListener;

/**
 * 该 dialog 显示一条消息
 */

public class ConfirmDialog extends BaseInfoDialog {

    private TextView mMessageTipView;
    private TextView mBtnCancel, mBtnConfirm;
    private String mMessage;
    private String mMessageTip;
    private String mCancelText;
    private View.OnClickListener mCancelListener;
    private String mConfirmText;
    private View.OnClickListener mConfirmListener;

    /**
     * Uses the plain Context constructor, so there is no fragment and doRoleAction does nothing.
     */
    public ConfirmDialog(Context context, String message, String messageTip) {
        super(context);
        this.mMessage = message;
        this.mMessageTip = messageTip;
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_confirm;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    @Override
    protected void initView() {
        super.initView();
        // These views belong to the stub layout that super.initView has just inflated.
        mMessageTipView = (TextView) $(R.id.tv_text);
        mBtnCancel = (TextView) $(R.id.btn_cancel);
        mBtnConfirm = (TextView) $(R.id.btn_vote);

        // Both buttons start hidden. A null or empty text keeps its button hidden, and that button
        // then gets no click handler.
        mBtnCancel.setVisibility(View.GONE);
        mBtnConfirm.setVisibility(View.GONE);

        mMessageTipView.setText(mMessageTip);
        if (!TextUtils.isEmpty(mCancelText)) {
            mBtnCancel.setVisibility(View.VISIBLE);
            mBtnCancel.setText(mCancelText);
            mBtnCancel.setOnClickListener(new SoundClickListener() {
                @Override
                public void onClicked(View v) {
                    if (mCancelListener != null) {
                        mCancelListener.onClick(v);
                    }
                    // The listener runs before dismiss, so the dialog is still showing while the
                    // listener executes.
                    dismiss();
                }
            });
        }
        if (!TextUtils.isEmpty(mConfirmText)) {
            mBtnConfirm.setVisibility(View.VISIBLE);
            mBtnConfirm.setText(mConfirmText);
            mBtnConfirm.setOnClickListener(new SoundClickListener() {
                @Override
                public void onClicked(View v) {
                    if (mConfirmListener != null) {
                        mConfirmListener.onClick(v);
                    }
                    dismiss();
                }
            });
        }
    }

    /**
     * Private, so only the Builder sets the button text and listener. This must happen before
     * initView reads them.
     */
    private void setCancelListener(String text, View.OnClickListener listener) {
        this.mCancelText = text;
        this.mCancelListener = listener;
    }

    private void setConfirmListener(String text, View.OnClickListener listener) {
        this.mConfirmText = text;
        this.mConfirmListener = listener;
    }

    /**
     * Collects all settings and applies them in build. Each call overwrites the previous value.
     * Unset fields stay null, which hides the matching button or leaves the text empty.
     */
    public static class Builder {

        private String mMessage;
        private String mMessageTip;
        private String mCancelText;
        private View.OnClickListener mCancelListener;
        private String mConfirmText;
        private View.OnClickListener mConfirmListener;

        public Builder setMessage(String message) {
            this.mMessage = message;
            return this;
        }

        public Builder setMessageTip(String tip) {
            this.mMessageTip = tip;
            return this;
        }

        public Builder setCancelListener(String text, View.OnClickListener listener) {
            this.mCancelText = text;
            this.mCancelListener = listener;
            return this;
        }

        public Builder setConfirmListener(String text, View.OnClickListener listener) {
            this.mConfirmText = text;
            this.mConfirmListener = listener;
            return this;
        }

        /**
         * Each call creates a new dialog from the current settings, so one builder can produce
         * several dialogs.
         */
        public ConfirmDialog build(Context context) {
            ConfirmDialog dialog = new ConfirmDialog(context, mMessage, mMessageTip);
            dialog.setCancelListener(mCancelText, mCancelListener);
            dialog.setConfirmListener(mConfirmText, mConfirmListener);
            return dialog;
        }
    }
}
