package com.tortelor.piggy.gplay;

public final class BuildConfig {

    /** The application ID of the app. */
    public static final String APPLICATION_ID = "com.tortelor.piggy.gplay";

    /** The build type of the app. */
    public static final String BUILD_TYPE = "release";

    /** Indicates whether the app is a debug build. */
    public static final boolean DEBUG = false;

    /** The version code of the app. */
    public static final int VERSION_CODE = 51098;

    /** The version name of the app. */
    public static final String VERSION_NAME = "4.45.0";
}
