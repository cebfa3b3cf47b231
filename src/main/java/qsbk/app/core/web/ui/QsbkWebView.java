package qsbk.app.core.web.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** The app's web view: JavaScript and DOM storage on, as its pages need. */
public class QsbkWebView extends WebView {
    public QsbkWebView(Context context) {
        this(context, null);
    }

    public QsbkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
