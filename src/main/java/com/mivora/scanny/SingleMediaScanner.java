/*
 * Asks the media scanner, once and inside the constructor, to index one file.
 */
package com.mivora.scanny;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Has the media scanner index one file, so galleries list it.
 */
public class SingleMediaScanner {

	public SingleMediaScanner(Context context, File file) {
		// No MIME types and no callback are given: the type is left to the scanner, and the result
		// is not reported back.
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
	}
}
