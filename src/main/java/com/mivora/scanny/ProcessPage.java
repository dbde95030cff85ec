/*
 * Turns a page's captured shot into its saved JPEG. The bitmap from Page.GetShotBitmap may be cut
 * to corners that DocImageSDK detects, passed to Enhance for the chosen preset, handed to
 * Watermark, and compressed with the quality from Prefs into page.getPageFileName().
 */
package com.mivora.scanny;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.mivora.DocImageSDK.DocImageSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Optionally crops and enhances a page's shot, then writes it as JPEG to the page file. isOK stays
 * false when the shot bitmap is null or any step fails.
 */
public class ProcessPage {
    /**
     * Set only after the file is flushed and closed and the bitmap recycled; callers read it right
     * after construction.
     */
    public boolean isOK;

    public ProcessPage(Context context, Page page, boolean autocrop, int preset) {
        isOK = false;
        // OutOfMemoryError is not an Exception, so it gets its own catch; any failure in the steps
        // below, including a shot too large for memory, leaves isOK false.
        try {
            Bitmap bitmap = page.GetShotBitmap();
            if (bitmap == null)
                return;

            if (autocrop) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int xy[] = new int[8];
                DocImageSDK sdk = new DocImageSDK(width, height);
                sdk.DocumentSelection(bitmap, xy, 1);
                Point corners[] = new Point[4];
                // Corners are rescaled from pixels to a 0 to 10000 range of the image size; for a
                // 2000-pixel-wide shot, x 500 becomes 2500. Indices 3 and 2 take the last two
                // points in swapped order, so Croper receives them in a different order than
                // DocumentSelection returned them.
                corners[0] = new Point(xy[0] * 10000 / width, xy[1] * 10000 / height);
                corners[1] = new Point(xy[2] * 10000 / width, xy[3] * 10000 / height);
                corners[3] = new Point(xy[4] * 10000 / width, xy[5] * 10000 / height);
                corners[2] = new Point(xy[6] * 10000 / width, xy[7] * 10000 / height);
                Croper croper = new Croper(bitmap, corners);
                Bitmap outBitmap = croper.getOutputBitmap();
                // Croper may hand back the same bitmap; only a distinct input is recycled, so the
                // result is not freed.
                if (outBitmap != bitmap)
                    bitmap.recycle();
                bitmap = outBitmap;
            }
            // Preset 0 leaves the pixels as they are; 1 to 9 pick an Enhance mode.
            if (preset != 0)
                preset(bitmap, preset);
            File image = new File(page.getPageFileName());
            OutputStream fOut = new FileOutputStream(image);
            new Watermark(context, bitmap);
            bitmap.compress(Bitmap.CompressFormat.JPEG, Prefs.getQuality(context), fOut);
            fOut.flush();
            fOut.close();
            bitmap.recycle();
            isOK = true;
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
    }

    /**
     * Values outside 1 to 9 run no Enhance mode before getResultPixels is read.
     */
    private int[] preset(Bitmap bm, int preset) {
        Enhance e = new Enhance(bm);
        switch (preset) {
            case 1:
                e.BlackWhiteDocuments();
                break;
            case 2:
                e.BlackWhiteDocumentsSW();
                break;
            case 3:
                e.ColorDocuments();
                break;
            case 4:
                e.LightTextsOnBlackBoard();
                break;
            case 5:
                e.SpyShot();
                break;
            case 6:
                e.BusinessCard();
                break;
            case 7:
                e.Receipt();
                break;
            case 8:
                e.ID();
                break;
            case 9:
                e.StreetShot();
                break;
        }
        return e.getResultPixels();
    }
}
