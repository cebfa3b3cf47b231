/*
 * A single-button notice that shows the countdown message's content under a fixed title, with the
 * button labelled to acknowledge it. The button routes to onConfirmBtnClicked, so subclasses that
 * override that method, such as the match-failed dialog, take over the button's behaviour.
 */
package qsbk.app.werewolf.dialog2;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.BaseInfoDialog;
import qsbk.app.werewolf.widget.SoundClickListener;

/**
 * 通用说明消息
 */
public class IKnowDialog extends BaseInfoDialog {
    protected TextView tvContent;
    protected TextView mButton;

    public IKnowDialog(Fragment fragment) {
        super(fragment);
    }

    public IKnowDialog(Context context) {
        super(context);
    }

    public IKnowDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void initView() {
        super.initView();

        tvContent = (TextView) findViewById(R.id.content);
        mButton = (TextView) findViewById(R.id.btn);
        // Calling the overridable onConfirmBtnClicked rather than dismissing directly lets
        // subclasses add steps before the parent's handling.
        mButton.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                onConfirmBtnClicked();
            }
        });
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_i_know;
    }

    @Override
    protected void initData() {
        super.initData();

        // 设置内容字符串
        tvContent.setText(mCountDownMessage.getContent());
        // 设置按钮字符串
        mButton.setText("知道了");
    }

    @Override
    public String getMessage() {
        return "提示";
    }

    @Override
    protected boolean onCountDownFinish() {
        return true;
    }
}
