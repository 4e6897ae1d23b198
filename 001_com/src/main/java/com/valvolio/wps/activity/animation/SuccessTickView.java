/*
 * Draws a check mark as two rounded bars on a canvas rotated 45 degrees around the view's centre,
 * and animates it by changing the bar lengths. The final size fields are converted through dp when
 * the object is built; dp caches the display density on its first call. animateTick sets both
 * lengths to zero and starts an Animation whose applyTransformation updates leftStroke,
 * rightStroke and inFirstStroke. Each invalidate then makes draw read those fields and recompute
 * tickX from the current view size.
 */
package com.valvolio.wps.activity.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.valvolio.wps.R;

public class SuccessTickView extends View {

	private Paint paint;
	/**
	 * -1 means the density has not been read yet; dp fills it in on its first call, which happens
	 * while the fields below are initialized.
	 */
	private float density = -1;
	private final float cornerRadius = dp(1.2f);
	private final float strokeWidth = dp(9);
	private final float shortStroke = dp(45);
	private final float longStroke = dp(75);
	private final float minStroke = dp(3.3f);
	private final float maxLongStroke = longStroke + dp(6.7f);

	/**
	 * The target length of the short bar while it grows. draw sets it from the view width, so it
	 * is 0 until the first draw.
	 */
	private float tickX;
	
	/**
	 * When true, the short bar is anchored at x=0 and grows to the right; otherwise it is anchored
	 * at the joint and extends to the left.
	 */
	private boolean inFirstStroke;

	private float leftStroke;
	private float rightStroke;

	public SuccessTickView(Context context) {
		super(context);
		initPaint();
	}

	public SuccessTickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint();
		paint.setColor(getResources().getColor(R.color.d1));

		leftStroke = shortStroke;
		rightStroke = longStroke;

		inFirstStroke = false;
	}

	public float dp(float value) {
		if (density == -1) {
			density = getResources().getDisplayMetrics().density;
		}
		// The 0.5 is added to the float result without truncation, so at density 2.0, dp(9)
		// returns 18.5.
		return density * value + 0.5f;
	}

	public void animateTick() {
		leftStroke = 0;
		rightStroke = 0;
		invalidate();

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				super.applyTransformation(interpolatedTime, t);

				// Before 0.54 nothing changes. From 0.54 to 0.7 the short bar grows to tickX (at
				// 0.62 it is tickX*0.5), and the long bar starts at 0.65. From 0.7 to 0.84 the
				// short bar shrinks, but never below minStroke, while the long bar reaches
				// maxLongStroke. From 0.84 to 1 both settle at shortStroke and longStroke.
				if (0.54 < interpolatedTime && 0.7 >= interpolatedTime) {
					inFirstStroke = true;
					leftStroke = tickX * ((interpolatedTime - 0.54f) / 0.16f);
					if (0.65 < interpolatedTime)
						rightStroke = maxLongStroke * ((interpolatedTime - 0.65f) / 0.19f);
					invalidate();
				} else if (0.7 < interpolatedTime && 0.84 >= interpolatedTime) {
					inFirstStroke = false;
					leftStroke = tickX * (1.f - (interpolatedTime - 0.7f) / 0.14f);
					leftStroke = leftStroke < minStroke ? minStroke : leftStroke;
					rightStroke = maxLongStroke * ((interpolatedTime - 0.65f) / 0.19f);
					invalidate();
				} else if (0.84 < interpolatedTime && 1.0f >= interpolatedTime) {
					inFirstStroke = false;
					leftStroke = minStroke + (shortStroke - minStroke) * ((interpolatedTime - 0.84f) / 0.16f);
					rightStroke = longStroke + (maxLongStroke - longStroke) * (1 - (interpolatedTime - 0.84f) / 0.16f);
					invalidate();
				}
			}
		};
		animation.setDuration(750);
		// With the 100 ms offset, the tick finishes 850 ms after animateTick is called.
		animation.setStartOffset(100);
		startAnimation(animation);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int w = getWidth();
		int h = getHeight();

		canvas.rotate(45, w / 2, h / 2);

		// Example: a width of 200 gives startX 166, and a height of 140 gives startY 100.
		int startX = (int) (w / 1.2);
		int startY = (int) (h / 1.4);
		tickX = ((startX + shortStroke) / 2) + strokeWidth - 1;

		RectF r = new RectF();

		if (inFirstStroke) {
			r.left = 0;
			r.right = r.left + leftStroke;
			r.top = (startY + longStroke) / 2;
			r.bottom = r.top + strokeWidth;
		} else {
			r.right = ((startX + shortStroke) / 2) + strokeWidth - 1;
			r.left = r.right - leftStroke;
			r.top = (startY + longStroke) / 2;
			r.bottom = r.top + strokeWidth;
		}

		canvas.drawRoundRect(r, cornerRadius, cornerRadius, paint);

		r = new RectF();

		// The long bar spans the same x range as the joint end of the short bar, so the two
		// overlap at the corner; it grows upward from its fixed bottom by rightStroke.
		r.bottom = ((startY + longStroke) / 2) + strokeWidth - 1;
		r.left = ((startX + shortStroke) / 2);
		r.right = r.left + strokeWidth;
		r.top = r.bottom - rightStroke;

		canvas.drawRoundRect(r, cornerRadius, cornerRadius, paint);
	}
}
