/*
 * A list tile for a project that keeps its checked state in a child checkable view found after
 * inflation, so that view handles setChecked, isChecked and toggle. A long press toggles it. The
 * height is always derived from the width by a fixed ratio.
 */
package com.mivora.scanny;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ProjectView extends RelativeLayout implements Checkable {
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

    public ProjectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	/**
	 * The checkbox is only set in onFinishInflate, so this must be called after inflation.
	 */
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
		// set long click listener to toggle checkbox
		this.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				toggle();
				return true;
			}
		});
	}


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // keep the aspect ratio of this view
        int widthSize;
        int heightSize;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            widthSize = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            widthSize = getMeasuredWidth();
        }
        heightSize = Math.round(widthSize * ASPECT_RATIO);

        int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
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
