/*
 * Callback told which Checkable changed and its new checked state.
 */
package com.mivora.scannypaid;

import android.widget.Checkable;

public interface OnCheckedChangeListener {
	public void onCheckedChanged(Checkable checkable, boolean isChecked);
}
