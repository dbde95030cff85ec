/*
 * Shows short messages as toasts in two styles: show places the text in a TextView, while
 * showVertical measures the text, draws it into a bitmap, rotates that bitmap a quarter turn and
 * shows it in an ImageView. Both styles share the static toast, layout and view fields. Each style
 * sets the other style's view field to null, so switching styles forces a fresh inflate on the
 * next call. Error messages get the error frame and red text; others get the normal frame and
 * white text.
 */
package com.mivora.scannypaid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Custom toasts built from the tt and tt_vert layouts; one Toast and view are kept and rebuilt
 * only when the Activity or the style changes.
 */
public class ToolTip
{
    /**
     * Text height for the vertical style in density-independent pixels, converted to pixels on
     * each call.
     */
    static final int DIP_SIZE = 16;

    /**
     * Last pixel size computed; for example, 16 dip on a screen with density 1.5 gives 24.
     */
    static int textSize;

    public static void show(Activity context, int id, int duration, boolean isError)
    {
    	// The resource-id overloads resolve the string and delegate to the String versions.
    	show(context, context.getString(id), duration, isError);
    }

    public static void showVertical(Activity context, int id, int duration, boolean isError)
    {
    	showVertical(context, context.getString(id), duration, isError);
    }

    /**
     * Kept static so repeated messages from one Activity reuse one toast and view.
     */
    private static Toast toast = null;
    private static Context curContext = null;
    private static View layout;
    private static TextView text;
    private static ImageView image;

    public static void show(Activity context, String msg, int duration, boolean isError)
    {
    	// The first call, a call from another Activity or one after the vertical style inflates a
    	// new view; later calls reuse it.
    	if (context != curContext || toast == null || text == null) 
    	{
	        toast = new Toast(context);
	        LayoutInflater inflater = context.getLayoutInflater();
	        layout = inflater.inflate(R.layout.tt, (ViewGroup)context.findViewById(R.id.tt_layout_root));
	        text = (TextView) layout.findViewById(R.id.message);
	        // Clearing image makes the next showVertical call rebuild rather than reuse this text
	        // layout.
	        image = null;
	        toast.setView(layout);
	        curContext = context;
    	}

        if (isError)
        {
            layout.setBackgroundResource(R.drawable.tt_frame_error);
            text.setTextColor(Color.rgb(0xff, 0x00, 0x00));
        }
        else
        {
            layout.setBackgroundResource(R.drawable.tt_frame);
            text.setTextColor(Color.rgb(0xff, 0xff, 0xff));
        }
        // set the text in the view
        text.setText(msg);
        toast.setDuration(duration);
        toast.show();
    }

    public static void showVertical(Activity context, String msg, int duration, boolean isError)
    {
        if (context != curContext || toast == null || image == null)
        {
            toast = new Toast(context);
            LayoutInflater inflater = context.getLayoutInflater();
            layout = inflater.inflate(R.layout.tt_vert, (ViewGroup)context.findViewById(R.id.tt_layout_root));
            image = (ImageView) layout.findViewById(R.id.message);
            // Clearing text makes the next show call rebuild rather than reuse this image layout.
            text = null;
            toast.setView(layout);
            curContext = context;
        }
        textSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DIP_SIZE, context.getResources().getDisplayMetrics());

        Paint p = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setTextSize(textSize);
        Rect rect = new Rect();

        int tw = 0;
        int th = 0;
        int fh = 0; 
        // Measure pass: tw is the widest line and th adds one and a half line heights per line, so
        // two 20-pixel lines give 60. fh keeps the last line's height and serves as the line step
        // when drawing.
        for (String s : msg.split("\n"))
        {
        	p.getTextBounds(s, 0, s.length(), rect);
        	fh = rect.height();
        	th += fh * 3 / 2;
            tw = Math.max(tw, rect.width());
        }
        // msg needs visible text: empty lines measure 0 wide, and createBitmap rejects a zero
        // width.
        Bitmap landBitmap = Bitmap.createBitmap(tw, th + 4, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(landBitmap);
        // First baseline; for example, th 60 and textSize 24 give y = 64 - 30 - 18 = 16.
        int y = landBitmap.getHeight() - th / 2 - textSize * 3 / 4;
        if (isError)
        {
            layout.setBackgroundResource(R.drawable.tt_frame_error);
            p.setColor(Color.rgb(0xff, 0x00, 0x00));
        }
        else
        {
            layout.setBackgroundResource(R.drawable.tt_frame);
            p.setColor(Color.rgb(0xff, 0xff, 0xff));
        }
        // draw the text into the bitmap
        for (String s : msg.split("\n"))
        {
        	// Each line is drawn one pixel right of and below its baseline.
        	canvas.drawText(s, 1, y + 1, p);
        	y += fh * 3 / 2;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(270);
        // A 270-degree turn makes the text read from bottom to top. Only the top th rows are
        // copied, so the result is th wide and tw tall.
        Bitmap portraitBitmap = Bitmap.createBitmap(landBitmap, 0, 0, tw, th, matrix, false);
        image.setImageBitmap(portraitBitmap);
        // Centered on screen, unlike show, which keeps the toast's default position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(duration);
        toast.show();
    }
}
