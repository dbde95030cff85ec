/*
 * A ListView that moves rows by dragging. onInterceptTouchEvent starts a drag when a press lands
 * on a row's grabber, onTouchEvent follows the finger and tracks the target row, and dispatchDraw
 * paints the bar over the rows. dragFrom decides which path each event takes: it is the dragged
 * position, or INVALID_POSITION when no drag is under way. The list reorders nothing itself; it
 * only calls drop.
 */
package com.mivora.scanny;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows are moved by dragging their grabber view. While a row is dragged, a bar of the
 * dragndrop_background follows the finger; on release the DropListener hears drop(from, to), to
 * being the row's new position counted after it is taken out of the list.
 */
public class DragDropListView extends ListView {
	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private final int grabberId;
	private Drawable dragBackground;
	private int dragFrom = INVALID_POSITION;
	/**
	 * dragY is the finger's y in list coordinates, and rowHeight is the dragged row's height,
	 * which sizes the bar and the scroll step.
	 */
	private int dragTo;
	private int dragY, rowHeight;

	public DragDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragDropListView);
		// The grabber id and the bar drawable come from the layout attributes. Without them,
		// R.id.grabber and a translucent blue are used.
		grabberId = a.getResourceId(R.styleable.DragDropListView_grabber, R.id.grabber);
		dragBackground = a.getDrawable(R.styleable.DragDropListView_dragndrop_background);
		if (dragBackground == null)
			dragBackground = new ColorDrawable(0x6033b5e5);
		// The TypedArray is recycled once both values are read.
		a.recycle();
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	/**
	 * Rows are only moved, never removed, by dragging (the layout's remove_mode is none).
	 */
	public void setRemoveListener(RemoveListener listener) {
	}

	/**
	 * A press on a row's grabber starts the drag; the list then takes all the touch events.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION) {
				// pointToPosition returns only visible positions, so the child index is the
				// position less the first visible one.
				View row = getChildAt(pos - getFirstVisiblePosition());
				View grabber = row.findViewById(grabberId);
				if (grabber != null && grabber.getVisibility() == VISIBLE) {
					// The grabber's bounds are moved into the list's coordinates so the touch
					// point can be tested against them.
					Rect r = new Rect(0, 0, grabber.getWidth(), grabber.getHeight());
					offsetDescendantRectToMyCoords(grabber, r);
					if (r.contains(x, y)) {
						dragFrom = dragTo = pos;
						dragY = y;
						rowHeight = row.getHeight();
						invalidate();
						// Returning true takes over the rest of the gesture, so the moves and the
						// release reach onTouchEvent.
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION)
			return super.onTouchEvent(ev);
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragY = y;
			// The middle of the width is used so that only the finger's height picks the row. Over
			// a gap the last target stays; below the last row the target becomes the last visible
			// position.
			int pos = pointToPosition(getWidth() / 2, y);
			if (pos != INVALID_POSITION)
				dragTo = pos;
			else if (getChildCount() > 0 && y > getChildAt(getChildCount() - 1).getBottom())
				dragTo = getLastVisiblePosition();
			// Near the top or bottom edge the list scrolls, to reach rows out of sight.
			if (y < getHeight() / 6)
				smoothScrollBy(-rowHeight / 2, 0);
			else if (y > getHeight() * 5 / 6)
				smoothScrollBy(rowHeight / 2, 0);
			// The bar is redrawn at the new dragY. Scrolling repeats on every move while the
			// finger stays in the top or bottom sixth.
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// A drop on the starting row calls nothing.
			if (dropListener != null && dragTo != dragFrom)
				dropListener.drop(dragFrom, dragTo);
			dragFrom = INVALID_POSITION;
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture ends the drag without a drop.
			dragFrom = INVALID_POSITION;
			invalidate();
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The bar is drawn after the children, so it lies over them, centred on the finger.
		super.dispatchDraw(canvas);
		if (dragFrom != INVALID_POSITION) {
			dragBackground.setBounds(0, dragY - rowHeight / 2, getWidth(), dragY + rowHeight / 2);
			dragBackground.draw(canvas);
		}
	}
}
