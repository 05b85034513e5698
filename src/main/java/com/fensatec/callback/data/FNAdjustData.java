/*
 * Five ad-related strings kept as public static fields for the whole process; each starts empty
 * and any caller can overwrite it.
 */
package com.fensatec.callback.data;

public class FNAdjustData {
    public static String adAccountId = "";
    public static String adChannel = "";
    public static String adId = "";
    public static String adMaterialId = "";
    public static String creativeId = "";
}
