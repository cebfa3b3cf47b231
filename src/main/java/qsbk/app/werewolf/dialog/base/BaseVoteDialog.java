/*
 * Adds a cancel button and a vote button to the player info dialog and routes their clicks to
 * onCancelBtnClicked and onConfirmBtnClicked. By default both dismiss, and subclasses override
 * them to send a choice first. setNegativeText and setPositiveText replace the button labels.
 */
package qsbk.app.werewolf.dialog.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.widget.SoundClickListener;

/**
 * 选择对话框
 */
public abstract class BaseVoteDialog extends PlayerInfoDialog {
    protected TextView btnCancel;
    protected TextView btnVote;

    public BaseVoteDialog(Fragment fragment) {
        super(fragment);
    }

    public BaseVoteDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void initView() {
        super.initView();
        // The buttons are looked up after super.initView because they live in the subclass stub
        // layout that is inflated there.
        btnCancel = (TextView) findViewById(R.id.btn_cancel);
        btnVote = (TextView) findViewById(R.id.btn_vote);
        btnCancel.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                onCancelBtnClicked();
            }
        });
        btnVote.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                onConfirmBtnClicked();
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
    }

    protected void setNegativeText(String text) {
        btnCancel.setText(text);
    }

    protected void setPositiveText(String text) {
        btnVote.setText(text);
    }
}
