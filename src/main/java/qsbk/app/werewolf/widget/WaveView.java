/*
 * Animates a filled wave: a row of quadratic Bézier crests and troughs shifts right by mOffset
 * while its baseline sinks, and everything below the curve is filled with the wave color.
 * startAnim drives setOffset from 0 to one wavelength over two seconds, and the listener fires
 * when the offset reaches the full wavelength. onSizeChanged must run before drawing so that the
 * size, wave count and baseline are known.
 */
package qsbk.app.werewolf.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import qsbk.app.werewolf.R;
import qsbk.app.werewolf.utils.AppHelper;

public class WaveView extends View{
    private Path mPath, mClipPath;
    private Paint mPaint;

    private int mWaveLength;
    private int mWaveHeight;

    private int mWaveCount;
    private int mOffset;

    private int mViewHeight, mViewWidth;
    private int mCenterWave;
    private int mWaveColor;
    private ValueAnimator mAnimator;
    private WaveEndListener mListener;
    public final static int ANIM_DURATION = 2000;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, 0);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WaveView, defStyleAttr, 0);
        mWaveLength = a.getDimensionPixelSize(0,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics()));
        mWaveHeight = a.getDimensionPixelSize(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
        mWaveColor = a.getColor(2, AppHelper.getColor(R.color.wave_color));
        a.recycle();

        mPath = new Path();
        mClipPath = new Path();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(mWaveColor);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewHeight = h;
        mViewWidth = w;
        // Integer division happens first, then rounding. A 1080 px width with a 480 px wavelength
        // gives 2 + 1.5 = 3.5, rounded to 4 waves. The count is always one more than whole
        // wavelengths in the width, so the curve reaches the right edge at any offset.
        mWaveCount = (int) Math.round(mViewWidth / mWaveLength + 1.5);
        mCenterWave = mWaveHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rounded left-edge clip is only applied when the view is taller than the wave
        // amplitude.
        if(mViewHeight > mWaveHeight){
            clipCicle(canvas);
        }
        //贝塞尔曲线，二阶曲线，第一个点为控制点，第二个点为终点
        //前半个控制点终点， 后半个控制点终点
        mPath.reset();
        mPath.moveTo(-mWaveLength, mCenterWave);
        // Each pass adds one full wavelength, all shifted by mOffset. The curve bends toward a
        // crest control point mWaveHeight above the baseline and returns to it at half a
        // wavelength. It then bends toward a trough control point and returns again.
        for(int i  =0; i < mWaveCount; i++) {
            //前半个波峰或波谷的控制点和终点
            mPath.quadTo((-mWaveLength * 3 / 4) + mWaveLength * i + mOffset, mCenterWave - mWaveHeight,
                    (-mWaveLength / 2) + mWaveLength * i + mOffset, mCenterWave);
            //后半个波峰或波谷的控制点和终点
            mPath.quadTo(-mWaveLength / 4 + mWaveLength * i + mOffset, mCenterWave + mWaveHeight,
                    mOffset + mWaveLength * i , mCenterWave);
        }
        //构建填充采色区域
        mPath.lineTo(mViewWidth, mViewHeight);
        // After the last wave the path drops to the bottom-right and bottom-left corners, so
        // closing it fills the area under the curve.
        mPath.lineTo(0, mViewHeight);
        mPath.close();

        canvas.drawPath(mPath, mPaint);
    }

    private void clipCicle(Canvas canvas){
        mClipPath.reset();
        // Draws a left half-circle of diameter mViewHeight from the bottom (90°) through the left
        // side to the top, then the right edge. The wave is thereby clipped to a shape with a
        // rounded left end.
        mClipPath. addArc(new RectF(0f, 0f, mViewHeight, mViewHeight), 90, 180);
        mClipPath.lineTo(mViewWidth, 0);
        mClipPath.lineTo(mViewWidth, mViewHeight);
        mClipPath.close();
        canvas.clipPath(mClipPath);

    }


    public void setOffset(int offset){
        mOffset = offset;
        // The baseline moves linearly with the offset. With a 300 px view and a 30 px wave height
        // it is 0 at offset 0 and 330 at a full wavelength, taking the wave from the top edge to
        // below the bottom.
        mCenterWave = (mViewHeight + mWaveHeight) * offset / mWaveLength;
        postInvalidate();
        // The listener fires only when the offset equals the wavelength exactly, which is the
        // animator's end value.
        if(offset == mWaveLength && mListener != null){
            mListener.onWaveEnd();
        }
    }

    public void startAnim(){
        // Cancels any existing animation and resets the offset before a new animator replaces it.
        if(mAnimator != null){
            mOffset = 0;
            mAnimator.cancel();
        }

        setVisibility(VISIBLE);
        mAnimator = ValueAnimator.ofInt(0, mWaveLength);
        mAnimator.setDuration(ANIM_DURATION);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                setOffset(value);

            }
        });
        mAnimator.start();
    }

    public void setListener(WaveEndListener listener) {
        mListener = listener;
    }

    public interface WaveEndListener{
        void onWaveEnd();
    }
}
