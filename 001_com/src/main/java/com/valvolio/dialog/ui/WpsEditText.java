/*
 * An EditText that, after its normal drawing, paints a two-pixel bar across its bottom edge in a
 * resource color.
 */
package com.valvolio.dialog.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import com.valvolio.wps.R;

public class WpsEditText extends EditText {
	private Paint paint;
	private Context context;

	public WpsEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		paint = new Paint();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The color is read from resources on every draw rather than cached.
		paint.setColor(context.getResources().getColor(R.color.ax));

		canvas.drawRect(0, getHeight() - 2, getWidth(), getHeight(), paint);
	}
}
