package com.mivora.scannypaid;

import android.os.Environment;

import java.io.File;

/**
 * Owns the folder <external storage>/<base>/temp and removes files there that have not changed for
 * more than 6 hours.
 */
public class TempManager
{
	String base = null;
	String tmpPath = null;

	public TempManager(String base)
	{
		this.base = base;
		/* get the external storage state */
		String state = Environment.getExternalStorageState();

		/* test if we can write on it */
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// Cleanup runs once, in the constructor, and only while external storage is mounted.
			createDir();
			File tmpDir = new File(tmpPath);
			File[] files = tmpDir.listFiles();
			// listFiles gives null when the folder cannot be read.
			if (files != null)
			{
				int fileCount = files.length;

				long ct = System.currentTimeMillis(); 
				long expInterval = 6L * 60 * 60 * 1000;      /* cleanup time: 6 hours */
				for (int i = 0; i < fileCount; i++)
				{
					if (ct - files[i].lastModified() > expInterval)
					{
						files[i].delete();
					}
				}
			}
		}
	}

	private void createDir()
	{
		tmpPath = Environment.getExternalStorageDirectory() + "/" + base + "/" + "temp";
		File tmpDir = new File(tmpPath);
		tmpDir.mkdirs();
		// The trailing slash lets file names be appended directly.
		tmpPath += "/";
	}

	/* Check if the external storage can be written to and adjust the path */
	String getFileName(String filePrefix, String counter, String suffix)
	{
		/* get the external storage state */
		String state = Environment.getExternalStorageState();

		/* test if we can write on it */
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			return null;
		}
		// Still null when storage was not mounted at construction time.
		if (tmpPath == null)
		{
			createDir();
		}
		String newFileName = tmpPath + filePrefix + counter + suffix;

		File file = new File(newFileName);
		if (file.exists())
		{
			// Appends a copy number after the counter: with scan, 3, .jpg taken, scan31.jpg, then
			// scan32.jpg are tried. No file is created here.
			int copy = 1;
			File tmpFile = null;

			while (true)
			{
				newFileName = tmpPath + filePrefix + counter + Integer.toString(copy) + suffix;
				tmpFile = new File(newFileName);
				if (!tmpFile.exists())
				{
					break;
				}
				++copy;
			}
		}
		return newFileName;
	}
}
