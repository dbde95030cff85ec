/*
 * A list row whose checked state lives only in its check box; the Checkable calls and a long press
 * all forward to that box. The child views are looked up once in onFinishInflate, so every other
 * method relies on inflation having finished.
 */
package com.mivora.scannypaid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A row of the pages list: thumbnail, number, date and size, a check box and the grabber handle
 * the list drags it by. Its checked state is that of the check box; a long press toggles it.
 */
public class PageView extends RelativeLayout implements Checkable {
	private CheckBox checkbox;
	/**
	 * Package-visible, and null until onFinishInflate finds each one by id.
	 */
	TextView txtViewTitle;
	TextView txtViewDescription;
	TextView txtSize;
	ImageView icon;

	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Like the Checkable methods below, this works only after onFinishInflate has set checkbox.
	 */
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		checkbox.setOnCheckedChangeListener(listener);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		checkbox = (CheckBox) findViewById(R.id.checkbox);
		txtViewTitle = (TextView) findViewById(R.id.title);
		txtViewDescription = (TextView) findViewById(R.id.description);
		txtSize = (TextView) findViewById(R.id.size);
		icon = (ImageView) findViewById(R.id.icon);
		// A long press toggles the box, and returning true marks the long press as handled, so no
		// ordinary click follows it.
		this.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				toggle();
				return true;
			}
		});
	}

	@Override
	public void setChecked(boolean checked) {
		checkbox.setChecked(checked);
	}

	@Override
	public boolean isChecked() {
		return checkbox.isChecked();
	}

	@Override
	public void toggle() {
		checkbox.toggle();
	}
}
