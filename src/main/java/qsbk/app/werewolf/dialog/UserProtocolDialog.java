/*
 * Shows the user agreement by loading protocol.html from the app's bundled assets into the web
 * view provided by ProtocolDialog.
 */
package qsbk.app.werewolf.dialog;

import android.content.Context;
import android.support.v4.app.Fragment;

import qsbk.app.werewolf.dialog.base.ProtocolDialog;

/**
 * 用户协议
 */
public class UserProtocolDialog extends ProtocolDialog {


    public UserProtocolDialog(Fragment fragment) {
        super(fragment);
    }

    public UserProtocolDialog(Context context,boolean showTop) {
        super(context,showTop);
    }

    @Override
    protected void initView() {
        super.initView();
    }

    @Override
    protected void initData() {
        super.initData();
        mWebView.loadUrl("file:///android_asset/protocol.html");
    }

    @Override
    public String getMessage() {
        return "用户协议";
    }
}
