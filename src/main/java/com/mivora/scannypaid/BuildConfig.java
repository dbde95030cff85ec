package com.mivora.scannypaid;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static boolean IS_FREE = true;
}
