/*
 * Base for fullscreen dialogs. onCreate makes the window fullscreen, the navigation bar is hidden
 * each time the window gains focus, and show is skipped while the owning activity is not resumed.
 */
package qsbk.app.werewolf.dialog.base;

import android.content.Context;
import android.os.Bundle;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.rx_support.RxLifecycleView;

/**
 * 全屏dialog
 */
public abstract class BaseFullscreenDialog extends RxLifecycleView {
    public BaseFullscreenDialog(Context context) {
        super(context);
    }

    public BaseFullscreenDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.fullscreen(getWindow());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs on every focus gain, not just the first, so the navigation bar is hidden again
        // after focus is lost and regained.
        if (hasFocus) {
            //隐藏虚拟按键
            ScreenUtils.hideNavigationBar(getWindow());
        }
    }

    @Override
    public void show() {
        // If the context is a BaseActivity that is not resumed, show does nothing and the dialog
        // stays hidden. Any other context always shows it.
        if (context instanceof BaseActivity) {
            if (((BaseActivity) context).isOnResume) {
                super.show();
            }
        } else {
            super.show();
        }
    }
}
