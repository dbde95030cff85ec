/*
 * Abstract list adapter that stores one optional click listener and one optional check listener
 * and forwards events to them through its notify methods, adding the item id from getItemId; with
 * no listener set, a notify call does nothing.
 */
package com.mivora.scannypaid;

import android.view.View;
import android.widget.BaseAdapter;

abstract public class MultiChoiceAdapter extends BaseAdapter {

	public interface OnItemClickListener {
		public void onItemClick(MultiChoiceAdapter adapter, View view, int position, long id);
	}

	public interface OnItemCheckListener {
		public void onItemCheck(MultiChoiceAdapter adapter, View view, int position, long id, boolean isChecked);
	}

	private OnItemClickListener mOnItemClickListener;
	
	private OnItemCheckListener mOnItemCheckListener;

	/**
	 * Replaces any earlier listener; passing null turns click callbacks off.
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnItemCheckListener(OnItemCheckListener listener) {
		mOnItemCheckListener = listener;
	}

	public void notifyItemClick(View view, int position) {
		if (mOnItemClickListener != null) {
			mOnItemClickListener.onItemClick(this, view, position, getItemId(position));
		}
	}

	public void notifyItemCheck(View view, int position, boolean isChecked) {
		if (mOnItemCheckListener != null) {
			mOnItemCheckListener.onItemCheck(this, view, position, getItemId(position), isChecked);
		}
	}
}
