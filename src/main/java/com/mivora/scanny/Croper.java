/*
 * Turns a photographed document, marked by four corners on a 0..10000 scale of the image width and
 * height, into a flat rectangular bitmap. Each constructor treats full-frame markup as no crop and
 * only copies the input. Otherwise DocumentSizeEstimation checks the corner order and uses
 * GetAspectRatio to pick an output width and height, which Scanny.maxResolution then caps. The
 * Bitmap constructor passes the warp to DocImageSDK, while the pixel-array constructor inverts the
 * perspective mapping itself and samples bilinearly. Callers read the result with getOutputBitmap
 * and use isBadParams to tell rejected markup from a failed allocation.
 */
package com.mivora.scanny;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.mivora.DocImageSDK.DocImageSDK;

public class Croper {
    /**
     * Set only when DocumentSizeEstimation rejects the markup; a failed allocation leaves it false
     * while outBitmap is null.
     */
    private boolean wrongParams = false;
    private Bitmap outBitmap;

    public boolean isBadParams() {
        return wrongParams;
    }

    private double sqr(double x) {
        return x * x;
    }

    /**
     * Returns the document's height-to-width ratio. Corners are shifted so the image centre is the
     * origin, k2, k3 and f_squared are solved from them, and whRatio, width over height, is built
     * from those three before being inverted.
     */
    private float GetAspectRatio(int wInit, int hInit, Point[] corn) {
        // The int product is divided by 10000 before conversion to float, so coordinates are whole
        // pixels: x=5000 in a 1001-px-wide image gives 500. Arguments arrive as top-left,
        // top-right, bottom-right, bottom-left and are renamed so index 2 is bottom-left and 3 is
        // bottom-right.
        float X0 = corn[0].x * wInit / 10000;
        float Y0 = corn[0].y * hInit / 10000;
        float X1 = corn[1].x * wInit / 10000;
        float Y1 = corn[1].y * hInit / 10000;
        float X2 = corn[3].x * wInit / 10000;
        float Y2 = corn[3].y * hInit / 10000;
        float X3 = corn[2].x * wInit / 10000;
        float Y3 = corn[2].y * hInit / 10000;

        // aspect ratio estimation from the perspective quadrilateral
        double m1x, m1y, m2x, m2y, m3x, m3y, m4x, m4y, k2, k3, f_squared, u0, v0;
        u0 = wInit / 2.0;
        v0 = hInit / 2.0;

        m1x = X0 - u0;
        m1y = Y0 - v0;
        m2x = X1 - u0;
        m2y = Y1 - v0;
        m3x = X2 - u0;
        m3y = Y2 - v0;
        m4x = X3 - u0;
        m4y = Y3 - v0;
        k2 = ((m1y - m4y) * m3x - (m1x - m4x) * m3y + m1x * m4y - m1y * m4x)
                / ((m2y - m4y) * m3x - (m2x - m4x) * m3y + m2x * m4y - m2y * m4x);
        k3 = ((m1y - m4y) * m2x - (m1x - m4x) * m2y + m1x * m4y - m1y * m4x)
                / ((m3y - m4y) * m2x - (m3x - m4x) * m2y + m3x * m4y - m3y * m4x);

        f_squared = -((k3 * m3y - m1y) * (k2 * m2y - m1y) + (k3 * m3x - m1x)
                * (k2 * m2x - m1x))
                / ((k3 - 1.0) * (k2 - 1.0));
        double whRatio;
        whRatio = Math.sqrt(Math.abs((sqr(k2 - 1.0) + sqr(k2 * m2y - m1y) / f_squared + sqr(k2 * m2x - m1x) / f_squared)
                / (sqr(k3 - 1.0) + sqr(k3 * m3y - m1y) / f_squared + sqr(k3 * m3x - m1x) / f_squared)));
        // When k2 or k3 is within 0.01 of 1, f_squared divides by a near-zero product, so the
        // ratio is taken instead from the summed top and bottom edge lengths over the summed left
        // and right edge lengths, scaled by sqrt(k3/k2).
        if (Math.abs(k2 - 1.0) < 0.01 || Math.abs(k3 - 1.0) < 0.01)
            whRatio = Math.sqrt(k3 / k2) * (Math.sqrt(sqr(m2y - m1y) + sqr(m2x - m1x)) + Math.sqrt(sqr(m4y - m3y) + sqr(m4x - m3x)))
                    / (Math.sqrt(sqr(m3y - m1y) + sqr(m3x - m1x)) + Math.sqrt(sqr(m4y - m2y) + sqr(m4x - m2x)));

        // The caller receives height over width, and DocumentSizeEstimation multiplies the width
        // by it to get the height.
        whRatio = 1.0 / whRatio;
        return (float) whRatio;
    }

    /**
     * Writes the output width and height to size[0] and size[1]. It returns false and leaves size
     * untouched when the corners are out of order or two of them coincide.
     */
    private boolean DocumentSizeEstimation(int wInit, int hInit, Point[] corn, int[] size) {
        float X0 = corn[0].x * wInit / 10000;
        float Y0 = corn[0].y * hInit / 10000;
        float X1 = corn[1].x * wInit / 10000;
        float Y1 = corn[1].y * hInit / 10000;
        float X2 = corn[3].x * wInit / 10000;
        float Y2 = corn[3].y * hInit / 10000;
        float X3 = corn[2].x * wInit / 10000;
        float Y3 = corn[2].y * hInit / 10000;

        // error tests with input markup
        if ((X0 > X1) || (X2 > X3) || (Y0 > Y2) || (Y1 > Y3)) return false;
        // Besides the order test above (left corners not right of right corners, top corners not
        // below bottom ones), any two corners that fall on the same pixel also reject the markup.
        if (((X0 == X1) && (Y0 == Y1)) || ((X0 == X2) && (Y0 == Y2)) || ((X0 == X3) && (Y0 == Y3)) ||
                ((X1 == X2) && (Y1 == Y2)) || ((X1 == X3) && (Y1 == Y3)) || ((X2 == X3) && (Y2 == Y3)))
            return false;

        // The margin is 0.5% of each dimension and at least 2 px, so a 1000x800 image gives dW=5
        // and dH=4. If every corner lies within that margin of its frame corner, the full image
        // size is kept with no estimation.
        int dW = Math.max(2, wInit / 200);
        int dH = Math.max(2, hInit / 200);
        if (X0 < dW && Y0 < dH && X1 >= wInit - dW && Y1 < dH
                && X2 < dW && Y2 >= hInit - dH && X3 >= wInit - dW && Y3 >= hInit - dH) {
            size[0] = wInit;
            size[1] = hInit;
            return true;
        }

        float proportion;
        double estW, estH;

        proportion = GetAspectRatio(wInit, hInit, corn);
        // The mean width times the mean height gives an area, which the ratio splits: mean width
        // 600, mean height 800 and proportion 1.5 give estW=sqrt(480000/1.5)≈565.7 and estH≈848.5.
        // These round to 566x849, and each is then capped at the image size.
        estW = (X3 + X1) / 2.0f - (X2 + X0) / 2.0f;
        estH = (Y3 + Y2) / 2.0f - (Y1 + Y0) / 2.0f;
        estW = Math.sqrt(estW * estH / proportion);
        estH = estW * proportion;
        size[0] = Math.min(wInit, (int) (0.5 + estW));
        size[1] = Math.min(hInit, (int) (0.5 + estH));
        return true;
    }

    public Croper(Bitmap bmInit, Point[] corn) {
        // check for empty markup
        if ((corn[0].x == 0) && (corn[0].y == 0) && (corn[1].x == 10000) && (corn[1].y == 0) && (corn[2].x == 10000) &&
                (corn[2].y == 10000) && (corn[3].x == 0) && (corn[3].y == 10000)) {
            wrongParams = false;
            try {
                // Full-frame markup keeps the source config, and a failed copy leaves outBitmap
                // null with wrongParams false.
                outBitmap = bmInit.copy(bmInit.getConfig(), true);
            } catch (Exception | OutOfMemoryError e) {
                outBitmap = null;
                return;
            }
            return;
        }

        int[] size = new int[2];
        int wInit = bmInit.getWidth();
        int hInit = bmInit.getHeight();
        if (!DocumentSizeEstimation(wInit, hInit, corn, size)) {
            wrongParams = true;
            outBitmap = null;
            return;
        }
        int outW = size[0];
        int outH = size[1];

        // resize for maximum maxResolution px
        int maxSize = Scanny.maxResolution;
        // The longer side is set to maxSize and the other is scaled by integer division, so
        // 3000x2000 with maxSize 1500 becomes 1500x1000. A maxSize of 0 turns the cap off.
        if (maxSize != 0 && (outW > maxSize || outH > maxSize))
            if (outW > outH) {
                outH = outH * maxSize / outW;
                outW = maxSize;
            }
            else {
                outW = outW * maxSize / outH;
                outH = maxSize;
            }

        try {
            outBitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.RGB_565);
        } catch (Exception | OutOfMemoryError e) {
            outBitmap = null;
            return;
        }
        // Corners are converted to pixels, clamped into the image and reordered as top-left,
        // top-right, bottom-left, bottom-right, the same order the X/Y names use.
        int[] cornNative = {Math.min(Math.max(0, corn[0].x * wInit / 10000), wInit - 1), Math.min(Math.max(0, corn[0].y * hInit / 10000), hInit - 1),
                Math.min(Math.max(0, corn[1].x * wInit / 10000), wInit - 1), Math.min(Math.max(0, corn[1].y * hInit / 10000), hInit - 1),
                Math.min(Math.max(0, corn[3].x * wInit / 10000), wInit - 1), Math.min(Math.max(0, corn[3].y * hInit / 10000), hInit - 1),
                Math.min(Math.max(0, corn[2].x * wInit / 10000), wInit - 1), Math.min(Math.max(0, corn[2].y * hInit / 10000), hInit - 1)};
        DocImageSDK sdk = new DocImageSDK(wInit, hInit);
        sdk.DocumentCorrection(bmInit, outBitmap, cornNative);
    }

    /**
     * Follows the same flow as the Bitmap constructor, but takes an ARGB pixel array of
     * wInit*hInit entries, does the warp here in Java and produces ARGB_8888 output.
     */
    public Croper(int[] pixelsIn, int wInit, int hInit, Point[] corn) {
        // check for empty markup
        if ((corn[0].x == 0) && (corn[0].y == 0) && (corn[1].x == 10000) && (corn[1].y == 0) && (corn[2].x == 10000) &&
                (corn[2].y == 10000) && (corn[3].x == 0) && (corn[3].y == 10000)) {
            wrongParams = false;
            try {
                outBitmap = Bitmap.createBitmap(pixelsIn, wInit, hInit, Bitmap.Config.ARGB_8888);
            } catch (Exception | OutOfMemoryError e) {
                outBitmap = null;
                return;
            }
            return;
        }

        int[] size = new int[2];
        if (!DocumentSizeEstimation(wInit, hInit, corn, size)) {
            wrongParams = true;
            outBitmap = null;
            return;
        }
        // Pixel corners in the internal order: 0 top-left, 1 top-right, 2 bottom-left, 3
        // bottom-right.
        float X0 = corn[0].x * wInit / 10000;
        float Y0 = corn[0].y * hInit / 10000;
        float X1 = corn[1].x * wInit / 10000;
        float Y1 = corn[1].y * hInit / 10000;
        float X2 = corn[3].x * wInit / 10000;
        float Y2 = corn[3].y * hInit / 10000;
        float X3 = corn[2].x * wInit / 10000;
        float Y3 = corn[2].y * hInit / 10000;

        int outW = size[0];
        int outH = size[1];

        // resize for maximum maxResolution px
        int maxSize = Scanny.maxResolution;
        if (maxSize != 0 && (outW > maxSize || outH > maxSize))
            if (outW > outH) {
                outH = outH * maxSize / outW;
                outW = maxSize;
            }
            else {
                outW = outW * maxSize / outH;
                outH = maxSize;
            }

        int[] pixelsOut;
        float alfa, beta, gX, gY, aX, aY, bX, bY, cX, cY;
        try {
            // Holds a single output row, which is flushed to outBitmap after each y.
            pixelsOut = new int[outW];
            outBitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);

            // inverse homography
            if (X3 - X1 == 0.0) X3++;
            if (Y1 - Y0 + Y2 - Y3 == 0.0) Y1++;
            // After division by the output size, beta and alfa become the projective terms gY and
            // gX. Output (0,0) maps to corner 0, (outW,0) to corner 1 and (0,outH) to corner 2: at
            // (outW,0) the denominator is alfa+1 and aX*outW+cX reduces to (alfa+1)*X1.
            beta = ((Y1 - Y0 + Y2 - Y3) * (X3 - X1) - (Y3 - Y1) * (X1 - X0 + X2 - X3))
                    / ((Y3 - Y2) * (X3 - X1) - (Y3 - Y1) * (X3 - X2));
            alfa = (Y1 - Y0 + Y2 - Y3 - (Y3 - Y2) * beta) / (Y3 - Y1);
            gX = alfa / outW;
            gY = beta / outH;
            aX = (gX * X1 * outW - X0 + X1) / outW;
            aY = (gX * Y1 * outW - Y0 + Y1) / outW;
            bX = (gY * X2 * outH - X0 + X2) / outH;
            bY = (gY * Y2 * outH - Y0 + Y2) / outH;
            cX = X0;
            cY = Y0;
        } catch (Exception | OutOfMemoryError e) {
            outBitmap = null;
            return;
        }
        // ready to transform

        int B1, B2, B3, B4;
        int G1, G2, G3, G4;
        int R1, R2, R3, R4;
        int srcAdr1, srcAdr2, srcAdr3, srcAdr4;
        int srcX, srcX2, rowStart, row2Start, in;
        // These stop one short of the last column and row, so the neighbour reads at +1 and +wInit
        // stay inside pixelsIn.
        int maxX = wInit - 2;
        int maxY = hInit - 2;

        for (int y = 0; y < outH; y++) {
            for (int x = 0; x < outW; x++) {
                // The projective divide maps output (x,y) to source (xx,yy); a zero denominator is
                // bumped to 0.01 so mul stays finite.
                float div = (x * gX + y * gY + 1.0f);
                if (div == 0.0f) div += 0.01f;
                float mul = 1.0f / div;
                float xx = mul * (x * aX + y * bX + cX);
                float yy = mul * (x * aY + y * bY + cY);
                int x0 = (int) (xx);
                // The fraction becomes a weight in 0..256: xx=10.25 gives x0=10, fracX=64,
                // invFracX=192.
                int fracX = (int) ((xx - x0) * 256.0);
                int y0 = (int) (yy);
                int fracY = (int) ((yy - y0) * 256.0);
                int invFracX = 256 - fracX;
                int invFracY = 256 - fracY;

                int safedX0 = Math.max(0, Math.min(maxX, x0));
                int safedY0 = Math.max(0, Math.min(maxY, y0));

                srcX = safedX0;
                srcX2 = srcX + 1;
                rowStart = safedY0 * wInit;
                row2Start = rowStart + wInit;
                srcAdr1 = rowStart + srcX;
                srcAdr2 = rowStart + srcX2;
                srcAdr3 = row2Start + srcX;
                srcAdr4 = row2Start + srcX2;
                in = pixelsIn[srcAdr1];
                // Channels are unpacked from the ARGB int, and source alpha is never read.
                B1 = in & 255;
                G1 = (in >> 8) & 255;
                R1 = (in >> 16) & 255;
                in = pixelsIn[srcAdr2];
                B2 = in & 255;
                G2 = (in >> 8) & 255;
                R2 = (in >> 16) & 255;
                in = pixelsIn[srcAdr3];
                B3 = in & 255;
                G3 = (in >> 8) & 255;
                R3 = (in >> 16) & 255;
                in = pixelsIn[srcAdr4];
                B4 = in & 255;
                G4 = (in >> 8) & 255;
                R4 = (in >> 16) & 255;

                // Bilinear blend whose weight products sum to 65536, hence the shift by 16:
                // R1=100, R2=200, fracX=64, fracY=0 give (100*192+200*64)*256>>16 = 125.
                int R = (((((R1 * invFracX) + (R2 * fracX)) * invFracY) + ((R3 * invFracX) + (R4 * fracX)) * fracY) >> 16);
                int G = (((((G1 * invFracX) + (G2 * fracX)) * invFracY) + ((G3 * invFracX) + (G4 * fracX)) * fracY) >> 16);
                int B = (((((B1 * invFracX) + (B2 * fracX)) * invFracY) + ((B3 * invFracX) + (B4 * fracX)) * fracY) >> 16);
                // Alpha is forced opaque.
                pixelsOut[x] = (0xff << 24) | (R << 16) | (G << 8) | B;
            }
            outBitmap.setPixels(pixelsOut, 0, outW, 0, y, outW, 1);
        }
    }

    /**
     * Null when the markup was rejected or an allocation failed.
     */
    public Bitmap getOutputBitmap() {
        return outBitmap;
    }
}
