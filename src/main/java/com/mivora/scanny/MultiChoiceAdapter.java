package com.mivora.scanny;

import android.view.View;
import android.widget.BaseAdapter;

/**
 * Base adapter that relays item clicks and check changes to at most one listener of each kind.
 * Subclasses supply the items, views and ids.
 */
public abstract class MultiChoiceAdapter extends BaseAdapter {

    private OnItemClickListener mOnItemClickListener;
    
    private OnItemCheckListener mOnItemCheckListener;
    

    public MultiChoiceAdapter() {
        super();
    }
    
    /**
     * Register a callback to be invoked when an item in this adapter has been
     * clicked.
     * @param listener The callback that will be invoked.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Replaces any earlier listener. Passing null turns notification off.
        mOnItemClickListener = listener;
    }    
         
    /**
     * Register a callback to be invoked when an item in this adapter has been
     * checked.
     * @param listener The callback that will be invoked.
     */
    public void setOnItemCheckListener(OnItemCheckListener listener) {
        mOnItemCheckListener = listener;
    } 


    /**
     * Does nothing when no listener is set. The id comes from the subclass's getItemId, so the
     * position must be valid there.
     */
    public void notifyItemClick(View view, int position) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(this, view, position, getItemId(position));
        }  
    }  
       
    /**
     * The checked state is only passed through. The adapter keeps no checked state of its own.
     */
    public void notifyItemCheck(View view, int position, boolean checked) {
        if (mOnItemCheckListener != null) {
            mOnItemCheckListener.onItemCheck(this, view, position, getItemId(position), checked);
        }  
    }

    /**
     * Interface definition for a callback to be invoked when an item in this
     * adapter has been clicked.
     */
    public interface OnItemClickListener {
        /**
         * Callback method to be invoked when an item in the adapter
         * has been clicked.
         * <p>
         * @param adapter The adapter where the click happened
         * @param view The view within the adapter that was clicked
         * @param position The position of the view in the adapter
         * @param id The row id of the item that was clicked
         */
        void onItemClick(MultiChoiceAdapter adapter, View view, int position, long id);
    }
    
       
    /**
     * Called when an item in this adapter has been checked.
     */
    public interface OnItemCheckListener {
        /**
         * Callback method to be invoked when an item in the Adapter
         * has been checked.
         * <p>
         * @param adapter The adapter where the check happened
         * @param view The view within the Adapter that was clicked
         * @param position The position of the view in the adapter
         * @param id The row id of the item that was checked
         * @param checked The new checked state for this item
         */
        void onItemCheck(MultiChoiceAdapter adapter, View view, int position, long id, boolean checked);
    }  

}
