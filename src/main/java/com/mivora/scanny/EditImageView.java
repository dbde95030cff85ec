/*
 * An ImageView for one page. It keeps the last non-null bitmap it was given, can replace it with a
 * rotated mutable copy, and turns horizontal swipes into next or prev calls on the EditImage set
 * through setParent.
 */
package com.mivora.scanny;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the page in the viewer. A horizontal swipe asks the parent for the next page (to the left)
 * or the previous one (to the right).
 */
public class EditImageView extends ImageView {
	/**
	 * The page bitmap; a null set clears the display but keeps this, as in EditPageView.
	 */
	private Bitmap bitmap;
	private EditImage parent;
	/**
	 * The touch-down position is kept until ACTION_UP to measure the swipe.
	 */
	private float downX, downY;

	public EditImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// FIT_CENTER shows the whole page scaled inside the view without distortion.
		setScaleType(ScaleType.FIT_CENTER);
	}

	public void setParent(EditImage edit) {
		parent = edit;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if (bm != null)
			bitmap = bm;
	}

	/**
	 * newPage is true when another page replaces the shown one; both are shown alike.
	 */
	public void setImageBitmap(Bitmap bm, boolean newPage) {
		setImageBitmap(bm);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Replaces the bitmap with a mutable copy turned by angle degrees clockwise.
	 */
	public void rotate(float angle) {
		Matrix m = new Matrix();
		m.postRotate(angle);
		// A bitmap must already be set. The filter flag smooths the turned pixels, and width and
		// height swap for 90 and 270 degrees.
		Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		// createBitmap can return the source itself or an immutable bitmap; the copy ensures the
		// page can be written to.
		if (bm == bitmap || !bm.isMutable())
			bm = bm.copy(bm.getConfig(), true);
		setImageBitmap(bm);
	}

	/**
	 * A swipe is a horizontal move of more than a fifth of the view's width between down and up.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - downX;
			// The width is divided as an int: a 1000-pixel view needs a move of more than 200
			// pixels, and the move must be more horizontal than vertical.
			if (Math.abs(dx) > getWidth() / 5 && Math.abs(dx) > Math.abs(event.getY() - downY) && parent != null) {
				if (dx < 0)
					parent.next();
				else
					parent.prev();
			}
			break;
		}
		// Returning true keeps the whole gesture in this view, so ACTION_UP always arrives.
		return true;
	}
}
