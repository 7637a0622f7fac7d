/*
 * Paints the insetForeground drawable over the strips of a RelativeLayout that the system window
 * insets cover, on top of the children. fitSystemWindows stores the latest insets and turns
 * drawing on only when a drawable exists. draw then paints the top, bottom, left and right strips
 * from those insets. The attach and detach hooks bind the drawable's callback to this view.
 */
package com.dalvitix.dev28.hymnplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

	private Drawable insetForeground;
	/**
	 * Reused for every strip, so draw allocates no rectangles per frame.
	 */
	private Rect tempRect = new Rect();
	private OnInsetsCallback insetsCallback;
	/**
	 * Null until the first fitSystemWindows call; draw paints nothing before then.
	 */
	private Rect lastInsets;

	public interface OnInsetsCallback {
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Reads the ScrimInsetsFrameLayout styleable, so the same insetForeground attribute
		// configures this layout.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) {
			return;
		}
		insetForeground = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();

		// The layout's own drawing stays off until fitSystemWindows supplies insets to paint.
		setWillNotDraw(true);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// A copy is taken, so later changes to the passed Rect do not alter the stored insets.
		// super is not called, so no padding is applied, and returning true marks the insets
		// consumed.
		lastInsets = new Rect(insets);

		setWillNotDraw(insetForeground == null);
		ViewCompat.postInvalidateOnAnimation(this);

		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();

		// Example: in a 1080x1920 view with insets top 60, bottom 0, left 0 and right 90, the top
		// strip is 0,0 to 1080,60 and the right strip is 990,60 to 1080,1920. The side strips
		// start below the top strip, so the corner is painted only once.
		if (lastInsets != null && insetForeground != null) {
			final int count = canvas.save();
			// Shifting by the scroll offsets keeps the strips on the visible edges when the
			// content is scrolled.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			tempRect.set(0, 0, width, lastInsets.top);
			insetForeground.setBounds(tempRect);
			insetForeground.draw(canvas);

			// Bottom
			tempRect.set(0, height - lastInsets.bottom, width, height);
			insetForeground.setBounds(tempRect);
			insetForeground.draw(canvas);

			// Left
			tempRect.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
			insetForeground.setBounds(tempRect);
			insetForeground.draw(canvas);

			// Right
			tempRect.set(width - lastInsets.right, lastInsets.top,
							width, height - lastInsets.bottom);
			insetForeground.setBounds(tempRect);
			insetForeground.draw(canvas);

			canvas.restoreToCount(count);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The callback lets the drawable request redraws of this view. It is cleared on detach so
		// the drawable keeps no reference to a detached view.
		if (insetForeground != null) insetForeground.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (insetForeground != null) insetForeground.setCallback(null);
	}

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}
}
