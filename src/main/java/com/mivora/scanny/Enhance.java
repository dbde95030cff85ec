/*
 * Runs filters on a page image, held either as an int ARGB pixel array or as a Bitmap, and changes
 * it in place. Each operation creates a DocImageSDK for the stored width and height and passes it
 * the array when one was given, otherwise the bitmap. GrayScale and Invert are done in Java in
 * this class. The preset methods chain these steps in a fixed order, and the getters return the
 * same array or bitmap that was changed.
 */
package com.mivora.scanny;

import android.graphics.Bitmap;

import com.mivora.DocImageSDK.DocImageSDK;

public class Enhance {
    /**
     * Set only by the array constructor; when it is non-null every operation takes the array path,
     * and bitmap stays null.
     */
    private int               pixels[]    = null;
    private int               imgWidth;
    private int               imgHeight;
    private Bitmap bitmap = null;
    
    public Enhance(Bitmap bm) {
        this.imgWidth = bm.getWidth();
        this.imgHeight = bm.getHeight();
        this.bitmap = bm;
    }
    
    /**
     * The array must hold at least w * h pixels in rows of w; it is changed in place.
     */
    public Enhance(int[] pix, int w, int h) {
        this.imgWidth = w;
        this.imgHeight = h;
        this.pixels = pix;
    }
    
    public void BrightnessContrast() {
        DocImageSDK sdk = new DocImageSDK(imgWidth, imgHeight);
        if(this.pixels != null) {
            sdk.BrightnessContrast(pixels, 5, 30);
        }
        else {
            sdk.BrightnessContrast(bitmap, 5, 30);
        }
    }
    
    public void GrayScale() {
        if(this.pixels != null) {
            // Integer luma with weights of 30, 59 and 11 percent for red, green and blue. R 200, G
            // 100, B 50 give (6000 + 5900 + 550) / 100 = 124. Alpha is forced to opaque.
            int size = imgWidth * imgHeight;
            for(int i = 0; i < size; i++) {
                int in = pixels[i];
                int B = 0xFF & in;
                int G = 0xFF & (in >> 8);
                int R = 0xFF & (in >> 16);
                int val = (11 * B + 59 * G + 30 * R) / 100;
                pixels[i] = 0xff000000 | (val << 16) | (val << 8) | val;
            }
        } else {
            // Works one row at a time through a one-row buffer, so no full-size array is
            // allocated; setPixels needs a mutable bitmap.
            int[] buffer = new int[imgWidth];
            for(int i = 0; i< imgHeight; i++) {
                bitmap.getPixels(buffer, 0, imgWidth, 0, i, imgWidth, 1);
                for(int j = 0; j < imgWidth; j++) {
                    int in = buffer[j];
                    int B = 0xFF & in;
                    int G = 0xFF & (in >> 8);
                    int R = 0xFF & (in >> 16);
                    int val = (11 * B + 59 * G + 30 * R) / 100;
                    buffer[j] = 0xff000000 | (val << 16) | (val << 8) | val;
                }
                bitmap.setPixels(buffer, 0, imgWidth, 0, i, imgWidth, 1);
            }
        }
    }
    
    public void Invert() {
        if(this.pixels != null) {
            int size = imgWidth * imgHeight;
            for(int i = 0; i < size; i++) {
               // Flipping every bit also clears alpha, so opaque alpha is set again: 0xFF102030
               // becomes 0xFFEFDFCF.
               pixels[i] = 0xff000000 | ~pixels[i];
            }
        }
        else {
            int buffer[] = new int[this.imgWidth];
            for(int i = 0; i < this.imgHeight; i++) {
                //read 1 line from bitmap to buffer
                this.bitmap.getPixels(buffer, 0, this.imgWidth, 0, i, this.imgWidth, 1);
                for(int j = 0; j < this.imgWidth; j++) {
                    buffer[j] = 0xff000000 | ~buffer[j];
                }
                //write data back to bitmap
                this.bitmap.setPixels(buffer, 0, this.imgWidth, 0, i, this.imgWidth, 1);
            }
        }
    }
    
    public void Flatten() {
        DocImageSDK sdk = new DocImageSDK(imgWidth, imgHeight);
        if(this.pixels != null) {
            sdk.BrightnessEqualization(pixels, 0);
        }
        else {
            sdk.BrightnessEqualization(bitmap, 0);
        }
    }
    
    public void Clean() {
        DocImageSDK sdk = new DocImageSDK(imgWidth, imgHeight);
        if(this.pixels != null) {
            sdk.CleanBackground(pixels, 125);
        }
        else {
            sdk.CleanBackground(bitmap, 125);
        }
    }
    
    public void White() {
        DocImageSDK sdk = new DocImageSDK(imgWidth, imgHeight);
        if(this.pixels != null) {
            sdk.Whitepaper(pixels, 50, 25, 0);
        }
        else {
            sdk.Whitepaper(bitmap, 50, 25, 0);
        }
    }
    
    public void ApplyThreshold() {
        DocImageSDK sdk = new DocImageSDK(imgWidth, imgHeight);
        if(this.pixels != null) {
            sdk.ApplyThreshold(pixels, 10, 0, 1);
        }
        else {
            sdk.ApplyThreshold(bitmap, 10, 0, 1);
        }
    }
    
    public void AutoEnhance() {
        DocImageSDK sdk = new DocImageSDK(imgWidth, imgHeight);
        if(this.pixels != null) {
            sdk.AutoEnhance(pixels, 20, 30, 0);
        }
        else {
            sdk.AutoEnhance(bitmap, 20, 30, 0);
        }
    }
    
    public void RemoveNoise() {
        DocImageSDK sdk = new DocImageSDK(imgWidth, imgHeight);
        if(this.pixels != null) {
            sdk.Denoise(pixels, 20, 0);
        }
        else {
            sdk.Denoise(bitmap, 20, 0);
        }
    }
    
    //Hand Made Enhancement functions
    
    public void BlackWhiteDocuments() {
        // In the presets below the array path chains the basic filters, while the bitmap path may
        // instead call one combined SDK routine.
        DocImageSDK sdk = new DocImageSDK(imgWidth, imgHeight);
        if(this.pixels != null) {
            // The image is made gray first, so both SDK steps work on a gray image.
            GrayScale();
            sdk.BrightnessContrast(pixels, 5, 30);
            sdk.AutoEnhance(pixels, 20, 50, 0);
        }
        else {
            sdk.BlackWhiteDocument(bitmap);
        }
    }
    
    public void BlackWhiteDocumentsSW() {
        DocImageSDK sdk = new DocImageSDK(imgWidth, imgHeight);
        // Converts to gray in both modes before the branch, unlike BlackWhiteDocuments, which only
        // does so for arrays.
        GrayScale();
        if(this.pixels != null) {
            sdk.BrightnessContrast(pixels, 5, 30);
            sdk.AutoEnhance(pixels, 20, 50, 0);
            // Clean creates its own DocImageSDK and chooses its mode by the same pixels check.
            Clean();
        }
        else {
            sdk.BlackWhiteDocument(bitmap);
            Clean(); 
        }
    }
    
    public void SpyShot() {
        DocImageSDK sdk = new DocImageSDK(imgWidth, imgHeight);
        if(this.pixels != null) {
            sdk.Denoise(pixels, 20, 0);
            sdk.BrightnessEqualization(pixels, 0);
            sdk.BrightnessContrast(pixels, 5, 30);
        }
        else {
            sdk.SpyShot(bitmap); 
        }
    }
    
    public void BusinessCard() {
        DocImageSDK sdk = new DocImageSDK(imgWidth, imgHeight);
        // GrayScale runs first in both modes, then the same contrast call is made on whichever
        // form holds the image.
        GrayScale();
        if(this.pixels != null) {
            sdk.BrightnessContrast(pixels, 10, 100);
        }
        else {
            sdk.BrightnessContrast(bitmap, 10, 100); 
        }
    }
    
    public void Receipt() {
        DocImageSDK sdk = new DocImageSDK(imgWidth, imgHeight);
        if(this.pixels != null) {
            sdk.BrightnessEqualization(pixels, 0);
            sdk.BrightnessContrast(pixels, 10, 30);
            // Here the gray conversion runs last, after equalization and contrast, which is the
            // reverse of BlackWhiteDocuments.
            GrayScale();
        }
        else {
            sdk.Receipt(bitmap);
        }
    }
    
    public void ColorDocuments() {
        DocImageSDK sdk = new DocImageSDK(imgWidth, imgHeight);
        if(this.pixels != null) {
            sdk.BrightnessContrast(pixels, 5, 50);
            Clean();
        }
        else {
            sdk.BrightnessContrast(bitmap, 5, 50);
            Clean();
        }
    }
    
    public void LightTextsOnBlackBoard() {
        DocImageSDK sdk = new DocImageSDK(imgWidth, imgHeight);
        if(this.pixels != null) {
            // Inverting the gray image turns light strokes on a dark board into dark strokes on a
            // light one before equalization.
            GrayScale();
            Invert();
            sdk.BrightnessEqualization(pixels, 0);
            sdk.BrightnessContrast(pixels, 10, 50);
        }
        else {
            sdk.LightTextsOnBlackBoard(bitmap);
        }
    }
    
    public void ID() {
        DocImageSDK sdk = new DocImageSDK(imgWidth, imgHeight);
        if(this.pixels != null) {
            sdk.BrightnessContrast(pixels, 10, 5);
            sdk.CleanBackground(pixels, 125);
        }
        else {
            sdk.BrightnessContrast(bitmap, 10, 5);
            sdk.CleanBackground(bitmap, 125);
        }
    }
    
    public void StreetShot() {
        DocImageSDK sdk = new DocImageSDK(imgWidth, imgHeight);
        if(this.pixels != null) {
            sdk.BrightnessContrast(pixels, 10, 30);
        }
        else {
            sdk.BrightnessContrast(bitmap, 10, 30); 
        }
    }
    
    //GETTERS
    public int getResultWidth() {
        return imgWidth;
    }
    
    public int getResultHeight() {
        return imgHeight;
    }
    
    /**
     * Package-private; these return the same array or bitmap that the operations changed, or null
     * for the form that is not in use.
     */
    int[] getResultPixels() {
        return pixels;
    }
    
    Bitmap getResultBitmap() {
        return bitmap;
    }
    
    //CLEANUP
    public void free() {
        // Only the references held here are dropped; the bitmap is not recycled, and a caller that
        // still holds the array or bitmap can keep using it.
        if(pixels != null) {
            pixels = null;
            System.gc(); //Just to be sure
            System.runFinalization();
            System.gc(); //Just to be sure
        }
        if(bitmap != null) {
            bitmap = null;
        }
    }
}
