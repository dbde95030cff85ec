package com.mivora.scanny;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Image view shown inside a Toast. Touching it hides the view and cancels that Toast.
 */
public class PreView extends ImageView {
    Toast parent;

    public PreView(Context context, Toast parent) {
        super(context);
        this.parent = parent;
    }

    public void setImageBitmap(String filename, int max_size) {
        int sample_size = 1;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, opt);
        int width = opt.outWidth;
        int height = opt.outHeight;
        // Picks the smallest power of two from 1 to 8 that fits both sides within max_size, as the
        // decoder takes no other. For example, 4000x3000 with max_size 1000 gives 4. If none fits,
        // sample_size ends at 16.
        for (sample_size = 1; sample_size < 16; sample_size *= 2)
            if (width / sample_size <= max_size && height / sample_size <= max_size)
                break;
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = sample_size;
        Bitmap bm = BitmapFactory.decodeFile(filename, opt);
        this.setImageBitmap(bm);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes the touch.
        setVisibility(View.GONE);
        parent.cancel();
        return true;
    }
}
