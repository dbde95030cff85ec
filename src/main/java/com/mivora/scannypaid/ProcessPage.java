/*
 * Turns one page's captured shot into its final JPEG file. The bitmap can go through DocImageSDK
 * corner detection and Croper, then an Enhance preset, then Watermark, and is compressed at the
 * quality from Prefs into the page's file. isOK is the only result; ProcessPages reads it to
 * decide whether the page leaves the project's to-process list.
 */
package com.mivora.scannypaid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.mivora.DocImageSDK.DocImageSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ProcessPage {
	
	public boolean isOK = false;
	
	/**
	 * Optionally crops and enhances one page's shot, then writes it as JPEG to the page file. A
	 * missing shot or any failing step leaves isOK false.
	 */
	public ProcessPage(Context context, Page page, boolean doCrop, int preset) {
		
		isOK = false;
		
		try {
			
        	Bitmap b = page.GetShotBitmap();
        	
        	if(b == null)
        		return;
        	
        	if(doCrop)
    		{
            	int width = b.getWidth();
            	int height = b.getHeight();
            	
            	int[] coord = new int[8];
            	
            	DocImageSDK sdk = new DocImageSDK(width, height);
            	
            	sdk.DocumentSelection(b, coord, 1);
            	
    			Point[] points = new Point[4];
    			 
    			// Corners are scaled to 0..10000 of the width and height, so x = 540 in a
    			// 1080-wide shot becomes 5000; the SDK's third and fourth pairs go to indices 3
    			// and 2, which swaps their order for Croper.
    			points[0] = new Point(coord[0] * 10000 / width, 	coord[1] * 10000 / height);
    			 
    			points[1] = new Point(coord[2] * 10000 / width, 	coord[3] * 10000 / height);
    			 
    			points[3] = new Point(coord[4] * 10000 / width, 	coord[5] * 10000 / height);
    			 
    			points[2] = new Point(coord[6] * 10000 / width, 	coord[7] * 10000 / height);
            	
            	Croper croper = new Croper(b, points);
    			
            	Bitmap outBitmap = croper.getOutputBitmap();
            	
            	// Croper can hand back the same bitmap; the source is recycled only when it is a
            	// different object, because recycling b when it is also the output would break the
            	// steps that follow.
            	if(outBitmap != b)
            		b.recycle();
            	
            	b = outBitmap;
            	
    		}
        	
        	// Preset 0 means no enhancement; values 1 to 9 select an Enhance routine, and any
        	// other value builds an Enhance but calls none of them.
        	if(preset != 0)
        	{
        		preset(b, preset);
        	}
        	
            File file = new File(page.getPageFileName());
            OutputStream fOut = new FileOutputStream(file);
            
            new Watermark(context, b);
            
            b.compress(Bitmap.CompressFormat.JPEG, Prefs.getQuality(context), fOut);
            fOut.flush();
            fOut.close();
            
            b.recycle();
            
			// Set only after the file is closed; any Exception or OutOfMemoryError is swallowed
			// and leaves it false, though the file may already be partly written.
			isOK = true;
        } catch (Exception e) {  } catch (OutOfMemoryError e) {  }
        
        
	}
	
	private int[] preset(Bitmap bm, int p)
	{
		Enhance enh = new Enhance(bm);

		switch(p)
		{
		
			case 1:
			{
				enh.BlackWhiteDocuments();
			} break;
			
			case 2:
			{
				enh.BlackWhiteDocumentsSW();
			} break;
			
			case 3:
			{
				enh.ColorDocuments();
			} break;
			
			case 4:
			{
				enh.LightTextsOnBlackBoard();
			} break;
			
			case 5:
			{
				enh.SpyShot();
			} break;
			
			case 6:
			{
				enh.BusinessCard();
			} break;
			
			case 7:
			{
				enh.Receipt();
			} break;
			
			case 8:
			{
				enh.ID();
			} break;
			
			case 9:
			{
				enh.StreetShot();
			} break;
			
		}
		
		return enh.getResultPixels();
	}
}
