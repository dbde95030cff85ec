/*
 * Applies document filters to one image, held either as an int array of ARGB pixels or as a Bitmap
 * depending on the constructor; each filter changes that image in place and the getResult methods
 * return the same object. When pixels is non-null the array path runs, otherwise the bitmap path.
 * On the array path presets are composed from DocImageSDK primitives plus the local GrayScale,
 * Invert and Clean, while the bitmap path often calls a matching DocImageSDK preset. Each call
 * builds its own DocImageSDK sized to the stored width and height.
 */
package com.mivora.scannypaid;

import android.graphics.Bitmap;

import com.mivora.DocImageSDK.DocImageSDK;

public class Enhance {
    /**
     * The array constructor relies on the caller for pix holding at least w*h entries.
     */
    private int imgWidth, imgHeight;
    private int[] pixels = null;
    private Bitmap bitmap = null;

    public Enhance(Bitmap bm) {
        imgWidth = bm.getWidth();
        imgHeight = bm.getHeight();
        bitmap = bm;
    }

    public Enhance(int[] pix, int w, int h) {
        imgWidth = w;
        imgHeight = h;
        pixels = pix;
    }

    public void BrightnessContrast() {
        DocImageSDK docimagesdk = new DocImageSDK(imgWidth, imgHeight);
        if (pixels != null) {
            docimagesdk.BrightnessContrast(pixels, 5, 30);
        } else {
            docimagesdk.BrightnessContrast(bitmap, 5, 30);
        }
    }

    /**
     * Converts to grey with integer weights of 30% red, 59% green and 11% blue, and forces alpha
     * to opaque. Example: R=200, G=100, B=50 gives (50*11 + 100*59 + 200*30)/100 = 12450/100 =
     * 124, stored as 0xFF7C7C7C.
     */
    public void GrayScale() {
        int size, B, v, G, R;
        if (pixels != null) {
            size = imgWidth * imgHeight;
            for (int i = 0; i < size; i++) {
                v = pixels[i];
                B = (v) & 255;
                G = (v >> 8) & 255;
                R = (v >> 16) & 255;
                v = (B * 11 + G * 59 + R * 30) / 100;
                pixels[i] = 0xff000000
                          |((v & 255)<<16)
                          |((v & 255)<<8)
                          | (v & 255);
            }

        } else {
            // The bitmap path works one row at a time with a single-row buffer, so extra memory
            // stays at one row; setPixels needs a mutable bitmap.
            int psize = imgWidth;
            int[] buffer = new int[psize];
            for (int j = 0; j < imgHeight; j++) {
                bitmap.getPixels(buffer, 0, imgWidth, 0, j, imgWidth, 1);
                for (int i = 0; i < psize; i++) {
                    v = buffer[i];
                    B = (v) & 255;
                    G = (v >> 8) & 255;
                    R = (v >> 16) & 255;
                    v = (B * 11 + G * 59 + R * 30) / 100;
                    buffer[i] = 0xff000000
                                |((v & 255)<<16)
                                |((v & 255)<<8)
                                | (v & 255);
                }
                bitmap.setPixels(buffer, 0, imgWidth, 0, j, imgWidth, 1);
            }
        }
    }

    /**
     * Inverts each colour channel; ~v also flips alpha, so the OR with 0xff000000 restores full
     * opacity. Example: 0xFF102030 becomes 0x00EFDFCF, then 0xFFEFDFCF.
     */
    public void Invert() {
        int size, v;
        if (pixels != null) {
            size = imgWidth * imgHeight;
            for (int i = 0; i < size; i++) {
                v = pixels[i];
                pixels[i] = (~v | 0xff000000);
            }
        } else {
            int psize = imgWidth;
            int[] buffer = new int[psize];
            for (int j = 0; j < imgHeight; j++) {
                bitmap.getPixels(buffer, 0, imgWidth, 0, j, imgWidth, 1);
                for (int i = 0; i < psize; i++) {
                    v = buffer[i];
                    buffer[i] = (~v | 0xff000000);
                }
                bitmap.setPixels(buffer, 0, imgWidth, 0, j, imgWidth, 1);
            }
        }
    }

    public void Flatten() {
        DocImageSDK docimagesdk = new DocImageSDK(imgWidth, imgHeight);
        if (pixels != null) {
            docimagesdk.BrightnessEqualization(pixels, 0);
        } else {
            docimagesdk.BrightnessEqualization(bitmap, 0);
        }
    }

    public void Clean() {
        DocImageSDK docimagesdk = new DocImageSDK(imgWidth, imgHeight);
        if (pixels != null) {
            docimagesdk.CleanBackground(pixels, 125);
        } else {
            docimagesdk.CleanBackground(bitmap, 125);
        }
    }

    public void White() {
        DocImageSDK docimagesdk = new DocImageSDK(imgWidth, imgHeight);
        if (pixels != null) {
            docimagesdk.Whitepaper(pixels, 50, 25, 0);
        } else {
            docimagesdk.Whitepaper(bitmap, 50, 25, 0);
        }
    }

    public void ApplyThreshold() {
        DocImageSDK docimagesdk = new DocImageSDK(imgWidth, imgHeight);
        if (pixels != null) {
            docimagesdk.ApplyThreshold(pixels, 10, 0, 1);
        } else {
            docimagesdk.ApplyThreshold(bitmap, 10, 0, 1);
        }
    }

    public void AutoEnhance() {
        DocImageSDK docimagesdk = new DocImageSDK(imgWidth, imgHeight);
        if (pixels != null) {
            docimagesdk.AutoEnhance(pixels, 20, 30, 0);
        } else {
            docimagesdk.AutoEnhance(bitmap, 20, 30, 0);
        }
    }

    public void RemoveNoise() {
        DocImageSDK docimagesdk = new DocImageSDK(imgWidth, imgHeight);
        if (pixels != null) {
            docimagesdk.Denoise(pixels, 20, 0);
        } else {
            docimagesdk.Denoise(bitmap, 20, 0);
        }
    }

    /**
     * The array path runs GrayScale before the SDK calls; the bitmap path leaves the whole preset
     * to BlackWhiteDocument.
     */
    public void BlackWhiteDocuments() {
        DocImageSDK docimagesdk = new DocImageSDK(imgWidth, imgHeight);
        if (pixels != null) {
            GrayScale();
            docimagesdk.BrightnessContrast(pixels, 5, 30);
            docimagesdk.AutoEnhance(pixels, 20, 50, 0);
        } else {
            docimagesdk.BlackWhiteDocument(bitmap);
        }
    }

    /**
     * Unlike BlackWhiteDocuments, GrayScale runs on both paths, and Clean, which builds its own
     * DocImageSDK, finishes both.
     */
    public void BlackWhiteDocumentsSW() {
        DocImageSDK docimagesdk = new DocImageSDK(imgWidth, imgHeight);
        GrayScale();
        if (pixels != null) {
            docimagesdk.BrightnessContrast(pixels, 5, 30);
            docimagesdk.AutoEnhance(pixels, 20, 50, 0);
            Clean();
        } else {
            docimagesdk.BlackWhiteDocument(bitmap);
            Clean();
        }
    }

    public void SpyShot() {
        DocImageSDK docimagesdk = new DocImageSDK(imgWidth, imgHeight);
        if (pixels != null) {
            docimagesdk.Denoise(pixels, 20, 0);
            docimagesdk.BrightnessEqualization(pixels, 0);
            docimagesdk.BrightnessContrast(pixels, 5, 30);
        } else {
            docimagesdk.SpyShot(bitmap);
        }
    }

    public void BusinessCard() {
        DocImageSDK docimagesdk = new DocImageSDK(imgWidth, imgHeight);
        // Grey conversion runs on both paths before the contrast step.
        GrayScale();
        if (pixels != null) {
            docimagesdk.BrightnessContrast(pixels, 10, 100);
        } else {
            docimagesdk.BrightnessContrast(bitmap, 10, 100);
        }
    }

    /**
     * The array path converts to grey last, after equalization and contrast.
     */
    public void Receipt() {
        DocImageSDK docimagesdk = new DocImageSDK(imgWidth, imgHeight);
        if (pixels != null) {
            docimagesdk.BrightnessEqualization(pixels, 0);
            docimagesdk.BrightnessContrast(pixels, 10, 30);
            GrayScale();
        } else {
            docimagesdk.Receipt(bitmap);
        }
    }

    public void ColorDocuments() {
        DocImageSDK docimagesdk = new DocImageSDK(imgWidth, imgHeight);
        if (pixels != null) {
            docimagesdk.BrightnessContrast(pixels, 5, 50);
            Clean();
        } else {
            docimagesdk.BrightnessContrast(bitmap, 5, 50);
            Clean();
        }
    }

    public void LightTextsOnBlackBoard() {
        DocImageSDK docimagesdk = new DocImageSDK(imgWidth, imgHeight);
        // The array path greys and inverts the image before equalization and contrast.
        if (pixels != null) {
            GrayScale();
            Invert();
            docimagesdk.BrightnessEqualization(pixels, 0);
            docimagesdk.BrightnessContrast(pixels, 10, 50);
        } else {
            docimagesdk.LightTextsOnBlackBoard(bitmap);
        }
    }

    public void ID() {
        DocImageSDK docimagesdk = new DocImageSDK(imgWidth, imgHeight);
        if (pixels != null) {
            docimagesdk.BrightnessContrast(pixels, 10, 5);
            docimagesdk.CleanBackground(pixels, 125);
        } else {
            docimagesdk.BrightnessContrast(bitmap, 10, 5);
            docimagesdk.CleanBackground(bitmap, 125);
        }
    }

    public void StreetShot() {
        DocImageSDK docimagesdk = new DocImageSDK(imgWidth, imgHeight);
        if (pixels != null) {
            docimagesdk.BrightnessContrast(pixels, 10, 30);
        } else {
            docimagesdk.BrightnessContrast(bitmap, 10, 30);
        }
    }

    public int getResultWidth() {
        return imgWidth;
    }

    public int getResultHeight() {
        return imgHeight;
    }

    /**
     * Package-private; null when built from a Bitmap.
     */
    int[] getResultPixels() {
        return pixels;
    }

    /**
     * Null when built from a pixel array.
     */
    Bitmap getResultBitmap() {
        return bitmap;
    }

    /**
     * Only drops this object's references; the bitmap is not recycled here, so a caller still
     * holding it can keep using it.
     */
    public void free() {
        if (pixels != null) {
            pixels = null;
            System.gc();
            System.runFinalization();
            System.gc();
        }
        if (bitmap != null) {
            bitmap = null;
        }
    }
}
