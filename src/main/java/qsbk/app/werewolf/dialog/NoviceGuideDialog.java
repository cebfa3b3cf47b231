/*
 * Loads a tutorial page into the web view inherited from ProtocolDialog, using the constructor's
 * URL or, when that is null or empty, the help_config string from ThemeResources.
 */
package qsbk.app.werewolf.dialog;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.base.ProtocolDialog;
import qsbk.app.werewolf.utils.ThemeResources;

/**
 * 新手说明
 */
public class NoviceGuideDialog extends ProtocolDialog {

    private String mUrl;

    public NoviceGuideDialog(Fragment fragment) {
        super(fragment);
    }

    public NoviceGuideDialog(Context context,String url){
        // showTop defaults to false here.
        this(context,url,false);
    }

    public NoviceGuideDialog(Context context,String url,boolean showTop) {
        super(context,showTop);
        mUrl = url;
    }

    @Override
    protected void initData() {
        super.initData();
        String url = mUrl;
        // The Fragment constructor never sets mUrl, so that path always falls back to help_config.
        if (TextUtils.isEmpty(url)) {
            url = ThemeResources.getRealStr(R.id.help_config);
        }
        mWebView.loadUrl(url);
    }

    @Override
    public String getMessage() {
        return "新手教程";
    }
}
