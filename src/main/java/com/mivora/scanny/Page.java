/*
 * Holds one scanned page as a shot image file, a page image file, four clip corners and a rotation
 * angle, and moves image data between these files and bitmaps. save writes the names, corners and
 * angle as one binary record, and the FileChannel constructor reads such a record back in the same
 * order. GetPageBitmap with fNew true takes a bitmap given through setBitmap, or else the shot
 * decoded by GetShotBitmap (which applies EXIF orientation and then the angle). It passes that
 * bitmap's pixels and the corners to Croper and writes the result to the page file as JPEG. With
 * fNew false it reloads that file, and thumbnails are cached next to it in a raw pixel format.
 * decodeFile limits each decode to a pixel budget derived from Scanny.heapSize.
 */
package com.mivora.scanny;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class Page {
	
	private String shotFileName;
	private String pageFileName;
	/**
	 * Corner coordinates in integer units where CORNERPRECISION is the other end of the range; the
	 * image constructor sets (0,0), (P,0), (P,P), (0,P), the full extent. save and the FileChannel
	 * constructor always move exactly four of them.
	 */
	private Point[] clipcorners = new Point[4];
	public final static int CORNERPRECISION = 10000;
	/**
	 * Rotation in degrees, as Matrix.postRotate expects; save truncates it to an int, so 12.7
	 * comes back as 12 after a save and load.
	 */
	private float angle=0.0f;
	/**
	 * Ownership passes to this page: GetPageBitmap(true) consumes and later recycles it, while
	 * freeBitmaps and GetPageBitmap(false) recycle it unused.
	 */
	Bitmap contextBitmap; // Used for editing the page
	public Page (Page page)
	{
		shotFileName = Scanny.NewShotName();
		pageFileName = Scanny.NewPageName();
		// arraycopy copies the Point references, so both pages share the same Point objects;
		// setCorners replaces them with new Points rather than mutating them.
		System.arraycopy(page.clipcorners, 0, clipcorners, 0, clipcorners.length);
		angle = page.angle;
		// The CopyFile objects are not kept, since only their construction matters; the copy gets
		// its own new shot and page file names.
		@SuppressWarnings("unused")
		CopyFile f = new CopyFile(page.shotFileName,shotFileName);// copy content
		@SuppressWarnings("unused")
		CopyFile f1 = new CopyFile(page.pageFileName,pageFileName);// copy content
		
	}
	// Create a new page with the passed shot image. When noCopyShot is true, the passed image file is used as the shot itself.
	public Page (String imageFileName, Boolean noCopyShot)
	{
		shotFileName = Scanny.NewShotName();
		pageFileName = Scanny.NewPageName();
		// Default corners select the whole image, so a page made from a photo is uncropped until
		// setCorners is called.
		clipcorners[0] = new Point(0,0);
		clipcorners[1] = new Point(CORNERPRECISION,0);
		clipcorners[2] = new Point(CORNERPRECISION,CORNERPRECISION);
		clipcorners[3] = new Point(0,CORNERPRECISION);
		angle = 0.0f;
		// With noCopyShot the page adopts the caller's file as its shot, so deleteFiles later
		// deletes that caller file; a null Boolean throws here on unboxing.
		if (noCopyShot) {
			shotFileName = imageFileName;
		}else{
			@SuppressWarnings("unused")
			CopyFile f = new CopyFile(imageFileName,shotFileName);
		}
		// The page file always starts as a copy of the input, so thumbnails and
		// GetPageBitmap(false) work before the first crop.
		@SuppressWarnings("unused")
		CopyFile f1 = new CopyFile(imageFileName,pageFileName);
	}
	/**
	 * Reads one record in exactly the order save() writes it: shot name, page name, corners,
	 * angle. If the record ends early or an exception occurs, the page file name is null, the
	 * other fields read so far stay set and the rest stay at their defaults.
	 */
	public Page(FileChannel fc)
	{
		int i;
		int l;
		try {
			@SuppressWarnings("unused")
			int pos = (int)fc.position();
			
			// Values are read big-endian, the ByteBuffer default, which matches the buffer save
			// fills.
			ByteBuffer lBuffer = ByteBuffer.allocate(4);
			// A channel read may return fewer bytes than requested, so the loop repeats until the
			// buffer is full; -1 means the record is cut short.
			while(lBuffer.remaining()>0)
				if(fc.read(lBuffer) == -1) throw new EOFException();
			lBuffer.position(0);
			l = lBuffer.getInt();
			
			// Names are stored as UTF-16 chars of two bytes each, so a 20-char name takes 40
			// bytes; a negative length makes allocate throw, which the catch turns into the
			// failure state.
			ByteBuffer strBuffer = ByteBuffer.allocate(l*2);
	        while(strBuffer.remaining()>0)
	        	if(fc.read(strBuffer) == -1) throw new EOFException();
	        strBuffer.position(0);
	        char[] shotChars = new char[l];
	        for(i=0; i<l; i++)
	          shotChars[i] = strBuffer.getChar();
	        shotFileName = new String(shotChars); 
	        
	        lBuffer.position(0);
			while(lBuffer.remaining()>0)
				if(fc.read(lBuffer) == -1) throw new EOFException();
			lBuffer.position(0);
			l = lBuffer.getInt();
			
			strBuffer = ByteBuffer.allocate(l*2);
	        while(strBuffer.remaining()>0)
	        	if(fc.read(strBuffer) == -1) throw new EOFException();
	        strBuffer.position(0);
	        char[] pageChars = new char[l];
	        for(i=0; i<l; i++)
	          pageChars[i] = strBuffer.getChar();
	        pageFileName = new String(pageChars);
	        
	        // Four corners of an int x and an int y each make 4 * 2 * 4 = 32 bytes.
	        ByteBuffer cornersBuffer = ByteBuffer.allocate(8*4);
	        cornersBuffer.position(0);
	        while(cornersBuffer.remaining()>0)
	        	if(fc.read(cornersBuffer) == -1) throw new EOFException();
	        cornersBuffer.position(0);
	        for (i=0;i<4;i++)		        {
	        	clipcorners[i] = new Point();
	        	clipcorners[i].x = cornersBuffer.getInt();
	        	clipcorners[i].y = cornersBuffer.getInt();
	        }
	        
	        lBuffer.position(0);
			while(lBuffer.remaining()>0)
				if(fc.read(lBuffer) == -1) throw new EOFException();
			lBuffer.position(0);
			l = lBuffer.getInt();
			// Reading exactly one record leaves the channel at the start of the next, so several
			// pages can be read back to back.
			angle = (float)l;
        		
	        pos = (int)fc.position();
	        
		} catch (Exception e) {
			pageFileName = null;
		}
	}

	Bitmap GetShotBitmap()
	{
		try
		{
			// Any failure, including a null result from decodeFile reaching bm.getConfig, ends in
			// the outer catch and returns null.
			if (!new File(shotFileName).exists()) return null;
			// Read the file with image
			Bitmap bm; 
			bm = decodeFile(shotFileName);
			// Try to rotate according to EXIF orientation
			try
			{
				ExifInterface exif = new ExifInterface(shotFileName);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				// This local shadows the field only inside the EXIF block; the later rotation step
				// uses the page's own angle field.
				float angle;
				switch(orientation)
				{
				case ExifInterface.ORIENTATION_ROTATE_90: angle = 90.0f; break;
				case ExifInterface.ORIENTATION_ROTATE_180: angle = 180.0f; break;
				case ExifInterface.ORIENTATION_ROTATE_270: angle = 270.0f; break;
				default: angle = 0.0f; break;
				}
				if (angle != 0.0f)
				{
					Matrix m = new Matrix();
					// Rotating about the origin is fine because createBitmap sizes the result to
					// the transformed bounds, e.g. 4000x3000 at 90 degrees becomes 3000x4000.
					m.postRotate(angle, 0, 0);
					int w = bm.getWidth();
					int h = bm.getHeight();
					Bitmap bm1 = Bitmap.createBitmap(bm, 0, 0, w, h, m, true);					
					// Recycling the source releases its pixel memory at once instead of waiting
					// for garbage collection.
					bm.recycle(); bm=null;
					bm = bm1; bm1 = null;
				}
			}
			catch (Exception ex)
			{
				
			}
			catch (OutOfMemoryError ex)
			{
				
			}
			
			// Rotate if needed
			if (angle > 0.1f || angle < -0.1f)
			{
				// This applies the page's angle on top of the EXIF rotation; if it fails, the
				// unrotated bitmap is kept.
				try {
					Matrix m = new Matrix();
					m.postRotate(angle, 0, 0); 
					Bitmap bm1 = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
					bm.recycle(); bm=null;
					bm = bm1; bm1 = null;
				}
				catch (Exception ex)
				{
					
				}
				catch (OutOfMemoryError ex)
				{
					
				}
			}
			
			if (bm.getConfig() == Bitmap.Config.RGB_565) return bm;
			try
			{
				// RGB_565 uses two bytes per pixel instead of four; if the copy fails, the
				// original bitmap is returned.
				Bitmap bm1 = bm.copy(Bitmap.Config.RGB_565, true);
				bm.recycle();
				bm = bm1;
				bm1 = null;
				return bm;
			}catch (Exception ex){
				return bm;
			}catch (OutOfMemoryError ex){
				return bm;
			}
		}catch (OutOfMemoryError ex)
		{
			return null;
		}
		catch (Exception ex)
		{
			return null;
		}
		
	}
	
	Bitmap GetPageBitmap(Context context, Boolean fNew) {
		Bitmap bm=null;
		if (fNew){
			
			// get the source image bitmap
			try
			{
				// Get feed bitmap
				if (contextBitmap != null) {
					// The handed-in bitmap is used instead of decoding the shot, and the field is
					// cleared so freeBitmaps will not recycle it a second time.
					bm = contextBitmap;
					contextBitmap = null;
				} else {
					bm = GetShotBitmap();
				}
				contextBitmap=null;
			}catch(OutOfMemoryError ex1){
				// errors
				bm = null;
				return null;
			}catch(Exception ex2){
				bm = null;
				return null;
			}
			
			// If we got the source bitmap correctly
			if (bm != null)
			{
				// Create results array
				int w = bm.getWidth();
				int h = bm.getHeight();
				int[] pixels=null;
				try
				{
					// Holding the pixels as ints costs four bytes each, e.g. 2000x1500 needs 12
					// MB, so the source is recycled before Croper allocates its output.
					pixels = new int[w * h];
					// Get source image pixels
					bm.getPixels(pixels, 0, w, 0, 0, w, h);
					// Create output bitmap					
					bm.recycle(); bm=null;
					System.gc();
					System.runFinalization();
					System.gc();
					
					bm = new Croper(pixels,w,h,clipcorners).getOutputBitmap();

					// Get output stream
					if (bm != null) {
						// Overwrites the page file, which also makes the cached thumbnail older
						// than it so getPageThumbnail rebuilds it.
						File file = new File(pageFileName);
						OutputStream fOut = new FileOutputStream(file);
						
						// draw the watermark
					    Watermark w1 = new Watermark(context, bm);

						// The returned bitmap is the cropped one still in memory, not a reload of
						// the saved JPEG (quality 85).
						bm.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
						fOut.flush();
						fOut.close();
					}
				} catch (OutOfMemoryError ex) {
					bm = null;
					return null;
				}catch(Exception ex){
					bm = null;
					return null;
				}
			} // End of "If we got the source bitmap correctly"
			
		} else {
			// Reloading discards any bitmap waiting in contextBitmap.
			if (contextBitmap != null)
				contextBitmap.recycle();
			contextBitmap = null;

			// Load from file
			try {
				if (!new File(pageFileName).exists())
					return null;
				// Read the file with photo
				bm = decodeFile(pageFileName);
				try
				{
					// Only the page file's EXIF orientation is applied here, not the angle field.
					ExifInterface exif = new ExifInterface(pageFileName);
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					float angle;
					switch(orientation)
					{
					case ExifInterface.ORIENTATION_ROTATE_90: angle = 90.0f; break;
					case ExifInterface.ORIENTATION_ROTATE_180: angle = 180.0f; break;
					case ExifInterface.ORIENTATION_ROTATE_270: angle = 270.0f; break;
					default: angle = 0.0f; break;
					}
					if (angle != 0.0f)
					{
						Matrix m = new Matrix();
						m.postRotate(angle, 0, 0);
						int w = bm.getWidth();
						int h = bm.getHeight();
						Bitmap bm1 = Bitmap.createBitmap(bm, 0, 0, w, h, m, true);					
						bm.recycle(); bm=null;
						bm = bm1; bm1 = null;
					}
				}catch (Exception ex){
					
				}catch(OutOfMemoryError ex1){
					
				}
				// A failed RGB_565 conversion keeps the bitmap as decoded.
				if (bm.getConfig() != Bitmap.Config.RGB_565)
					try
					{
						Bitmap bm1 = bm.copy(Bitmap.Config.RGB_565, true);
						bm.recycle();
						bm = bm1;
						bm1 = null;
					}catch (Exception ex){
					}catch(OutOfMemoryError ex1){
					}
			} catch (Exception ex) {
				return null;
			}catch(OutOfMemoryError ex1){
				// errors
				bm = null;
				return null;
			}
		}

		return bm;
	}

	public void save(FileChannel fc) {
		// get current position
		try {
			@SuppressWarnings("unused")
			int pos = (int)fc.position();
		} catch (Exception e) {
		}

		// Layout: int length and chars of the shot name, int length and chars of the page name,
		// eight corner ints, one angle int; names of 20 and 22 chars give 40+44+4+4+32+4 = 128
		// bytes. A page whose load failed has a null page name and throws here.
		int bufSize = shotFileName.length()*2+pageFileName.length()*2+4+4+4*8+4;
        ByteBuffer buffer = ByteBuffer.allocateDirect(bufSize);
        
        int l = shotFileName.length();
        buffer.putInt(l);
        char[] buf = new char[l];
        shotFileName.getChars(0, l, buf, 0);
        for(int i=0; i<l; i++)
        	buffer.putChar(buf[i]);
        
        l = pageFileName.length();
        buffer.putInt(l);
        buf = new char[l];
        pageFileName.getChars(0, l, buf, 0);
        for(int i=0; i<l; i++)
        	buffer.putChar(buf[i]);

        for(int i=0; i<4; i++) {
        	buffer.putInt(clipcorners[i].x); 
        	buffer.putInt(clipcorners[i].y);
        }
        
        int anglei = (int)angle;
        buffer.putInt(anglei);

        
        // The buffer is filled to exactly its capacity, so rewinding to 0 leaves the full record
        // between position and limit.
        buffer.position(0);
        try {
        	// Write errors are swallowed, so a caller cannot tell a partial record from a complete
        	// one.
        	fc.write(buffer);
        	
        } catch (Exception e) {
        	
        }
        try {
        	@SuppressWarnings("unused")
			int pos = (int)fc.position();
        	
        } catch (Exception e) {
        }
	}
	
	public void getCorners(Point[] cor) 
	{
		// cor must hold at least four slots; each entry is a fresh Point, so the caller's edits do
		// not reach the page.
		for (int i=0; i < 4; i++)
			cor[i] = new Point(clipcorners[i].x, clipcorners[i].y); 
	}
	public void setCorners(Point[] cor) 
	{
		for (int i=0; i < 4; i++)
			clipcorners[i] = new Point(cor[i].x, cor[i].y); 
	}
	public void freeBitmaps()
	{
		if (contextBitmap != null)
			contextBitmap.recycle();
		contextBitmap = null;
	}
	public void setBitmap(Bitmap bm)
	{
		// The next GetPageBitmap(true) uses this bitmap instead of decoding the shot.
		contextBitmap = bm;
	}

	public void setAngle(float a) {
		angle = a;
	}
	
	public float getAngle() {
		return angle;
	}
	
	public String getPageFileName() {
		return pageFileName;
	}

	public void deleteFiles() {
		File file = new File(shotFileName);
		if (file.exists()) file.delete();

		file = new File(pageFileName);
		if (file.exists()) file.delete();

		// The cached thumbnail is removed along with both images.
		file = new File(getThumbFileName());
		if (file.exists()) file.delete();
	}

	private String getThumbFileName() {
		// Replaces the last three characters, e.g. "p1.jpg" becomes "p1.ico"; a name shorter than
		// three characters throws.
		return pageFileName.substring(0, pageFileName.length()-3) + "ico"; 
	}

	public Bitmap getPageThumbnail() {
		Bitmap bitmap = null;

		String thumbName = getThumbFileName();

		// Check if thumbname file exists...
		File thumbFile = new File(thumbName);
		if (!thumbFile.exists()) return createThumb();

		// check if it's older then the page file itself
		long thumbTime = thumbFile.lastModified();
		File file = new File(pageFileName);
		long pageTime = file.lastModified();
		// The cache is valid only when it is at least as new as the page file.
		if (thumbTime < pageTime)
			return createThumb();

		// And read it then...
		return readThumb();
	}

	private Bitmap readThumb() {
		// Get file stream
		FileInputStream fIn;
		Bitmap bitmap = null;
		try
		{
			File file = new File(getThumbFileName());
			fIn = new FileInputStream(file);
		}catch(Exception ex){
			return null;
		}catch(OutOfMemoryError ex){
			return null;
		}
		
		try
		{
			FileChannel fc = fIn.getChannel();
			
			// Thumbnail format: int width, int height, then width*height ARGB ints, all
			// big-endian.
			ByteBuffer lbuffer = ByteBuffer.allocate(8);
			while(lbuffer.remaining()>0)
				if(fc.read(lbuffer) == -1) throw new EOFException();
			lbuffer.position(0);
			
			int w = lbuffer.getInt();
			int h = lbuffer.getInt();
			
			// e.g. 120x90 needs 120*4*90 = 43,200 bytes after the 8-byte header.
			ByteBuffer buffer = ByteBuffer.allocate(w * 4 * h);
			while(buffer.remaining()>0)
				if(fc.read(buffer) == -1) throw new EOFException();
			buffer.position(0);

			int l = w * h;
			int[] pixels = new int[l];
			for (int i=0; i < l; i++)
				pixels[i] = buffer.getInt();
			
			// Loading into RGB_565 drops the alpha that was stored in each int.
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			
			fc.close();
			fIn.close();
		}
		catch(Exception ex)
		{
			bitmap = null;
		}
		catch(OutOfMemoryError ex)
		{
			bitmap = null;
		}
		return bitmap;
	}

	// Create and thumbnail and save to disk as well
	private Bitmap createThumb()
	{
		Bitmap bitmap = null;
		
		try
		{
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			// The bounds-only decode fills outWidth and outHeight without allocating pixels.
			BitmapFactory.decodeFile(pageFileName, opt);
			int w = opt.outWidth, h = opt.outHeight;
			opt.inJustDecodeBounds = false;
			
			// Get refference thumbnail size values
			Resources dpiResources = JetScanApplication.getInstance().getResources();
			int iconW = dpiResources.getDimensionPixelSize(R.dimen.thumbnail_width);
			int iconH = dpiResources.getDimensionPixelSize(R.dimen.thumbnail_height);

			// Calculate decoding scale
			float scale;
			// Comparing aspect ratios by cross-multiplying picks the limiting side: 3000x2000 into
			// a 120x90 box gives 270,000 > 240,000, so width limits and scale = 120/3000 = 0.04.
			if (w * iconH > h * iconW)
				scale = (float)iconW / (float)w;
			else
				scale = (float)iconH / (float)h;

			// Calculate best decoding with subsample value
			int subsample = 1;
			// Picks the largest power of two up to 16 whose 1/s still is at least scale, so the
			// decode is never smaller than the target; scale 0.04 climbs through 2, 4 and 8 to 16.
			while (subsample < 16){
				int s = subsample * 2;
				if ((1.0f / (float)s) < scale) break;
				subsample = s;
			}
			
			opt.inSampleSize = subsample;
			Bitmap bm = BitmapFactory.decodeFile(pageFileName, opt);
			w = bm.getWidth();
			h = bm.getHeight();
			
			// calculate scale again...
			if (w * iconH > h * iconW)
				scale = (float)iconW / (float)w;
			else
				scale = (float)iconH / (float)h;

			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);

			// check if we have rotation
			float angle = 0.0f;
			try
			{
				ExifInterface exif = new ExifInterface(pageFileName);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				switch(orientation)
				{
				case ExifInterface.ORIENTATION_ROTATE_90: angle = 90.0f; break;
				case ExifInterface.ORIENTATION_ROTATE_180: angle = 180.0f; break;
				case ExifInterface.ORIENTATION_ROTATE_270: angle = 270.0f; break;
				default: angle = 0.0f; break;
				}
			}catch(Exception ex){
			}catch(OutOfMemoryError ex){
			}
			if (angle != 0.0f)
			{
				matrix.postRotate(angle, 0, 0);
			}
			
			bitmap = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
			// createBitmap may return the source itself, so it is recycled only when a new bitmap
			// was made.
			if (bm != bitmap) bm.recycle(); bm = null;
			// Save the thumbnail to disk in quick access binary raw format
			w = bitmap.getWidth();
			h = bitmap.getHeight();
			
			int[] pixels = new int[w * h];
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
			
			File file = new File(getThumbFileName());
			FileOutputStream fOut = new FileOutputStream(file);
			FileChannel fc = fOut.getChannel();
			int l = pixels.length; 
			// Eight extra bytes hold the width and height header that readThumb expects.
			ByteBuffer buffer = ByteBuffer.allocateDirect(l * 4 + 8);
			
			buffer.putInt(w);
			buffer.putInt(h);
			for (int i=0 ; i < l; i++)
				buffer.putInt(pixels[i]);
			buffer.position(0);
			fc.write(buffer);
			// force pushes the data to storage before the streams close.
			fc.force(false);
			fc.close();
			fOut.flush();
			fOut.close();
		}
		catch (Exception ex)
		{
			bitmap = null;
		}
		catch (OutOfMemoryError ex)
		{
			bitmap = null;
		}		

		return bitmap;
	}
	public String getShotFileName() {
		return shotFileName;
	}

	Bitmap decodeFile(String fName)
	{
		Bitmap bm1 = null;
		int heapSizeTotal = Scanny.heapSize +  Scanny.heapSizeLarge/2;
		// e.g. a heapSize of 32 gives 32*2560*1920/64 = 2,457,600 pixels.
		int maxSize = Scanny.heapSize * 2560 * 1920 / 64; // Pixel budget for one decoded bitmap, proportional to the heap size
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fName, opt);
		int w = opt.outWidth;
		int h = opt.outHeight;
		opt.inJustDecodeBounds = false;
		// Downscale images larger than the budget
		if (w * h > maxSize)
		{
			// The square root turns an area ratio into a linear factor: 4000x3000 is 12,000,000
			// pixels, a ratio of 0.2048 and a scale of about 0.4525.
			double scale = Math.sqrt((double)maxSize/(double)(w * h));
			int subsample = 1;
			while (subsample < 16){
				int s = subsample * 2;
				// For a scale of 0.4525, s=2 gives 0.5 and is accepted, while s=4 gives 0.25 and
				// stops the loop, so the subsample is 2.
				if ((1.0f / (float)s) < scale) break;
				subsample = s;
			}
			Bitmap bm = null;
			try{
				if (subsample == 1) {
					bm = BitmapFactory.decodeFile(fName);
				}else{
					opt.inSampleSize = subsample;
					bm = BitmapFactory.decodeFile(fName, opt);
				}
			}catch (OutOfMemoryError ex){
				return bm1;
			}
			w = bm.getWidth();
			h = bm.getHeight();
			// The scale now applies to the subsampled size: 0.4525*2 = 0.905 turns 2000x1500 into
			// about 1810x1357, close to the budget.
			scale *= subsample;
			boolean cont = true;;
			bm1 = null;
			int atempts = 0;
			Matrix matrix = new Matrix();
			// Each out-of-memory failure shrinks the scale by 20% and retries, up to six attempts
			// in all (0.8^6 is about 0.26); if every attempt fails, null is returned.
			while ((cont) && (atempts < 6)) {
				matrix.reset();
				matrix.postScale((float)scale, (float)scale);
				try {
					bm1 = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
					cont = false;
				} catch (OutOfMemoryError e) {
					System.gc();
					System.runFinalization();
					System.gc();
					cont = true;
					scale *= 0.8;
					bm1 = null;
					atempts++;
				}
			}
			if (bm1 != bm)
			{
				bm.recycle();
			}
			// The final bitmap is made mutable with its current config, unlike the small-image
			// branch, which converts to RGB_565.
			if ((bm1 != null) && (!bm1.isMutable()))
			{
				bm = bm1.copy(bm1.getConfig(), true);
				bm1.recycle();
				bm1 = bm;
			}
			bm = null;
			System.gc();
			System.runFinalization();
			System.gc();
			return bm1;
		}
		else
		{
			try{
				bm1 = BitmapFactory.decodeFile(fName);
				// Only immutable results are copied, so a mutable decode keeps its original
				// config.
				if ((bm1 != null) && (!bm1.isMutable()))
				{
					Bitmap bm = bm1.copy(Bitmap.Config.RGB_565, true);
					bm1.recycle();
					bm1 = bm;
				}
			}catch (OutOfMemoryError ex){
				bm1 = null;
				return bm1;
			}catch (Exception ex){
				bm1 = null;
				return bm1;
			}
		}
		return bm1;
	}
	public long getSize() {
		File file = new File(getPageFileName());

		// File.length gives 0 when the page file does not exist.
		return file.length();
	}
	String getSizeString()
	{
		long l = getSize();
		float f = ((float)l) / 1024.0f / 1024.0f;
		String str;
		// Uses MB at 1,048,576 bytes and above, otherwise KB; adding 0.009 nudges the two-decimal
		// output upward, e.g. exactly 1.5 MB prints as 1.51MB.
		if (f >= 1.0f) {
			str = String.format("%.2fMB", f + 0.009);
		} else {
			f = ((float)l) / 1024.0f;
			str = String.format("%.2fKB", f + 0.009);
		}
		return str;
	}
}
