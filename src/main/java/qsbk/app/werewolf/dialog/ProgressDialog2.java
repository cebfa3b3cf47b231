/*
 * Centered, fullscreen-styled loading dialog with a spinner and a message; touching outside does
 * not cancel it and the background is dimmed by half.
 */
package qsbk.app.werewolf.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.BaseFullscreenDialog;

public class ProgressDialog2 extends BaseFullscreenDialog {

    private ProgressBar mLoadingProgress;
    private TextView mLoadingTips;
    private String mMessage;
    private View mContainer;
    public ProgressDialog2(Context context) {
        super(context, R.style.SimpleDialog_Fullscreen);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_progress;
    }

    @Override
    protected void initView() {
        mContainer = findViewById(R.id.container);
        mLoadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        mLoadingTips = (TextView) findViewById(R.id.loading_tips);
    }

    @Override
    protected void initData() {
        // A null or empty stored message leaves the layout's own tip text in place.
        if (!TextUtils.isEmpty(mMessage)) {
            mLoadingTips.setText(mMessage);
        }
    }

    /**
     * Before initView runs mLoadingTips is null, so the text is kept in mMessage and applied by
     * initData; afterwards it is set on the view directly.
     */
    public void updateMessage(String message) {
        if (mLoadingTips != null) {
            mLoadingTips.setText(message);
        }else{
            mMessage = message;
        }
    }

    @Override
    protected float getWidthFactor() {
        return 0.0f;
    }

    @Override
    protected boolean cancelOutside() {
        return false;
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected float getDimAmount(){
        return 0.5f;
    }
}
