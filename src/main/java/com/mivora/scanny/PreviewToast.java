package com.mivora.scanny;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Shows an image file as a Toast placed at x, y from the top left. Neither side exceeds max_size,
 * and tapping the image cancels the Toast.
 */
public class PreviewToast {
    public static void show(Activity context, String fileName, int max_size, int x, int y) {
        LayoutInflater li = context.getLayoutInflater();
        LinearLayout layout = (LinearLayout) li.inflate(R.layout.preview, (ViewGroup) context.findViewById(R.id.preview_layout_root));
        Toast on = new Toast(context);
        PreView preview = new PreView(context, on);
        layout.addView(preview);
        preview.setImageBitmap(fileName, max_size);
        on.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
        on.setDuration(Toast.LENGTH_SHORT);
        on.setView(layout);
        on.show();
    }
}
