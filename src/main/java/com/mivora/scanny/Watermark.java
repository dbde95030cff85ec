/*
 * Draws the watermark string resource onto the bottom-right corner of the given bitmap in the
 * constructor, with the text size derived from the image height. Each line is drawn twice: first
 * in white, shifted one pixel right and down, then in black on top, which gives the dark text a
 * light edge.
 */
package com.mivora.scanny;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class Watermark {
  public Watermark(Context context, Bitmap image) {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    Canvas c = new Canvas(image);

    int h = 0;
    int w = 0;
    // Example: a 960-pixel-tall image gives a text size of 20, and x then leaves one text size of
    // margin from the right edge.
    int textSize = (image.getHeight() / 48);
    p.setTextSize(textSize);
    Rect r = new Rect();
    int y = 0;
    String wm = null;
    wm = context.getString(R.string.watermark);
    String[] msgs = wm.split("\n");
    for (String msg : msgs) {
      p.getTextBounds(msg, 0, msg.length(), r);
      h = r.height();
      y += h * 3 / 2;
      w = Math.max(w, r.width());
    }
    int x = image.getWidth() - w - textSize;
    int yStart = image.getHeight() - y / 2 - textSize;
    y = yStart;

    p.setColor(Color.rgb(0xff, 0xff, 0xff));
    msgs = wm.split("\n");
    for (String msg : msgs) {
      c.drawText(msg, x + 1, y + 1, p);
      y += h * 3 / 2;
    }

    p.setColor(Color.rgb(0, 0, 0));
    y = yStart;
    msgs = wm.split("\n");
    for (String msg : msgs) {
      c.drawText(msg, x, y, p);
      y += h * 3 / 2;
    }
  }
}
