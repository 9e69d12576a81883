package com.nornetec.lyricoverlay;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.nornetec.lyricoverlay";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "lite";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0-lite";
    // lite: always false
    public static final boolean HAS_MEDIA_LISTENER = false;
}
