package qsbk.app.werewolf.leonids;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.List;

import qsbk.app.werewolf.leonids.modifier.TimedModifier;

/**
 * One particle: a bitmap that moves in a straight line at constant speed and turns at a constant
 * rate from where it was emitted. Initializers set its starting values; modifiers change them
 * over its life.
 */
public class Particle {
    public float mScale = 1f;
    public int mAlpha = 255;
    public float mInitialRotation;
    public float mRotationSpeed;
    public float mSpeedX;
    public float mSpeedY;

    private final Bitmap mImage;
    private final Matrix mMatrix = new Matrix();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private float mCurrentX;
    private float mCurrentY;
    private float mRotation;
    private float mInitialX;
    private float mInitialY;
    private long mStartingMilisecond;
    private long mTimeToLive;
    private List<TimedModifier> mModifiers;

    public Particle(Bitmap image) {
        mImage = image;
    }

    /**
     * Places the particle centred on the emitter point at the given start time.
     */
    public void activate(long startingMilisecond, long timeToLive, float emitterX, float emitterY, List<TimedModifier> modifiers) {
        mStartingMilisecond = startingMilisecond;
        mTimeToLive = timeToLive;
        mInitialX = emitterX - mImage.getWidth() / 2f;
        mInitialY = emitterY - mImage.getHeight() / 2f;
        mModifiers = modifiers;
    }

    /**
     * Moves the particle to the given time (speeds are per millisecond, rotation speed per
     * second). Returns false once its time to live is over.
     */
    public boolean update(long miliseconds) {
        long age = miliseconds - mStartingMilisecond;
        if (age > mTimeToLive) {
            return false;
        }
        mCurrentX = mInitialX + mSpeedX * age;
        mCurrentY = mInitialY + mSpeedY * age;
        mRotation = mInitialRotation + mRotationSpeed * age / 1000;
        if (mModifiers != null) {
            for (TimedModifier modifier : mModifiers) {
                modifier.apply(this, age);
            }
        }
        return true;
    }

    public void draw(Canvas canvas) {
        float cx = mImage.getWidth() / 2f;
        float cy = mImage.getHeight() / 2f;
        mMatrix.reset();
        mMatrix.postRotate(mRotation, cx, cy);
        mMatrix.postScale(mScale, mScale, cx, cy);
        mMatrix.postTranslate(mCurrentX, mCurrentY);
        mPaint.setAlpha(mAlpha);
        canvas.drawBitmap(mImage, mMatrix, mPaint);
    }
}
