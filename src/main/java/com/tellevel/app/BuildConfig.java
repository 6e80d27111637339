package com.tellevel.app;

/**
 * Compile-time build constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.tellevel.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "0.2.3";
    public static final String ORIGIN = "https://newsportal.example";
}
