/*
 * Shows short messages in a custom Toast, either as plain text or as a bitmap with the text drawn
 * and then turned by 270 degrees. Both styles share the static toast, layout and context fields.
 * show keeps a TextView and nulls image, while showVertical keeps an ImageView and nulls text, and
 * that null forces a rebuild when the other style is used next. Each style accepts either a string
 * resource id or a string.
 */
package com.mivora.scanny;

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
 * One toast and its views are shared by all calls; they are rebuilt when the style changes.
 */
public class ToolTip {
  /**
   * Text height in density-independent pixels for the vertical style; it is converted to pixels on
   * each showVertical call.
   */
  final static int DIP_SIZE = 16;

  static int textSize;
  private static Toast toast = null;
  private static View layout = null;
  private static TextView text = null;
  private static ImageView image = null;
  /**
   * Activity the current toast was built for; a call from a different activity rebuilds the views
   * with that activity.
   */
  private static Context curContext = null;

  public static void show(Activity context, int id, int duration, boolean isError) {
    show(context, context.getString(id), duration, isError);
  }

  public static void showVertical(Activity context, int id, int duration, boolean isError) {
    showVertical(context, context.getString(id), duration, isError);
  }

  public static void show(Activity context, String strMessage, int duration, boolean isError) {
    // The toast and views are rebuilt on the first call, whenever a different activity calls and
    // after the vertical style.
    if ((context != ToolTip.curContext) || (ToolTip.toast == null) || (ToolTip.text == null)) {
      ToolTip.toast = new Toast(context);
      LayoutInflater inflater = context.getLayoutInflater();
      // With a non-null root, inflate(int, ViewGroup) attaches the layout and returns the root;
      // with null, it returns the inflated layout, and either way findViewById below searches it.
      ToolTip.layout = inflater.inflate(
        R.layout.tt, (ViewGroup)context.findViewById(R.id.tt_layout_root)
      );
      ToolTip.text = (TextView)ToolTip.layout.findViewById(R.id.message);
      ToolTip.image = null;
      ToolTip.toast.setView(ToolTip.layout);
      ToolTip.curContext = context;
    }

    if (isError) {
      ToolTip.layout.setBackgroundResource(R.drawable.tt_frame_error);
      ToolTip.text.setTextColor(Color.rgb(0xff, 0, 0));
    }
    else {
      ToolTip.layout.setBackgroundResource(R.drawable.tt_frame);
      ToolTip.text.setTextColor(Color.rgb(0xff, 0xff, 0xff));
    }

    ToolTip.text.setText(strMessage);
    ToolTip.toast.setDuration(duration);
    ToolTip.toast.show();
  }

  public static void showVertical(Activity context, String strMessage, int duration, boolean isError) {
    int hLand = 0;
    int wPort = 0;

    if ((context != ToolTip.curContext) || (ToolTip.toast == null) || (ToolTip.image == null)) {
      ToolTip.toast = new Toast(context);
      LayoutInflater inflater = context.getLayoutInflater();
      ToolTip.layout = inflater.inflate(
        R.layout.tt_vert, (ViewGroup)context.findViewById(R.id.tt_layout_root)
      );
      ToolTip.image = (ImageView)ToolTip.layout.findViewById(R.id.message);
      ToolTip.text = null;
      ToolTip.toast.setView(ToolTip.layout);
      ToolTip.curContext = context;
    }

    // Example: at a display density of 2.0, 16 dip gives a textSize of 32 pixels.
    ToolTip.textSize = (int)TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, ToolTip.DIP_SIZE, context.getResources().getDisplayMetrics()
    );

    int y = 0;
    String[] msgs = null;
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    p.setTextSize(ToolTip.textSize);
    Rect r = new Rect();
    msgs = strMessage.split("\n");
    // The first pass measures each line: wPort becomes the widest line, and y grows by 1.5 times
    // each line's bounds height, so three lines of height 20 give y = 90. hLand keeps only the
    // last line's height, which the drawing pass reuses for every line.
    for (String msg : msgs) {
      p.getTextBounds(msg, 0, msg.length(), r);
      hLand = r.height();
      y += hLand * 3 / 2;
      wPort = Math.max(wPort, r.width());
    }
    int hPort = y;
    // The bitmap is 4 pixels taller than the measured total, while hPort keeps the measured total
    // for the crop below.
    Bitmap bmLand = Bitmap.createBitmap(wPort, y + 4, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmLand);
    // Baseline of the first line: with a total of 90 and a textSize of 32, the bitmap is 94 tall
    // and y = 94 - 45 - 24 = 25.
    y = bmLand.getHeight() - y / 2 - ToolTip.textSize * 3 / 4;

    if (isError) {
      ToolTip.layout.setBackgroundResource(R.drawable.tt_frame_error);
      p.setColor(Color.rgb(0xff, 0, 0));
    }
    else {
      ToolTip.layout.setBackgroundResource(R.drawable.tt_frame);
      p.setColor(Color.rgb(0xff, 0xff, 0xff));
    }

    msgs = strMessage.split("\n");
    for (String msg : msgs) {
      c.drawText(msg, 1, y + 1, p);
      y += hLand * 3 / 2;
    }

    Matrix m = new Matrix();
    m.postRotate(270);
    // Only the top hPort rows are copied, and the 270-degree rotation turns the horizontal text
    // into a column that reads from bottom to top.
    Bitmap bmPort = Bitmap.createBitmap(bmLand, 0, 0, wPort, hPort, m, false);
    ToolTip.image.setImageBitmap(bmPort);
    ToolTip.toast.setGravity(Gravity.CENTER, 0, 0);
    ToolTip.toast.setDuration(duration);
    ToolTip.toast.show();
  }
}
