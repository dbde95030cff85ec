/*
 * Returns the single checked row of a list view whatever its choice mode, or INVALID_POSITION when
 * no row or several rows are checked, or choice is off.
 */
package com.mivora.scannypaid;

import android.util.SparseBooleanArray;
import android.widget.AbsListView;

class ListUtils {

	public static int getCheckedItemPosition(AbsListView absListView) {
		int checkedItemPosition = AbsListView.INVALID_POSITION;

		switch (absListView.getChoiceMode()) {
			case AbsListView.CHOICE_MODE_SINGLE:
				checkedItemPosition = absListView.getCheckedItemPosition();
				break;
			case AbsListView.CHOICE_MODE_MULTIPLE:
			case AbsListView.CHOICE_MODE_MULTIPLE_MODAL:
				if (absListView.getCheckedItemCount() == 1) {
					final SparseBooleanArray checkedItemPositions = absListView.getCheckedItemPositions();
					// The array can hold false entries for unchecked rows, so the first true value
					// is looked up.
					final int idx = checkedItemPositions.indexOfValue(true);
					
					if (idx >= 0) {
						checkedItemPosition = checkedItemPositions.keyAt(idx);
					}
				}
				break;
		}

		return checkedItemPosition;
	}

}
