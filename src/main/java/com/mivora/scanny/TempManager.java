/*
 * Manages a temp directory under external storage and hands out unused file names in it. When
 * storage is mounted, the constructor creates <external>/<path>/temp and deletes entries in it
 * older than six hours. getFileName creates the directory itself if the constructor skipped it,
 * and returns null while storage is not mounted.
 */
package com.mivora.scanny;

import android.os.Environment;

import java.io.File;

public class TempManager {
  String base = null;
  String tmpPath = null;

  public TempManager(String path) {
    int count;
    File dir;

    this.base = path;

    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      createDir();

      dir = new File(tmpPath);

      File[] files = dir.listFiles();
      if (files != null) {
        count = files.length;
        long ct = System.currentTimeMillis();
        // Example: an entry last modified seven hours ago exceeds the 21,600,000 ms limit and is
        // deleted.
        long expInterval = 1000L * 60 * 60 * 6; // expire interval = 6 hours
        for (int idx = 0; idx < count; idx++) {
          if (ct - files[idx].lastModified() > expInterval) {
            files[idx].delete();
          }
        }
      }
    }
  }

  private void createDir() {
    this.tmpPath = Environment.getExternalStorageDirectory()+ "/" + this.base + "/temp";

    File fTmpDir = new File(this.tmpPath);
    fTmpDir.mkdirs();    
    // The trailing slash lets getFileName append the name directly.
    this.tmpPath = this.tmpPath + "/";
  }

  String getFileName(String prefix, String counter, String suffix) {
    String state = Environment.getExternalStorageState();
    String fname = null;
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      // State is not ready... do not make cache
    }
    else {
      File outFile = null;
      if (this.tmpPath == null) {
        createDir();
      }

      fname = this.tmpPath + prefix + counter + suffix;
      outFile = new File(fname);
      // On a clash, a number is inserted before the suffix, counting up from 1 until a free name
      // is found: prefix "img", counter "5", suffix ".jpg" tries img5.jpg, then img51.jpg,
      // img52.jpg and so on.
      if (outFile.exists()) {
        int idx = 1;
        for (;; idx++) {
          fname = this.tmpPath + prefix + counter + Integer.toString(idx) + suffix;
          outFile = new File(fname);
          if (!outFile.exists()) break;
        }
      }
    }

    return fname;
  }
}
