package com.mivora.scanny;

import android.widget.Checkable;

/**
 * Takes a Checkable rather than a button, so any view implementing Checkable can report its state.
 */
public interface OnCheckedChangeListener {
    /**
     * <p>Called when the checked state of a checkable view changes.</p>
     * 
     * @param buttonView The checkable view whose state has changed.
     * @param isChecked  The new checked state of buttonView.
     */
    void onCheckedChanged(Checkable buttonView, boolean isChecked);
}
