/*
 * Draws a glowing outline in two passes. The first pass strokes a circle (type 0) or a rounded
 * rectangle (any other type) in the configured color. The second pass fills the same shape with an
 * outer BlurMaskFilter, so a halo spreads outside the outline. Attributes are read once at
 * construction, and onDraw recomputes the geometry from the current size on every pass. Software
 * layering is requested because BlurMaskFilter is not drawn on hardware-accelerated layers.
 */
package qsbk.app.werewolf.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import qsbk.app.werewolf.R;

public class ShadowBlurView extends View{

	private int blurColor = Color.RED;
													
	private float blurRadius = 10;												
	private float blurBorder = 6;												
	private int blurType = 0;													

	public ShadowBlurView(Context context) {
		this(context, null);
	}

	public ShadowBlurView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShadowBlurView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs,defStyle);
	}
	
	/**
	 * Styleable indices 0 to 3 feed color, radius, border and type. A missing attribute keeps the
	 * field's default, except type, which falls back to 0 (circle).
	 */
	private void init(AttributeSet attrs, int defStyle){
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ShadowBlur, defStyle, 0);
		blurColor = a.getColor(0, blurColor);
		blurBorder = a.getDimension(2, blurBorder);
		blurRadius = a.getDimension(1, blurRadius);
		blurType = a.getInt(3, 0);
		a.recycle();
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}
	
	@Override
	public void onVisibilityAggregated(boolean isVisible) {
		super.onVisibilityAggregated(isVisible);
		// Reapplies the software layer each time the view becomes visible, so the blur keeps
		// rendering.
		if(isVisible){
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
	}
	

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width  = getWidth();
		float height = getHeight();

		float radius;
		// The circle fits the shorter side. For example, 200x100 with no padding and blurRadius 10
		// gives 100/2 - 10 = 40, which leaves room for the glow.
		if(width > height){
			radius = height / 2 - getPaddingTop() - getPaddingBottom() - blurRadius;
		}else{
			radius = width / 2 - getPaddingLeft() - getPaddingRight() - blurRadius;
		}
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(blurColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(blurBorder);
		if(blurType==0){
			canvas.drawCircle(width/2,height/2, radius, paint);
		}else{
			// Insets the rectangle by the border width on each side and uses blurRadius as its
			// corner radius.
			canvas.drawRoundRect(new RectF(blurBorder, blurBorder, width-blurBorder, height-blurBorder), blurRadius, blurRadius,paint);
		}
		
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		// OUTER blurs only outside the shape, so this pass adds a halo without covering the
		// stroked outline.
		paint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.OUTER));
		if(blurType==0){
			canvas.drawCircle(width/2,height/2, radius, paint);
		}else{
			canvas.drawRoundRect(new RectF(blurBorder, blurBorder, width-blurBorder, height-blurBorder), blurRadius, blurRadius,paint);
		}
	}
}
