/*
 * Shows a short-lived image preview as a toast pinned at x, y from the top-left corner. A PreView,
 * decoded down to fit size, is added to the inflated preview layout; it keeps a reference to the
 * toast, so a touch hides the view and cancels the toast early.
 */
package com.mivora.scannypaid;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

public class PreviewToast {
	
	public static void show(Activity context, String fileName, int size, int x, int y) {

		LayoutInflater inflater = context.getLayoutInflater();
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.preview, (ViewGroup)context.findViewById(R.id.preview_layout_root));

		Toast toast = new Toast(context);

		PreView preView = new PreView(context, toast);
		layout.addView(preView);
		preView.setImageBitmap(fileName, size);
		
		toast.setGravity(Gravity.LEFT | Gravity.TOP, x, y);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		
		toast.show();
	}
}
