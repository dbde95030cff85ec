package com.mivora.scanny;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static boolean IS_FREE = true;
}
