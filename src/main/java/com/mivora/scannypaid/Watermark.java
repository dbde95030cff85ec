/*
 * Draws the watermark string into the bottom-right corner of the given bitmap in place, as black
 * text over a white copy shifted one pixel down and right. The constructor does all the work and
 * keeps no state, and the bitmap must be mutable for the Canvas to draw into it.
 */
package com.mivora.scannypaid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class Watermark
{
	public Watermark(Context context, Bitmap bmp)
	{
		Paint p = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Canvas canvas = new Canvas(bmp);
		// Text scales with the image: a bitmap 960 pixels high gets 20-pixel text.
		int textSize = bmp.getHeight() / 48;

		p.setTextSize(textSize);
		Rect rect = new Rect();

		String watermark = context.getString(R.string.watermark);

		int tw = 0;
		int th = 0;
		int fh = 0; 
		for (String s : watermark.split("\n"))
		{
	        p.getTextBounds(s, 0, s.length(), rect);
	        fh = rect.height();
	        th += fh * 3 / 2;
	        tw = Math.max(tw, rect.width());
		}
		// The block is inset one text size from the right edge, and the first baseline sits half
		// the block height plus one text size above the bottom.
		int x = bmp.getWidth() - tw - textSize;
		int y = bmp.getHeight() - th / 2 - textSize;
        p.setColor(Color.rgb(0xff, 0xff, 0xff));
        for (String s : watermark.split("\n"))
        {
           	canvas.drawText(s, x + 1, y + 1, p);
           	y += fh * 3 / 2;
        }

        p.setColor(Color.rgb(0x00, 0x00, 0x00));
		// The baseline is reset so the black pass lands exactly over the white pass, offset by one
		// pixel.
		y = bmp.getHeight() - th / 2 - textSize;
        for (String s : watermark.split("\n"))
        {
           	canvas.drawText(s, x, y, p);
           	y += fh * 3 / 2;
        }
	}
}
