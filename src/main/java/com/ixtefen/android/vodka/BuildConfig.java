package com.ixtefen.android.vodka;

/**
 * Vodka SDK build constants.
 */
public final class BuildConfig {
    public static final String SDK_VERSION_NAME = "0.3.72";
    public static final int SDK_VERSION_CODE = 372;
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.ixtefen.android.vodka";
    public static final long BUILD_TIME = 1784082404221L;
}
