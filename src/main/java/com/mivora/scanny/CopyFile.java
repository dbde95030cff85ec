/*
 * Copies one file's bytes to another path in 16 KiB chunks, all within the constructor.
 */
package com.mivora.scanny;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the file src to dst as soon as it is constructed, replacing dst. A failure is only logged.
 */
public class CopyFile {

	public CopyFile(String src, String dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			// Opening dst truncates any existing file; the copy runs until read returns -1.
			out = new FileOutputStream(dst);
			byte[] buf = new byte[16384];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}
}
