/*
 * Base for screens that fixes the start-up order: hide the status bar if asked, set the layout,
 * then run initView before initData, so data loading finds the views already set up. Navigation
 * bar hiding is reapplied each time the window regains focus. One main-thread handler serves the
 * post helpers and is cleared on destroy.
 */
package qsbk.app.core.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import qsbk.app.core.utils.ScreenUtils;

/**
 * Base screen: sets getLayoutId() as content, then runs initView() and initData(). Hides the
 * status bar and the navigation bar when the subclass asks for it, and tracks whether it is
 * resumed.
 */
public abstract class BaseActivity extends FragmentActivity {
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    public boolean isOnResume;

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    protected boolean isNeedHideStatusBar() {
        return false;
    }

    protected boolean isNeedHideNavigationBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the fullscreen flag is on the window before the content
        // is laid out.
        if (isNeedHideStatusBar()) {
            hideStatusBar(getWindow());
        }
        setContentView(getLayoutId());
        initView();
        initData();
    }

    protected void hideStatusBar(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void hideNavigationBar(Window window) {
        ScreenUtils.hideNavigationBar(window);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on each focus gain rather than once in onCreate, so the bar is hidden again
        // after the window loses and regains focus.
        if (hasFocus && isNeedHideNavigationBar()) {
            hideNavigationBar(getWindow());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnResume = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so code run during the pause already sees the screen as
        // not resumed.
        isOnResume = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops every runnable still pending from postDelayed, so none runs after the screen is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public Activity getActivity() {
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T $(int id) {
        return (T) findViewById(id);
    }

    public void postDelayed(Runnable runnable) {
        // A delay of 0 still queues the runnable behind pending main-thread work instead of
        // running it at once.
        postDelayed(runnable, 0);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }

    public void removeDelayed(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }
}
