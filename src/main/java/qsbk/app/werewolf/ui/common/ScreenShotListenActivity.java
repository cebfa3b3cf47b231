/*
 * Base activity for full-screen pages that keeps the status and navigation bars hidden and turns
 * user screenshots into a share page. Where a navigation bar exists, layout passes queue one
 * runnable that hides both bars five seconds later; mHideNavigateBarInQueue stops a second copy
 * from being queued, and finish cancels the pending one. A screenshot listener runs from onResume
 * to onPause, and a reported path opens the share screen a second later if the page is still
 * resumed. It also manages one reusable progress dialog.
 */
package qsbk.app.werewolf.ui.common;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.reflect.Method;

import qsbk.app.core.utils.Logger;
import qsbk.app.werewolf.R;
import qsbk.app.werewolf.dialog.ProgressDialog2;
import qsbk.app.werewolf.rx_support.RxSupportActivity;
import qsbk.app.werewolf.ui.share.ScreenImageShareActivity;
import qsbk.app.werewolf.utils.ScreenShotListenManager;
import qsbk.app.werewolf.widget.SoundClickListener;

public abstract class ScreenShotListenActivity extends RxSupportActivity{
    private ProgressDialog2 progressDialog;
    private ScreenShotListenManager mScreenShotListenManager;
    private FrameLayout contentLayout;
    private boolean mHideNavigateBarInQueue = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(hasNavigationBar()) {
            contentLayout = (FrameLayout) findViewById(android.R.id.content);
            if (contentLayout != null) {
                contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!mHideNavigateBarInQueue) {
                            postDelayed(mHideNavigateBarRunnable, 5000);
                            mHideNavigateBarInQueue = true;
                        }
                    }
                });
            }
        }

        // Created here, before any onResume, because onResume and onPause call it without a null
        // check.
        mScreenShotListenManager = ScreenShotListenManager.newInstance(this);
        mScreenShotListenManager.setListener(
                new ScreenShotListenManager.ScreenShotListener() {
                    @Override
                    public void onShot(final String imagePath) {
                        Logger.d("ScreenShotListenManager", imagePath);
                        if( ! TextUtils.isEmpty(imagePath) ) {
                            // The path is handled one second later, and only if the inherited
                            // isOnResume flag is set by then, so a shot taken right before the
                            // page pauses is dropped.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(isOnResume) {
                                        ScreenImageShareActivity.launch(ScreenShotListenActivity.this, imagePath);
                                    }
                                }
                            }, 1000);
                        }
                    }
                });
    }

    /**
     * Sets the window fullscreen flag and, from Jelly Bean on, adds the fullscreen bit to the
     * existing decor flags, keeping other bits already set; a zero value is never written back.
     */
    @Override
    protected void hideStatusBar(Window window){
        int curSystemUI = window.getDecorView().getSystemUiVisibility();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            curSystemUI = curSystemUI | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if(curSystemUI != 0){
            window.getDecorView().setSystemUiVisibility(curSystemUI);
        }
    }

    @Override
    protected void hideNavigationBar(Window window) {
        int curSystemUI = window.getDecorView().getSystemUiVisibility();
        // Unlike hideStatusBar, this replaces the decor flags instead of adding to them, so a
        // fullscreen bit set earlier is dropped. KitKat and later also get the immersive bit, and
        // below Jelly Bean the current flags are written back unchanged.
        if( Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN ){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                curSystemUI = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
            } else {
                curSystemUI = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
        }
        if(curSystemUI != 0) {
            window.getDecorView().setSystemUiVisibility(curSystemUI);
        }
    }

    /**
     * Requires the page layout to contain an ImageView with id iv_up, which becomes a back button
     * that finishes the page.
     */
    @Override
    protected void setUp() {
        ImageView imageView = (ImageView) findViewById(R.id.iv_up);
        imageView.setImageResource(R.drawable.btn_back);
        imageView.setOnClickListener(new SoundClickListener() {
            @Override
            public void onClicked(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mScreenShotListenManager.startListen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScreenShotListenManager.stopListen();
    }

    /**
     * Removes any pending hide runnable and resets the flag so no window work stays queued once
     * the page is closing; contentLayout is only set when a navigation bar was detected.
     */
    @Override
    public void finish() {
        super.finish();
        if(contentLayout != null) {
            removeDelayed(mHideNavigateBarRunnable);
            mHideNavigateBarInQueue = false;
        }
    }

    public void showProgressDialog(int resId) {
        showProgressDialog(getString(resId));
    }

    public void showProgressDialog(String msg) {
        showProgressDialog(msg, true);
    }

    /**
     * Returns early when the activity is missing or finishing. The dialog is created once and
     * reused, and its message is updated even when it is already visible. Cancelability is applied
     * only when this call shows the dialog, so a second call on a showing dialog keeps the old
     * setting.
     */
    public void showProgressDialog(String msg, boolean cancleAble) {
        if(this.getActivity() == null || this.getActivity().isFinishing()) {
            return;
        }
        try {
            if (null == progressDialog) {
                progressDialog = new ProgressDialog2(this.getActivity());
            }
            progressDialog.updateMessage(msg);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
                progressDialog.setCancelable(cancleAble);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Skipped while finishing; it dismisses only a dialog that exists, has a window and is
     * showing, and dismissal errors are printed, not thrown.
     */
    public void hideProgressDialog() {
        if(isFinishing()) return;
        if (null != progressDialog && progressDialog.getWindow() != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected boolean isNeedHideNavigationBar() {
        return true;
    }

    @Override
    protected boolean isNeedHideStatusBar() {
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            hideNavigationBar(getWindow());
        }
    }

    /**
     * Starts from the framework's config_showNavigationBar resource, then lets the
     * qemu.hw.mainkeys system property, read by reflection, override it: "1" gives false, "0"
     * gives true, and any other value keeps the resource result.
     */
    private boolean hasNavigationBar() {
        boolean hasNavigationBar = false;
        Resources rs = getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }

        try {
            Class navigationBarClass = Class.forName("android.os.SystemProperties");
            Method m = navigationBarClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(navigationBarClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
            // system property not readable: treat as no navigation bar
            hasNavigationBar = false;
        }
        return hasNavigationBar;
    }

    private Runnable mHideNavigateBarRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing when no content layout was found or the window is gone. The flag is
            // cleared only here, so when the window is gone it stays set and no new runnable is
            // queued.
            if(contentLayout != null && getWindow() != null) {
                hideStatusBar(getWindow());
                hideNavigationBar(getWindow());
                mHideNavigateBarInQueue = false;
            }
        }
    };

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Both arguments are ignored, so every transition override from this page or a subclass
        // plays no animation.
        super.overridePendingTransition(0, 0);
    }
}
