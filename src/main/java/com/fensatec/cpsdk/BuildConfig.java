package com.fensatec.cpsdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.fensatec.cpsdk";
    public static final String BUILD_TYPE = "release";

    // SDK版本号
    public static final String FN_SDK_VERSION = "3.5.3";

    //SDK版本号(用于比较) 格式major,minor,patch 例子 3.5.3-> 30503
    public static final String FN_SDK_VERSION_CODE = "30503";

    //SDK发版日期
    public static final String FN_SDK_VERSION_DATE = "20260920";
}
