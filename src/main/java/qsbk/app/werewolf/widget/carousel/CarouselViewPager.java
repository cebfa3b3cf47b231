/*
 * ViewPager that moves forward one page every four seconds. A single-thread scheduler, created on
 * attach and shut down on detach or on a DESTROY tick, posts each page change to the UI thread.
 * The touch callbacks record whether a finger is down and when it last pressed or moved, and a
 * tick skips the change while touching or within 2 s of that time.
 */
package qsbk.app.werewolf.widget.carousel;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import qsbk.app.core.utils.Logger;

/**
 * 轮播的ViewPager
 */
public class CarouselViewPager extends ViewPager {
    private ScheduledExecutorService mCarouselTimer;

    /*
    正常轮播
     */
    public static final int RESUME = 0;
    /*
    被暂停
     */
    public static final int PAUSE = 1;
    /*
    被销毁了
     */
    public static final int DESTROY = 2;
    /**
     * Written by setLifeCycle on the caller's thread and read by the timer task on its background
     * thread. PAUSE skips ticks but keeps the timer alive.
     */
    private int mLifeCycle = RESUME;

    /**
     * True from an intercepted down or move until an up or cancel reaches either touch callback;
     * mTouchingTime holds the wall-clock time of the last such down or move.
     */
    private boolean mIsTouching = false;
    private long mTouchingTime = 0;

    private float xDown;
    private float yDown;
    private float xDiff;
    private float yDiff;

    /**
     * Four seconds, used both as the first delay and as the period between ticks.
     */
    private final long mScheduledTime = 4 * 1000;

    public CarouselViewPager(Context context) {
        super(context);
    }

    public CarouselViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLifeCycle(int lifeCycle) {
        mLifeCycle = lifeCycle;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Requested on every event so that an enclosing scrolling parent does not take over the
        // swipe.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Logger.d("banner", "onTouchEvent:" + ev.getAction());
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsTouching = false;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Logger.d("banner", "onInterceptTouchEvent:" + ev.getAction());
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xDown = ev.getX();
                yDown = ev.getY();
            // ACTION_DOWN has no break, so a press also marks touching and stamps the time; the
            // diffs are zero at that point.
            case MotionEvent.ACTION_MOVE:
                mIsTouching = true;
                mTouchingTime = System.currentTimeMillis();
                xDiff = Math.abs(ev.getX() - xDown);
                yDiff = Math.abs(ev.getY() - yDown);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsTouching = false;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttachToWindow = true;
        // Drops any earlier executor first, so a repeated attach does not keep an old timer
        // scheduling page changes.
        shutdownTimer();

        mCarouselTimer = Executors.newSingleThreadScheduledExecutor();
        mCarouselTimer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                switch (mLifeCycle) {
                    case RESUME:
                        //当前没有touch事件
                        if (!mIsTouching && getAdapter() != null && getAdapter().getCount() > 1) {
                            // The tick runs off the main thread, so the page change is posted to
                            // the view's UI thread.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // Rechecked on the UI thread: a touch at 10000 ms and a run at
                                    // 11500 ms gives 1500, which is not over 2000, so this tick is
                                    // skipped.
                                    if (System.currentTimeMillis() - mTouchingTime > 2000) {
                                        setCurrentItem(getCurrentItem() + 1);
                                    }
                                }
                            });
                        }
                        break;
                    case PAUSE:
                        break;
                    case DESTROY:
                        // Shuts the executor down from inside its own task; no further ticks run,
                        // and only a new attach creates another timer.
                        shutdownTimer();
                        break;
                    default:
                        break;
                }
            }
        }, mScheduledTime, mScheduledTime, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttachToWindow = false;
        shutdownTimer();
    }

    private boolean isAttachToWindow = false;

    private void shutdownTimer() {
        if (mCarouselTimer != null && !mCarouselTimer.isShutdown()) {
            mCarouselTimer.shutdown();
        }
        // Nulled even when already shut down, so the method can be called repeatedly from attach,
        // from detach and from the DESTROY tick.
        mCarouselTimer = null;
    }

    public boolean isAttachToWindow() {
        return isAttachToWindow;
    }
}
