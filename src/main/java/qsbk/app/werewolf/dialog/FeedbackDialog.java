/*
 * Lets the user type feedback and an optional contact, posts both through the game loader, and
 * confirms with a follow-up dialog. initView wires the widgets, and initData fills the greeting
 * header and the back button. The submit view's selected state works as a disabled flag: it starts
 * selected, is cleared while the content box holds text, and clicks reach doFeedback only while it
 * is unselected. A successful reply clears both fields and shows a SimpleDialog whose positive
 * button also dismisses this dialog; an error reply shows a toast and dismisses at once.
 */
package qsbk.app.werewolf.dialog;

import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.utils.JsonUtils;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.dialog.SimpleDialog;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.BaseDialog2;
import qsbk.app.werewolf.network.ApiObserver;
import qsbk.app.werewolf.network.account.ApiManager;
import qsbk.app.werewolf.utils.AccountManager;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.utils.KeyboardUtils;
import qsbk.app.werewolf.utils.ToastUtils;
import qsbk.app.werewolf.widget.SoundClickListener;

public class FeedbackDialog extends BaseDialog2 {

    private EditText mContentEt, mContactET;

    private TextView mHeader, mSubmit;

    public FeedbackDialog(Fragment fragment) {
        super(fragment);
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_feedback;
    }

    @Override
    protected void initView() {
        super.initView();
        mHeader = (TextView) findViewById(R.id.tv_header);
        mContentEt = (EditText) findViewById(R.id.feedback_content);
        mContactET = (EditText)findViewById(R.id.contact);
        mSubmit = (TextView) findViewById(R.id.submit);
        // Starts in the disabled (selected) state because the content box is empty when the dialog
        // opens.
        mSubmit.setSelected(true);

        mContentEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text, even spaces only, re-enables submit; doFeedback catches the
                // whitespace-only case after trimming.
                mSubmit.setSelected(s == null || s.length() <= 0);
            }
        });

        mSubmit.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                if (!mSubmit.isSelected())
                    doFeedback();
            }
        });
    }

    @Override
    public String getMessage() {
        return "意见反馈";
    }

    @Override
    protected void initData() {
        super.initData();
        setHeader();
        setBack(R.drawable.btn_back, new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                dismiss();
            }
        });
    }

    /**
     * Uses the logged-in user's name, or the fb_hello string when there is no user or the name is
     * empty, and formats it into the fb_header template.
     */
    private void setHeader() {
        String name = null;
        User u = AccountManager.getInstance().getUser();
        String defName = AppHelper.getString(R.string.fb_hello);
        if (u != null && !TextUtils.isEmpty(u.name)) {
            name = u.name;
        } else {
            name = defName;
        }
        CharSequence result = String.format(AppHelper.getString(R.string.fb_header), name);
        mHeader.setText(result);
    }

    private void doFeedback() {
        String content = mContentEt.getText().toString().trim();
        String contact = mContactET.getText().toString().trim();
        // The keyboard is hidden before validation, so it is gone even when the empty-content
        // toast appears.
        hideInputBox();
        if (TextUtils.isEmpty(content)) {
            ToastUtils.show(AppHelper.getString(R.string.fb_empty));
            return;
        }
        wrapRequest(ApiManager.getInstance().getGameLoader().postFeedBack(content, contact))
                .subscribe(new ApiObserver() {
            @Override
            protected void onSuccess(JSONObject json) {
                // An err of 0 means success; optInt also gives 0 when the key is absent.
                int err = json.optInt("err");
                if (err == 0) {
                    mContentEt.setText("");
                    mContactET.setText("");
                    // The confirmation is skipped when the fragment or its activity is gone, since
                    // it has to be shown in that activity.
                    if (mFragment != null && mFragment.getActivity() != null) {
                        showDialog();
                    }
                } else {
                    // The code and message are joined with no separator, e.g. err 5 with err_msg
                    // "busy" shows "5busy".
                    ToastUtils.show(err+json.optString("err_msg"));
                    dismiss();
                }
            }
        });
    }

    private void hideInputBox() {
        if (mFragment != null && mFragment.getActivity() != null) {
            KeyboardUtils.hideSoftInput(mFragment.getActivity());
        }
    }

    private void showDialog() {
        SimpleDialog dlg = new SimpleDialog(R.style.SimpleDialog) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                // Closing the confirmation also closes the feedback dialog behind it.
                FeedbackDialog.this.dismiss();
            }
        };
        dlg.title("反馈成功")
                .message(AppHelper.formatAppName("感谢你对%s的关注与支持，我们会认真处理你的反馈，尽快修复和完善相关功能。"))
                .positiveAction(AppHelper.getString(R.string.fb_confirm));
        if (mFragment != null && mFragment.getActivity() != null) {
            JsonUtils.showDialogFragment(mFragment.getActivity(), dlg);
        }
    }
}
