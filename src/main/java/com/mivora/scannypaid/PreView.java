package com.mivora.scannypaid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class PreView extends ImageView {
	
	Toast parent;
	
	public PreView(Context context, Toast toast) {
		super(context);
		parent = toast;
	}
	
	public void setImageBitmap(String fileName, int size)
	{
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // First pass only reads outWidth and outHeight, without allocating pixels for the image.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, opt);

        int w = opt.outWidth; 
        int h = opt.outHeight; 
        
        int sampleSize = 1;
        
        // Finds the smallest power of two, up to 16, at which both sides fit within size, as the
        // decoder takes no other factor. For example, 3000x2000 with size 800 gives 4.
        while(sampleSize < 16) {
        	if(w/sampleSize > size || h/sampleSize > size) {
        		sampleSize *= 2;
        		continue;
        	}
        	break;
        }
        
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = sampleSize;
        
        Bitmap bm = BitmapFactory.decodeFile(fileName, opt);
        setImageBitmap(bm);		
	}

    @Override
    public boolean onTouchEvent(MotionEvent me) {
    	// Touching the image hides it and cancels the toast before its timeout; returning true
    	// consumes the event.
    	this.setVisibility(View.GONE);
    	parent.cancel();
    	return true;
    }
    
}
