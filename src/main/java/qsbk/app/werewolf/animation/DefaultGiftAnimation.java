/*
 * Plays the default gift on the large gift layout: loadAnim fetches the bitmap, fills and shows
 * the name labels, and runs a progress value from 0 to 1. Each animation step stores the progress
 * and invalidates the layout, which calls onDraw to scale and fade the bitmap. At the end the
 * labels are hidden and the turn goes back to the layout, while releaseResource stops the animator
 * without that end callback.
 */
package qsbk.app.werewolf.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.model.GiftMessage;

/**
 * The built-in animation of the default gift (id 0): the default gift picture grows in at the
 * centre, stays with the sender's name and the gift text, and fades out after 2.5 s.
 */
public class DefaultGiftAnimation extends GiftAnimation {
    public static final long GIFT_ID = 0;
    private static final long DURATION = 2500;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap mBitmap;
    private ValueAnimator mAnimator;
    /**
     * Fraction of the animation from 0 to 1, written by the update listener and read by onDraw.
     */
    private float mProgress;

    @Override
    public long getGiftId() {
        return GIFT_ID;
    }

    @Override
    public void loadAnim(final GiftMessage message) {
        mBitmap = mLayout.getGiftBitmap(R.drawable.live_gift_default);
        // If the layout reports the bitmap unusable, no labels or animator are set up for this
        // message.
        if (mLayout.termAnimIfBitmapInvalid(message, mBitmap)) {
            return;
        }
        mLayout.tvUserName.setText(message.getUserName());
        mLayout.tvGiftName.setText(message.getGiftContent());
        mLayout.tvUserName.setVisibility(View.VISIBLE);
        mLayout.tvGiftName.setVisibility(View.VISIBLE);
        mLayout.mUserInfoLayout.setVisibility(View.VISIBLE);
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (float) animation.getAnimatedValue();
                // releaseResource can clear the layout while frames are still pending, so each
                // callback checks it first.
                if (mLayout != null) {
                    mLayout.invalidate();
                }
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mLayout != null) {
                    mLayout.tvUserName.setVisibility(View.GONE);
                    mLayout.tvGiftName.setVisibility(View.GONE);
                    // This message's end is reported before the next animation is posted, and the
                    // final redraw at progress 1 paints the bitmap fully transparent.
                    mLayout.onLargeAnimEnd(message);
                    mLayout.postNextAnim();
                    mLayout.invalidate();
                }
            }
        });
        mAnimator.start();
    }

    /**
     * Grows from half size during the first quarter and fades out during the last fifth.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (mBitmap == null || mBitmap.isRecycled() || mLayout == null) {
            return;
        }
        // Full size is reached at progress 0.25; e.g. progress 0.1 gives 0.5 + 0.5 × 0.4 = 0.7.
        float scale = 0.5f + 0.5f * Math.min(1f, mProgress * 4);
        // Alpha stays 255 until progress 0.8 and then falls linearly; e.g. at 0.9, (1 − 0.9) × 5 =
        // 0.5 gives 127.
        mPaint.setAlpha((int) (255 * Math.min(1f, (1f - mProgress) * 5)));
        canvas.save();
        // Moving the origin to the layout's centre and then offsetting by half the bitmap keeps
        // the scaling centred on the picture.
        canvas.translate(mLayout.getWidth() / 2f, mLayout.getHeight() / 2f);
        canvas.scale(scale, scale);
        canvas.drawBitmap(mBitmap, -mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f, mPaint);
        canvas.restore();
    }

    @Override
    public void releaseResource() {
        if (mAnimator != null) {
            // Listeners go first because cancel would otherwise fire onAnimationEnd and post the
            // next animation.
            mAnimator.removeAllListeners();
            mAnimator.cancel();
            mAnimator = null;
        }
        mBitmap = null;
        super.releaseResource();
    }
}
