/*
 * Builds one ZIP archive from a list of file paths, each stored flat under its own file name. zip
 * does all the work in one call, on the calling thread.
 */
package com.mivora.scanny;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the given files, each under its own name, into one ZIP file.
 */
public class Compress {
	private final String[] files;
	private final String zipFile;

	public Compress(String[] files, String zipFile) {
		this.files = files;
		this.zipFile = zipFile;
	}

	/**
	 * Writes the whole archive before it returns; a file that cannot be read ends it, logged.
	 */
	public void zip(Activity activity) {
		byte[] buf = new byte[16384];
		try {
			// Any IOException ends the loop, but the finally blocks still close the current input
			// and the archive.
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
			try {
				for (int i = 0; i < files.length; i++) {
					FileInputStream in = new FileInputStream(files[i]);
					try {
						// Entries use only the file's name, so two paths with the same name raise
						// a ZipException, which ends the archive.
						out.putNextEntry(new ZipEntry(new File(files[i]).getName()));
						int n;
						while ((n = in.read(buf)) > 0)
							out.write(buf, 0, n);
						out.closeEntry();
					} finally {
						in.close();
					}
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
