/*
 * Subclasses supply a layout and two setup steps and may override the window choices; onCreate
 * applies them in a fixed order before handing over to the subclass. The main-thread Handler lets
 * a dialog run delayed work on the UI thread.
 */
package qsbk.app.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import qsbk.app.core.utils.ScreenUtils;

/**
 * Base dialog: sets getLayoutId() as content, sizes the window (width factor of the screen
 * width, 0 for wrap content), places it by getGravity() with getDimAmount() dim behind, then runs
 * initView() and initData().
 */
public abstract class BaseDialog extends Dialog {
    protected Context context;
    protected final Handler mHandler = new Handler(Looper.getMainLooper());

    public BaseDialog(Context context) {
        this(context, 0);
    }

    public BaseDialog(Context context, int themeResId) {
        // A themeResId of 0 lets Dialog pick the context's default dialog theme.
        super(context, themeResId);
        this.context = context;
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    protected int getGravity() {
        return Gravity.CENTER;
    }

    protected boolean cancelOutside() {
        return true;
    }

    protected float getDimAmount() {
        return 0.5f;
    }

    protected float getWidthFactor() {
        return 1f;
    }

    protected Drawable getBackgroundDrawable() {
        return new ColorDrawable(Color.TRANSPARENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            float factor = getWidthFactor();
            // A factor of 0.8 on a 1080 px wide screen gives 864 px; a factor of 0 or less leaves
            // the width to the content.
            params.width = factor > 0 ? (int) (factor * ScreenUtils.getScreenWidth()) : WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = getGravity();
            params.dimAmount = getDimAmount();
            window.setAttributes(params);
            // Without FLAG_DIM_BEHIND, the dimAmount set above has no visible effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            Drawable background = getBackgroundDrawable();
            // Returning null keeps the theme's own window background. The default transparent one
            // lets the layout draw its own shape.
            if (background != null) {
                window.setBackgroundDrawable(background);
            }
        }
        setCanceledOnTouchOutside(cancelOutside());
        // initView runs first, so initData can rely on views already found with $.
        initView();
        initData();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T $(int id) {
        // Unchecked cast: asking for the wrong view type fails with a ClassCastException where the
        // result is assigned, and a missing id gives null.
        return (T) findViewById(id);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }
}
