/*
 * Draws an indeterminate progress strip: bars along the top edge that slide and stretch over a
 * faint fading gradient. A looping ValueAnimator moves t from 1 to 2 and redraws on each frame.
 * onLayout derives the loop duration and bar count from the width, and visibility or window
 * attachment starts or stops the animator.
 */
package com.zaldenex.filemanager.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import com.vkkarthiapp.filemanager.R;

public class RefreshProgressBar extends View {

	private final float density;

	private final Paint paint = new Paint();
	private final GradientDrawable gradient;

	private final ValueAnimator animator;

	private int barCount;
	private final int barHeight, barOffset;
	private final int color;

	private static class ExponentialInterpolator implements Interpolator {
		public float getInterpolation(float t) {
			// Maps a fraction from 0 to 1 onto 2^t − 1, which also runs from 0 to 1, so each cycle
			// starts slow and speeds up.
			return (float) Math.pow(2, t) - 1;
		}
	}

	public RefreshProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RefreshProgressBar);
		try {
			// When the attributes are absent, the defaults are holo light blue, a 4 dp bar height
			// and a 3 dp bar offset.
			color = a.getColor(0,
					context.getResources().getColor(
							android.R.color.holo_blue_light));
			barHeight = a.getDimensionPixelSize(
					1,
					Math.round(4 * density));
			barOffset = a.getDimensionPixelSize(
					2,
					Math.round(3 * density));
		} finally {
			a.recycle();
		}

		animator = new ValueAnimator();
		animator.setFloatValues(1f, 2f);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setInterpolator(new ExponentialInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				invalidate();
			}
		});

		paint.setColor(color);
		gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				(color & 0xFFFFFF) | 0x22000000, 0x00000000 });
	}

	public RefreshProgressBar(Context context) {
		this(context, null);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (changed) {
			int w = getWidth();

			gradient.setBounds(0, barHeight, w, getHeight() - barHeight);
			// Width is counted in 320 dp units. At 640 px and density 2, progress is 1, giving
			// 1500 ms and 5 bars. At 1280 px, progress is 2, giving 1950 ms and (int)5.5 = 5 bars.
			float progress = w / density / 320;
			animator.setDuration((int) (1500 * (1 + 0.3f * (progress - 1))));
			barCount = (int) (5 * (1 + 0.1f * (progress - 1)));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (animator.isStarted()) {
			gradient.draw(canvas);

			final float t = (Float) animator.getAnimatedValue();
			final int w = getWidth();
			// Shift binds looser than subtraction, so this is w >> (barCount - 1); with w 640 and
			// 5 bars, fuzz is 40. With t 1 and barOffset 6, bar 0 spans 286 to 640, bar 1 spans
			// 126 to 280, and bar 2 spans 46 to 120.
			final int fuzz = w >> barCount - 1;

			for (int i = 0; i < barCount; i++) {
				final float x = t * (w >> i + 1);
				final float r = i == 0 ? w + fuzz : 2 * x;
				canvas.drawRect(x + barOffset - fuzz, 0, r - fuzz, barHeight,
						paint);
			}
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == VISIBLE) {
			startAnimation();
		} else {
			stopAnimation();
		}
	}

	private void startAnimation() {
		if (animator != null) {
			animator.start();
		}
	}

	private void stopAnimation() {
		if (animator != null) {
			animator.cancel();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The isStarted check avoids restarting a loop that onVisibilityChanged has already
		// started.
		if (getVisibility() == VISIBLE && !animator.isStarted()) {
			startAnimation();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnimation();
		super.onDetachedFromWindow();
	}



}
