/*
 * Reports the position of the single checked row of a list, or INVALID_POSITION when none or
 * several are checked or the list has no choice mode.
 */
package com.mivora.scanny;

import android.util.SparseBooleanArray;
import android.widget.AbsListView;

class ListUtils {
    @SuppressWarnings("deprecation")
	public static int getCheckedItemPosition(AbsListView listView) {
        int position = AbsListView.INVALID_POSITION;

        switch (listView.getChoiceMode()) {
            case AbsListView.CHOICE_MODE_SINGLE: {
                position = listView.getCheckedItemPosition();
                break;
            }

            case AbsListView.CHOICE_MODE_MULTIPLE:
            case AbsListView.CHOICE_MODE_MULTIPLE_MODAL: {
                // Multi-choice lists give a position only when exactly one row is checked; entries
                // {2:false, 5:true} give index 1 and key 5.
                if (listView.getCheckedItemCount() == 1) {
                    SparseBooleanArray checked = listView.getCheckedItemPositions();
                    int idx = checked.indexOfValue(true);

                    if (idx >= 0) {
                        position = checked.keyAt(idx);
                    }
                }
                break;
            }
        }

        return position;
    }
}
