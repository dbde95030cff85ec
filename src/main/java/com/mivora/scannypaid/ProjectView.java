/*
 * Shows one project as a checkable list item whose height follows its width, with title,
 * description, page count and icon views found by id after inflation. Checked state lives in a
 * child checkable view: setChecked, isChecked, toggle and the change listener all delegate to it,
 * so onFinishInflate must have run first. A long press toggles the check.
 */
package com.mivora.scannypaid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ProjectView extends RelativeLayout implements  Checkable {
	/**
	 * Height over width, used by onMeasure.
	 */
	private static final float ASPECT_RATIO = 1.4142857f;
	private CheckableView checkbox;
    TextView txtViewTitle;
	TextView txtViewDescription;
	TextView txtPages;
	ImageView icon;
	public ProjectView(Context context) {
		super(context);
	}
	public ProjectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ProjectView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkbox.setOnCheckedChangeListener(listener);
	}
	
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        checkbox = (CheckableView) findViewById(R.id.checkbox);
        txtViewTitle = (TextView) findViewById(R.id.title);
        txtViewDescription = (TextView) findViewById(R.id.description);
        txtPages = (TextView) findViewById(R.id.pages);
        icon = (ImageView) findViewById(R.id.icon);
        
        this.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				toggle();
				// Returning true consumes the long press.
				return true;
			}
		});
    }
    /**
     * Takes the parent's exact width, or measures once to get a natural width, then measures again
     * with an exact height of width times ASPECT_RATIO: a width of 200 gives round(282.857) = 283.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            // This view get its width from its parent.
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            // Compute natural width of the view.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            width = getMeasuredWidth();
        }
        int newHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(Math.round(width * ASPECT_RATIO), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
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
