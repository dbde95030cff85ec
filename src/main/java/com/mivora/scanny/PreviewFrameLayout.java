/*
 * Sizes the camera preview frame to a fixed aspect ratio. setAspectRatio stores the ratio and asks
 * for a new layout, and onMeasure shrinks one side of the offered size to match before the
 * children are measured.
 */
package com.mivora.scanny;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame of the camera preview: it takes the largest size of the given width/height ratio that
 * fits the space it is offered, so the preview inside is not stretched.
 */
public class PreviewFrameLayout extends FrameLayout {
	private double aspectRatio = 0;

	public PreviewFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * For example 1.333 for a 640x480 preview; 0 or less keeps the offered size.
	 */
	public void setAspectRatio(double ratio) {
		// A layout is requested only when the ratio actually changes.
		if (aspectRatio != ratio) {
			aspectRatio = ratio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Without a ratio, or when the offered size is zero, the specs pass through unchanged.
		if (aspectRatio > 0 && width > 0 && height > 0) {
			// A 1000x600 space and a ratio of 1.333 give 800x600.
			if (width > height * aspectRatio)
				width = (int) Math.round(height * aspectRatio);
			else
				height = (int) Math.round(width / aspectRatio);
			// Both sides are passed on as EXACTLY, so the children get the fitted size. A tall
			// space works the other way: 600x1000 at 1.333 keeps the width and gives 600x450.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
