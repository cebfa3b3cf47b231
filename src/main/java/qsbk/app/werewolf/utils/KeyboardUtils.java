package qsbk.app.werewolf.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helpers. build() returns the shared watcher, which tracks whether the keyboard is
 * up from the layout passes of the activity given to setOnKeyboadHiddenChangedListener.
 */
public class KeyboardUtils {
    private static final KeyboardUtils sInstance = new KeyboardUtils();
    private boolean mKeyboardHide = true;
    private int mLastCovered = -1;

    public interface KeyboardChangedListener {
        /**
         * The keyboard is down and the height covered at the bottom (the navigation bar) changed.
         */
        void onNavigationBarChanged(int bottomMargin, int bottomBarHeight);

        /**
         * heightDiffer and bottomBarHeight are the height now covered at the bottom of the window;
         * hasDecorFullscreen is true when the keyboard has just gone down.
         */
        void onSoftKeyboardHiddenChanged(int heightDiffer, int bottomBarHeight, boolean hasDecorFullscreen);
    }

    public static KeyboardUtils build() {
        return sInstance;
    }

    public boolean isKeyboardHide() {
        return mKeyboardHide;
    }

    /**
     * A covered height of more than a quarter of the window counts as the keyboard being up.
     */
    public void setOnKeyboadHiddenChangedListener(Activity activity, final KeyboardChangedListener listener) {
        if (activity == null || listener == null) {
            return;
        }
        final View decor = activity.getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                decor.getWindowVisibleDisplayFrame(frame);
                int covered = Math.max(0, decor.getHeight() - frame.bottom);
                boolean hide = covered < decor.getHeight() / 4;
                if (hide != mKeyboardHide) {
                    mKeyboardHide = hide;
                    mLastCovered = covered;
                    listener.onSoftKeyboardHiddenChanged(covered, covered, hide);
                } else if (hide && covered != mLastCovered) {
                    mLastCovered = covered;
                    listener.onNavigationBarChanged(covered, covered);
                }
            }
        });
    }

    public static void hideSoftInput(Context context) {
        if (context instanceof Activity) {
            View view = ((Activity) context).getCurrentFocus();
            if (view == null) {
                view = ((Activity) context).getWindow().getDecorView();
            }
            imm(context).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftInput(Context context) {
        View view = context instanceof Activity ? ((Activity) context).getCurrentFocus() : null;
        if (view != null) {
            imm(context).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else if (context != null) {
            imm(context).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public static void toggleSoftInput(Context context) {
        if (context != null) {
            imm(context).toggleSoftInput(0, 0);
        }
    }

    private static InputMethodManager imm(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
