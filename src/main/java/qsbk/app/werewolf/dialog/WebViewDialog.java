/*
 * Shows a titled web page on top of ProtocolDialog. getMessage supplies the title, initData loads
 * the stored url into the inherited mWebView after base setup, and both constructors turn off the
 * back button.
 */
package qsbk.app.werewolf.dialog;

import android.content.Context;
import android.support.v4.app.Fragment;

import qsbk.app.werewolf.dialog.base.ProtocolDialog;

public class WebViewDialog extends ProtocolDialog {
	private String mTitle;
	private String mUrl;

	public WebViewDialog(Fragment context, String title, String url) {
		super(context);
		mTitle = title;
		mUrl = url;
		mShowBack = false;
	}

	public WebViewDialog(Context context, String title, String url) {
		super(context, true);
		mTitle = title;
		mUrl = url;
		mShowBack = false;
	}

	@Override
	protected void initData() {
		super.initData();
		mWebView.loadUrl(mUrl);
	}

	@Override
	public String getMessage() {
		return mTitle;
	}
}
