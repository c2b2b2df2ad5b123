package com.renvofen.jlcam;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.renvofen.app.qiyue";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "qiyue_app";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.0.3.20211129";
    public static final String ALBUM_NAME = "WiFiTrailCamera";
}
