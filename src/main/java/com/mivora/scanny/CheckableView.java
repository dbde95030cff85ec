/*
 * A view drawn only from one boolean. When checked, onDraw fills the view with a blue square and a
 * white tick, and when unchecked it draws nothing. setChecked redraws and informs the listener
 * only on a real change, and toggle goes through setChecked, so it notifies as well.
 */
package com.mivora.scanny;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

/**
 * A check mark that only shows its state: a box with a tick when checked, nothing otherwise.
 */
public class CheckableView extends View implements Checkable {
	private boolean checked = false;
	private OnCheckedChangeListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CheckableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The line width is 3 dp, turned into pixels by the screen density.
		paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * The listener hears every change of the state; null removes it.
	 */
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			invalidate();
			// The listener hears of the change after the new state is stored and the redraw is
			// requested.
			if (listener != null)
				listener.onCheckedChanged(this, checked);
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (checked) {
			float w = getWidth(), h = getHeight();
			paint.setColor(0xff33b5e5);
			canvas.drawRect(0, 0, w, h, paint);
			paint.setColor(Color.WHITE);
			// The two strokes of the tick run from 20%/50% to 40%/70% and on to 80%/30% of the
			// view, so the tick scales with the view.
			canvas.drawLine(w * 0.2f, h * 0.5f, w * 0.4f, h * 0.7f, paint);
			canvas.drawLine(w * 0.4f, h * 0.7f, w * 0.8f, h * 0.3f, paint);
		}
	}
}
