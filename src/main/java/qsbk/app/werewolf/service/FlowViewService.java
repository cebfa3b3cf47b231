/*
 * Runs a floating FlowView in its own window while the service is alive. onCreate builds the
 * window parameters and adds the view near the top-right corner. After that the view drives the
 * service through the listener: updateViewLayout moves the window to the coordinates it reports,
 * and close stops the service. onDestroy then removes the view from the window manager.
 */
package qsbk.app.werewolf.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.ScreenUtils;
import qsbk.app.werewolf.widget.FlowView;

public class FlowViewService extends Service implements FlowView.FlowViewListener {

    private FlowView mFloatingView;

    private WindowManager mWindowManager;

    private WindowManager.LayoutParams wmParams;
    private static final String TAG = "FloatViewService";

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(TAG, "onCreate");
        createFloatView();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 创建悬浮窗
     */
    private void createFloatView() {
        wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);
        Logger.i(TAG, "mWindowManager--->" + mWindowManager);

        // A toast-type window is used for the overlay. Because FLAG_NOT_FOCUSABLE is set, touches
        // outside the view still reach the windows beneath it.
        wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        //设置图片格式，效果为背景透明
        wmParams.format = PixelFormat.RGBA_8888;
        //设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他window）
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        // 悬浮窗口以左上角为原点
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;

        // With LEFT|TOP gravity, x counts from the left edge. On a 1080 px wide screen at 3x
        // density, x is 1080 - 249 = 831.
        wmParams.x = ScreenUtils.getScreenWidth() - ScreenUtils.dp2Px(83);
        wmParams.y = 0;

        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        mFloatingView = new FlowView(this);
        mFloatingView.setFloatViewListener(this);

        // Removing first keeps a repeated addView from failing. When the view was never attached,
        // the thrown exception is only logged.
        try {
            mWindowManager.removeView(mFloatingView);
        } catch (Exception e) {
            Logger.i(TAG, "FlowingView not added");
        }

        try {
            mWindowManager.addView(mFloatingView, wmParams);
            // Measuring with UNSPECIFIED specs fills getMeasuredWidth/Height, which the log lines
            // below read.
            mFloatingView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.i(TAG, "Width/2--->" + mFloatingView.getMeasuredWidth() / 2);
        Logger.i(TAG, "Height/2--->" + mFloatingView.getMeasuredHeight() / 2);
    }


    /**
     * Called by FlowView with absolute window coordinates. Those coordinates are written into the
     * shared wmParams before the layout is reapplied.
     */
    @Override
    public void updateViewLayout(int x, int y) {
        wmParams.x = x;
        wmParams.y = y;
        try {
            mWindowManager.updateViewLayout(mFloatingView, wmParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeViewImmediate detaches the view synchronously before the service is gone. The
        // exception is caught because the earlier addView may have failed.
        if (mFloatingView != null) try {
            mWindowManager.removeViewImmediate(mFloatingView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
