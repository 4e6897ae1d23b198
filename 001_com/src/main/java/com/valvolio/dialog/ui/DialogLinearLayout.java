/*
 * A LinearLayout for dialog content that limits its size to the screen. Each measure pass first
 * sets the minimum width to a resource-given share of the display width. It then measures the
 * children with at-most specs: the screen width minus both margins, and the screen height minus
 * the top of the visible frame and both margins. The display, the resources and the margin are
 * read once at construction.
 */
package com.valvolio.dialog.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.valvolio.wps.R;

public class DialogLinearLayout extends LinearLayout {
	private int minimumWidth;
	private int margin;
	private Display display;
	private Resources resources;

	public DialogLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFromResources();
	}

	public DialogLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromResources();
	}

	public DialogLinearLayout(Context context) {
		super(context);
		initFromResources();
	}

	private void updateMinimumWidth() {
		// Multiplying before dividing keeps integer precision: a 720-pixel display and a resource
		// value of 80 give 720 * 80 / 100 = 576.
		int width = display.getWidth()
				* resources.getInteger(R.integer.d) / 100;
		// getMinimumWidth returns the cached field, so setMinimumWidth is only called when the
		// value changes.
		if (this.getMinimumWidth() != width) {
			this.minimumWidth = width;
			this.setMinimumWidth(this.minimumWidth);
		}
	}

	// measures at most the screen size minus the margins
	@SuppressLint("WrongCall")
	private void measureDialog(int widthMeasureSpec, int heightMeasureSpec) {
		// The incoming specs are ignored; for example, a 1080-pixel display and a 24-pixel margin
		// cap the width at 1032.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(display.getWidth()
				- margin * 2, MeasureSpec.AT_MOST);
		Rect rect = new Rect();
		getWindowVisibleDisplayFrame(rect);
		// rect.top is where the visible window frame starts, so the space above it is not counted.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(display.getHeight()
				- rect.top - margin * 2, MeasureSpec.AT_MOST);

		setMeasuredDimension(widthMeasureSpec & MEASURED_SIZE_MASK,
				heightMeasureSpec & MEASURED_SIZE_MASK);
		// super.onMeasure measures the children within these caps and sets the final measured
		// size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void initFromResources() {
		resources = getContext().getResources();
		display = ((WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		margin = (int) resources.getDimension(R.dimen.b0);
	}

	@Override
	public int getMinimumWidth() {
		return minimumWidth;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		updateMinimumWidth();
		measureDialog(widthMeasureSpec, heightMeasureSpec);
	}
}
