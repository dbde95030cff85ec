/*
 * Keeps one scanned page as two image files, the original shot and the cropped page, plus four
 * clip corners and a rotation angle, and builds bitmaps and thumbnails from them. GetShotBitmap
 * decodes the shot through decodeFile, applies its EXIF rotation and then the stored angle.
 * GetPageBitmap with fNew true feeds that bitmap, or one handed in by setBitmap, through Croper
 * and rewrites the page file as JPEG; with fNew false it only decodes that file. save and the
 * FileChannel constructor write and read the same record layout at the channel's current position,
 * so pages stored back to back must be read back in the same order. Thumbnails are cached beside
 * the page file and rebuilt when older than it.
 */
package com.mivora.scannypaid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import com.mivora.scanny.CopyFile;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class Page {

	private String	shotFileName;
	private String pageFileName;
	/**
	 * Always four points; a new page starts at the full square from 0 to CORNERPRECISION on both
	 * axes, and the points go to Croper as they stand.
	 */
	private Point[] clipcorners = new Point[4];
	/**
	 * Degrees applied by GetShotBitmap after the EXIF rotation; save keeps only its int part.
	 */
	private float angle = 0;
	public static final int CORNERPRECISION = 10000;
	/**
	 * Optional bitmap from setBitmap; the page owns it from then on, and GetPageBitmap or
	 * freeBitmaps recycles it and clears the field.
	 */
	Bitmap contextBitmap;

	public Page(Page src) {
		shotFileName = Scanny.NewShotName();
		pageFileName = Scanny.NewPageName();
		Page page = src;
		// arraycopy copies references, so both pages hold the same Point objects until setCorners
		// replaces them with new ones.
		System.arraycopy(page.clipcorners, 0, clipcorners, 0, clipcorners.length);
		angle = page.angle;
		new CopyFile(page.shotFileName, shotFileName);
		new CopyFile(page.pageFileName, pageFileName);
	}

	public Page(String strImageFile, Boolean noCopyShot) {
		shotFileName = Scanny.NewShotName();
		pageFileName = Scanny.NewPageName();
		clipcorners[0] = new Point(0, 0);
		clipcorners[1] = new Point(CORNERPRECISION, 0);
		clipcorners[2] = new Point(CORNERPRECISION, CORNERPRECISION);
		clipcorners[3] = new Point(0, CORNERPRECISION);
		angle = 0;
		// With noCopyShot the given file itself becomes the shot, so deleteFiles later removes the
		// caller's file; the page file is a copy in both cases.
		if (noCopyShot) {
			shotFileName = strImageFile;
		} else {
			new CopyFile(strImageFile, shotFileName);
		}
		new CopyFile(strImageFile, pageFileName);
	}
	

	/**
	 * Reads one record in the layout save() writes: an int length and that many two-byte chars for
	 * the shot name, the same for the page name, eight ints for the corners, then one int angle.
	 * Any exception, an early end of the record too, is swallowed, leaving later fields unset and
	 * the page name null.
	 */
	public Page(FileChannel fc) {
		try {
			fc.position();
			ByteBuffer lBuffer = ByteBuffer.allocate(4);
			while (lBuffer.remaining() > 0) {
				if (fc.read(lBuffer) == -1) throw new EOFException();
			}
			((Buffer) lBuffer).position(0);
			int length = lBuffer.getInt();
			// A length of n needs 2n bytes, one big-endian char each, which is what save's putChar
			// writes.
			ByteBuffer strBuffer = ByteBuffer.allocate(length * 2);
			while (strBuffer.remaining() > 0) {
				if (fc.read(strBuffer) == -1) throw new EOFException();
			}
			((Buffer) strBuffer).position(0);
			char[] nameChars = new char[length];
			for (int i = 0; i < length; i++) {
				nameChars[i] = strBuffer.getChar();
			}
			shotFileName = new String(nameChars);

			((Buffer) lBuffer).position(0);
			while (lBuffer.remaining() > 0) {
				if (fc.read(lBuffer) == -1) throw new EOFException();
			}
			((Buffer) lBuffer).position(0);
			length = lBuffer.getInt();
			strBuffer = ByteBuffer.allocate(length * 2);
			while (strBuffer.remaining() > 0) {
				if (fc.read(strBuffer) == -1) throw new EOFException();
			}
			((Buffer) strBuffer).position(0);
			char[] pageNameChars = new char[length];
			for (int i = 0; i < length; i++) {
				pageNameChars[i] = strBuffer.getChar();
			}
			pageFileName = new String(pageNameChars);

			ByteBuffer cornersBuffer = ByteBuffer.allocate(4 * 8);
			((Buffer) cornersBuffer).position(0);
			while (cornersBuffer.remaining() > 0) {
				if (fc.read(cornersBuffer) == -1) throw new EOFException();
			}
			((Buffer) cornersBuffer).position(0);
			for (int i = 0; i < 4; i++) {
				clipcorners[i] = new Point();
				clipcorners[i].x = cornersBuffer.getInt();
				clipcorners[i].y = cornersBuffer.getInt();
			}
			((Buffer) lBuffer).position(0);
			while (lBuffer.remaining() > 0) {
				if (fc.read(lBuffer) == -1) throw new EOFException();
			}
			((Buffer) lBuffer).position(0);
			// The angle comes back whole, e.g. a saved 12.6 reads as 12.
			angle = lBuffer.getInt();
			fc.position();
		} catch (Exception e) {
			// Fields read before the failure keep their values; the null page name marks the
			// record as unreadable.
			pageFileName = null;
		}
	}

	/**
	 * Returns null when the shot file is missing or decoding fails; a failed EXIF or angle
	 * rotation only skips that step and keeps the bitmap from the step before.
	 */
	Bitmap GetShotBitmap() {
		Bitmap bm = null;
		try {
			File shotFile = new File(shotFileName);
			if (!shotFile.exists()) {
				return null;
			}
			float degree = 0f;
			bm = decodeFile(shotFileName);
			try {
				ExifInterface exif = new ExifInterface(shotFileName);

				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}
				if (degree != 0) {
					Bitmap final_bmp = null;
					Matrix matrix = new Matrix();
					matrix.postRotate(degree, 0f, 0f);
					int w = bm.getWidth();
					int h = bm.getHeight();
					final_bmp = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
					bm.recycle();
					bm = final_bmp;
				}
			} catch (Exception e) {

			} catch (OutOfMemoryError e) {
			}

			// Angles within 0.1 degree of zero skip the rotate and its full-size copy.
			if (angle > 0.1f || angle < -0.1f) {
				try {
					Bitmap final_bmp = null;
					Matrix matrix = new Matrix();
					matrix.postRotate(angle, 0f, 0f);
					final_bmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
					bm.recycle();
					bm = final_bmp;
				} catch (Exception e) {

				} catch (OutOfMemoryError e) {
				}
			}

			// Bitmaps already in RGB_565 return here; others fall through to a conversion that
			// keeps the original if the copy fails.
			if (bm.getConfig() == Bitmap.Config.RGB_565) {
				return bm;
			}
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}

		try {
			Bitmap bm1 = bm.copy(Bitmap.Config.RGB_565, true);
			bm.recycle();
			bm = bm1;
		} catch (Exception e) {

		} catch (OutOfMemoryError e) {
		}
		return bm;
	}

	/**
	 * With fNew, rebuilds the page file from the shot and the corners and returns the cropped
	 * bitmap; without it, reads the existing page file. Both paths return null on a missing file,
	 * an exception or out of memory.
	 */
	Bitmap GetPageBitmap(Context context, Boolean fNew) {
		Bitmap bm = null;
		if (fNew) {
			try {
				Bitmap bitmap = null;
				if(contextBitmap == null){
					bitmap = GetShotBitmap();
				}
				else{
					bitmap = contextBitmap;
				}
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();

				// The pixels are copied out and the source recycled before cropping, so the
				// full-size bitmap and the pixel array are not both kept through the crop.
				int px[] = new int[w * h];
				bitmap.getPixels(px, 0, w, 0, 0, w, h);
				if(contextBitmap != null){
					contextBitmap.recycle();
				}
				else{
					bitmap.recycle();
				}
				contextBitmap = null;
				System.gc();
				System.runFinalization();
				System.gc();


				Croper croper = new Croper(px, w, h, clipcorners);

				bm = croper.getOutputBitmap();
				if (bm != null) {
					File file = new File(pageFileName);

					OutputStream fOut = null;
					fOut = new FileOutputStream(file);
					// Runs before compress, so the JPEG holds bm in whatever state it has after
					// this call.
					new Watermark(context, bm);

					bm.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
					fOut.flush();
					fOut.close();
				}

			} catch (Exception e) {
				bm = null;
			} catch (OutOfMemoryError e) {
				bm = null;
			}
		} else {
			// The reading path also drops any bitmap from setBitmap, since it is only used for
			// rebuilding.
			if (contextBitmap != null) {
				contextBitmap.recycle();
			}
			contextBitmap = null;
			try {
				File pageFile = new File(pageFileName);
				if (!pageFile.exists()) {
					return null;
				}
				bm = decodeFile(pageFileName);

				try {
					float degree = 0f;
					ExifInterface exif = new ExifInterface(pageFileName);

					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						degree = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						degree = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						degree = 270;
						break;
					}
					if (degree != 0) {
						Bitmap final_bmp = null;
						Matrix matrix = new Matrix();
						matrix.postRotate(degree, 0f, 0f);
						int w = bm.getWidth();
						int h = bm.getHeight();
						final_bmp = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
						bm.recycle();
						bm = final_bmp;
					}
				} catch (Exception e) {

				} catch (OutOfMemoryError e) {
				}

				if (bm.getConfig() != Bitmap.Config.RGB_565) {
					try {
						Bitmap bm1 = bm.copy(Bitmap.Config.RGB_565, true);
						bm.recycle();
						bm = bm1;
					} catch (Exception e) {

					} catch (OutOfMemoryError e) {
					}
				}
			} catch (Exception e) {
				bm = null;
			} catch (OutOfMemoryError e) {
				bm = null;
			}
		}
		return bm;
	}

	public void save(FileChannel fc) {
		try {
			fc.position();
		} catch (Exception e) {

		}
		// Sized exactly for the record: two length ints, two bytes per name char, 32 bytes for the
		// corners and 4 for the angle; e.g. names of 10 and 12 chars give 8 + 20 + 24 + 36 = 88
		// bytes.
		ByteBuffer buffer = ByteBuffer.allocateDirect(4 + 4 + shotFileName.length() * 2 + pageFileName.length() * 2 + 32 + 4);
		int length = shotFileName.length();
		buffer.putInt(length);
		char[] buf = new char[length];
		shotFileName.getChars(0, length, buf, 0);
		for (int i = 0; i < length; i++) {
			buffer.putChar(buf[i]);
		}

		length = pageFileName.length();
		buffer.putInt(length);
		buf = new char[length];
		pageFileName.getChars(0, length, buf, 0);
		for (int i = 0; i < length; i++) {
			buffer.putChar(buf[i]);
		}

		for (int i = 0; i < 4; i++) {
			buffer.putInt(clipcorners[i].x);
			buffer.putInt(clipcorners[i].y);
		}
		// The cast truncates toward zero, so -2.7 is stored as -2.
		int angleValue = (int) angle;
		buffer.putInt(angleValue);

		((Buffer) buffer).position(0);
		try {
			fc.write(buffer);
		} catch (Exception e) {

		}
		try {
			fc.position();
		} catch (Exception e) {

		}

	}

	/**
	 * cor must hold at least four slots; each gets a new Point, so the caller cannot change this
	 * page's corners through them.
	 */
	public void getCorners(Point[] cor) {
		for (int i = 0; i < 4; i++) {
			cor[i] = new Point(clipcorners[i].x, clipcorners[i].y);
		}

	}

	public void setCorners(Point[] cor) {
		for (int i = 0; i < 4; i++) {
			clipcorners[i] = new Point(cor[i].x, cor[i].y);
		}
	}

	public void freeBitmaps() {
		if (contextBitmap != null) {
			contextBitmap.recycle();
		}
		contextBitmap = null;
	}
	
	/**
	 * The page takes over bm: the next GetPageBitmap or freeBitmaps recycles it, so the caller
	 * must not keep using it.
	 */
	public void setBitmap(Bitmap bm){
		contextBitmap = bm;
	}
	
	public void setAngle(float a){
		angle = a;
	}
	
	public float getAngle(){
		return angle;
	}
	
	public String getPageFileName(){
		return pageFileName;
	}

	public void deleteFiles() {
		File file = new File(shotFileName);
		if (file.exists()) {
			file.delete();
		}
		file = new File(pageFileName);
		if (file.exists()) {
			file.delete();
		}
		file = new File(getThumbFileName());
		if (file.exists()) {
			file.delete();
		}
	}

	private String getThumbFileName() {
		// Replaces the last three characters with ico, e.g. "p1.jpg" becomes "p1.ico"; it assumes
		// a three-letter extension.
		return pageFileName.substring(0, pageFileName.length() - 3).concat("ico");
	}

	public Bitmap getPageThumbnail() {
		Bitmap thumbBitmap = null;
		String thumbName = getThumbFileName();
		File thumbFile = new File(thumbName);
		if (thumbFile.exists()) {
			long thumbDate = thumbFile.lastModified();
			File pageFile = new File(pageFileName);
			long pageDate = pageFile.lastModified();
			// A thumbnail older than the page file is stale after a rebuild of the page, so it is
			// recreated instead of read.
			if (thumbDate < pageDate) {
				thumbBitmap = createThumb();
			} else {
				thumbBitmap = readThumb();
			}
		} else {
			thumbBitmap = createThumb();
		}
		return thumbBitmap;
	}

	/**
	 * Reads the layout createThumb writes: width and height as ints, then width times height ARGB
	 * ints row by row; any error gives null.
	 */
	private Bitmap readThumb() {
		Bitmap thumbBitmap = null;
		try {
			File thumbFile = new File(getThumbFileName());
			FileInputStream fIn = new FileInputStream(thumbFile);
			FileChannel fc = fIn.getChannel();

			ByteBuffer lbuffer = ByteBuffer.allocate(4 * 2);
			while (lbuffer.remaining() > 0) {
				if (fc.read(lbuffer) == -1) throw new EOFException();
			}
			((Buffer) lbuffer).position(0);
			int w = lbuffer.getInt();
			int h = lbuffer.getInt();
			ByteBuffer buffer = ByteBuffer.allocate(w * 4 * h);
			while (buffer.remaining() > 0) {
				if (fc.read(buffer) == -1) throw new EOFException();
			}
			((Buffer) buffer).position(0);
			int l = w * h;
			int[] pixels = new int[l];
			for (int i = 0; i < l; i++) {
				pixels[i] = buffer.getInt();
			}
			thumbBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			thumbBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			fc.close();
			fIn.close();
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
		return thumbBitmap;
	}

	/**
	 * Decodes the page file subsampled, scales it to fit the thumbnail size from resources,
	 * applies the EXIF rotation, writes the result to the thumbnail file and returns it, or null
	 * on any error.
	 */
	private Bitmap createThumb() {

		Bitmap thumbBitmap = null;

		try {

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			Bitmap bitmap = BitmapFactory.decodeFile(pageFileName, opt);
			// Only bounds are decoded here, so rw and rh cost no pixel memory.
			int rw = opt.outWidth;
			int rh = opt.outHeight;
			opt.inJustDecodeBounds = false;

			Resources resources = JetScanApplication.getInstance().getResources();
			int IconWidth = resources.getDimensionPixelSize(R.dimen.thumbnail_width);
			int IconHeight = resources.getDimensionPixelSize(R.dimen.thumbnail_height);
			float rs = 1;
			if (rw * IconHeight > rh * IconWidth) {
				rs = (float) IconWidth / rw;
			} else {
				rs = (float) IconHeight / rh;
			}

			// largest power-of-two subsample that still keeps the image above the thumbnail size
			int sc = 1;
			// For a 2000 by 1500 page and a 200 by 200 icon, rs is 0.1; the halves 0.5, 0.25 and
			// 0.125 are not below it, so sc doubles to 8, and 1/16 ends the loop; the cap of 16 on
			// i limits sc to 16.
			for (int i = 1; i < 16; i *= 2) {
				if (1f / (2 * i) < rs) {
					break;
				}

				sc *= 2;
			}

			opt.inSampleSize = sc;
			bitmap = BitmapFactory.decodeFile(pageFileName, opt);

			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// The fit scale is recomputed from the real decoded size; in the example above a 250
			// pixel wide decode gives rs 0.8.
			if (w * IconHeight > h * IconWidth) {
				rs = (float) IconWidth / w;
			} else {
				rs = (float) IconHeight / h;
			}

			float degree = 0f;
			try {
				final android.media.ExifInterface exif = new android.media.ExifInterface(pageFileName);
				int orientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION,
						android.media.ExifInterface.ORIENTATION_NORMAL);
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}

			} catch (Exception e) {

			} catch (OutOfMemoryError e) {
			}

			Matrix matrix = new Matrix();
			matrix.postScale(rs, rs);
			if (degree != 0) {
				matrix.postRotate(degree, 0f, 0f);
			}
			thumbBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);

			// createBitmap can hand back its source unchanged, and recycling it then would destroy
			// the thumbnail.
			if (bitmap != thumbBitmap) {
				bitmap.recycle();
			}

			w = thumbBitmap.getWidth();
			h = thumbBitmap.getHeight();

			int px[] = new int[w * h];
			thumbBitmap.getPixels(px, 0, w, 0, 0, w, h);

			File file = new File(getThumbFileName());
			FileOutputStream fOut = new FileOutputStream(file);

			FileChannel fc = fOut.getChannel();
			int l = px.length;
			// Header of two ints followed by one int per pixel, the layout readThumb expects.
			ByteBuffer buffer = ByteBuffer.allocateDirect(8 + l * 4);

			buffer.putInt(w);
			buffer.putInt(h);
			for (int i = 0; i < l; i++) {
				buffer.putInt(px[i]);
			}
			((Buffer) buffer).position(0);
			fc.write(buffer);

			fc.force(false);

			fc.close();
			fOut.flush();
			fOut.close();

		} catch (Exception e) {
			thumbBitmap = null;
		} catch (OutOfMemoryError e) {
			thumbBitmap = null;
		}

		return thumbBitmap;
	}

	public String getShotFileName() {
		return shotFileName;
	}

	/**
	 * Returns a mutable bitmap of the file, scaled down when its pixel count exceeds a budget
	 * derived from Scanny.heapSize, or null when decoding fails or runs out of memory.
	 */
	Bitmap decodeFile(String filePath) {
		Bitmap scaledBitmap = null;
		Bitmap bitmap = null;
		BitmapFactory.Options options;

		int heapSizeTotal = Scanny.heapSize + Scanny.heapSizeLarge / 2;
		int maxSize = Scanny.heapSize * 2560 * 1920 / 64;

		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int w = options.outWidth;
		int h = options.outHeight;
		options.inJustDecodeBounds = false;
		if (w * h > maxSize) {
			// rs is the linear scale that brings the area to maxSize; for an image four times too
			// large it is 0.5, the loop stops at i equal to 2 with sc 2, and rs times sc then
			// gives 1.0 for the half-size decode.
			double rs = Math.sqrt((double) maxSize / (w * h));
			int sc = 1;
			for (int i = 1; i < 16; i *= 2) {
				if (1f / (2 * i) < rs) {
					break;
				}

				sc *= 2;
			}

			try{
				if (sc == 1) {
					bitmap = BitmapFactory.decodeFile(filePath);
				} else {
					options.inSampleSize = sc;
					bitmap = BitmapFactory.decodeFile(filePath, options);
				}
			} catch(OutOfMemoryError e){
				return null;
			}

			w = bitmap.getWidth();
			h = bitmap.getHeight();
			rs *= sc;
			Matrix scaleMatrix;
			scaledBitmap = null;
			boolean cont = true;
			int atempts = 0;
			scaleMatrix = new Matrix();
			// on out-of-memory, retry with a smaller scale
			while (cont && atempts < 6) {
				scaleMatrix.reset();
				scaleMatrix.postScale((float) rs, (float) rs);
				try {
					scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, scaleMatrix, true);
					cont = false;
				} catch (OutOfMemoryError e) {
					System.gc();
					System.runFinalization();
					System.gc();
					cont = true;
					rs *= 0.8;
					scaledBitmap = null;
					++atempts;
				}
			}

			// After six failed attempts scaledBitmap is null and the decoded bitmap is still
			// recycled, so the method returns null.
			if (scaledBitmap != bitmap) {
				bitmap.recycle();
			}

			// Callers get a mutable bitmap; an immutable result is replaced by a mutable copy of
			// the same config.
			if (scaledBitmap != null && !scaledBitmap.isMutable()) {
				bitmap = scaledBitmap.copy(scaledBitmap.getConfig(), true);
				scaledBitmap.recycle();
				scaledBitmap = bitmap;
			}
			System.gc();
			System.runFinalization();
			System.gc();
			return scaledBitmap;

		} else {
			try {
				scaledBitmap = BitmapFactory.decodeFile(filePath);
				if (scaledBitmap != null && !scaledBitmap.isMutable()) {
					// Unlike the scaled path, this copy also converts to RGB_565.
					bitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, true);
					scaledBitmap.recycle();
					scaledBitmap = bitmap;
				}
				return scaledBitmap;
			} catch (OutOfMemoryError | Exception e) {
				return null;
			}

		}
	}
	
	public long getSize() {
		File file = new File(getPageFileName());
		long size = file.length();
		return size;
	}

	/**
	 * Adds 0.009 before rounding to two places, so 1048576 bytes shows as 1.01MB and values only
	 * round up; the number uses the default locale's format.
	 */
	String getSizeString() {
		long size = getSize();
		float kb = size / 1024.0F;
		float mb = kb / 1024.0F;
		if (mb >= 1) {
			return (String.format("%.2fMB", mb + 0.009));
		} else {
			return (String.format("%.2fKB", kb + 0.009));
		}
	}
}
