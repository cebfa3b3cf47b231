/*
 * Dialog that shows a web page in a QsbkWebView inside its stub layout, with a waiting animation
 * while a page loads. The WebViewClient shows and starts the animation when loading begins, then
 * hides and stops it when loading finishes. Closing the dialog destroys the web view, so the web
 * view cannot load pages afterwards.
 */
package qsbk.app.werewolf.dialog.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import qsbk.app.core.web.ui.QsbkWebView;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.AppHelper;
import qsbk.app.werewolf.widget.WaitingProgressView;

/**
 * 显示协议
 */
public abstract class ProtocolDialog extends BaseDialog2 {

    private WaitingProgressView loadingView;
    protected QsbkWebView mWebView;
    /**
     * Only the two context constructors store this, and the fragment constructor leaves it false.
     */
    protected boolean mShowBack;


    public ProtocolDialog(Fragment fragment) {
        super(fragment);
    }

    public ProtocolDialog(Context context, boolean showBack) {
        this(context, R.style.SimpleDialog_Fullscreen, showBack);
    }

    public ProtocolDialog(Context context, int themeResId, boolean showBack) {
        super(context, themeResId);
        mShowBack = showBack;
    }

    @Override
    protected int getViewStubLayoutId() {
        return R.layout.dialog_protocal;
    }

    @Override
    protected void initView() {
        super.initView();
        loadingView = (WaitingProgressView) findViewById(R.id.loading);
        mWebView = (QsbkWebView) findViewById(R.id.protocol);
        // A transparent background lets the dialog's own background show behind the page.
        mWebView.setBackgroundColor(AppHelper.getColor(R.color.transparent));
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                    loadingView.startLoading();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                    loadingView.stopLoading();
                }
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The web view is destroyed after super.dismiss, so it is released only once the dialog
        // has closed.
        mWebView.destroy();
    }
}
