/*
 * Draws a battery fill bar whose length follows mPower. The bar is white above 20 and red at 20 or
 * below, and a charging icon is stretched over the inner area while charging. register attaches a
 * receiver for battery-change broadcasts; the receiver converts level and scale to a percentage
 * and calls setPower, which triggers a redraw. Because that broadcast is sticky, registering
 * delivers the current state at once. register and unregister must be paired on the same context.
 */
package qsbk.app.werewolf.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.werewolf.R;

/**
 * 自定义电池电量视图
 */
public class BatteryView extends View {

    /**
     * Set only by the battery receiver, and read on the next draw.
     */
    private boolean isCharging;//是否处于充电中
    private int mPower;//电池电量[0,100]
    private Paint mPaint;
    /**
     * These three values are raw pixels, not dp.
     */
    private int battery_head_width;
    private int battery_head_height;
    private int battery_inside_margin;
    private Bitmap chargingBitmap;

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BatteryView(Context context) {
        this(context, null);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        mPower = 100;
        battery_head_width = 5;
        battery_head_height = 6;
        battery_inside_margin = 6;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        chargingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_charging);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The head width is taken off the right side, so the fill never reaches the battery head
        // area.
        int width = getMeasuredWidth() - battery_head_width;
        int height = getMeasuredHeight();
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        float scale = mPower / 100f;
        if (mPower > 20) {
            mPaint.setColor(Color.WHITE);
        } else {
            mPaint.setColor(Color.RED);
        }
        // At 0 % nothing is drawn, not even the charging icon.
        if (scale != 0) {
            int startX = battery_inside_margin;
            int startY = battery_inside_margin;
            // For example, a measured width of 65 gives width 60 and an inner span of 60 - 12 =
            // 48; at 50 % the fill runs from x = 6 to 24 + 6 = 30.
            int stopX = (int) (scale * (width - battery_inside_margin * 2)) + startX;
            int stopY = height - battery_inside_margin;
            Rect rect = new Rect(startX, startY, stopX, stopY);
            canvas.drawRect(rect, mPaint);
            if (isCharging) {
                // The icon spans the full inner width, whatever the charge level.
                stopX = width - battery_inside_margin * 2 + startX;
                rect = new Rect(startX, startY, stopX, stopY);
                canvas.drawBitmap(chargingBitmap, null, rect, null);
            }
        }

    }

    public void setPower(int power) {
        mPower = power;
        // Only negative values are clamped, to 0.
        if (mPower < 0) {
            mPower = 0;
        }
        invalidate();
    }

    public void register() {
        getContext().registerReceiver(batteryChangedReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void unregister() {
        getContext().unregisterReceiver(batteryChangedReceiver);
    }

    private BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Normalises to percent. For example, level 45 with scale 50 gives 90.
                level = (level * 100) / scale;
                setPower(level);
            }
        }
    };
}
