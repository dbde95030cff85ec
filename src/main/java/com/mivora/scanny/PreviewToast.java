/*
 * Shows an image file as a short toast at offset (x, y) from the top left of the screen. PreView
 * decodes the file at a reduced sample size toward max_size, sits inside the layout inflated from
 * R.layout.preview, and on touch hides itself and cancels the toast.
 */
package com.mivora.scanny;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

public class PreviewToast {
    public static void show(Activity context, String fileName, int max_size, int x, int y) {
        LayoutInflater li = context.getLayoutInflater();
        LinearLayout layout = (LinearLayout) li.inflate(R.layout.preview, (ViewGroup) context.findViewById(R.id.preview_layout_root));
        Toast toast = new Toast(context);
        PreView preview = new PreView(context, toast);
        layout.addView(preview);
        preview.setImageBitmap(fileName, max_size);
        toast.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
