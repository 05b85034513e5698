package com.fensatec.common.data;

import android.content.Context;

import com.fensatec.common.log.FNLog;

/**
 * Looks resources up by name in the app package.
 */
public class ResourceUtil {

    private static final String TAG = "ResourceUtil";

    /**
     * The id of resource name of type (e.g. "string"), or 0 when there is none.
     */
    public static int getIdByName(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The string with id, or "" on any error.
     */
    public static String getStringById(Context context, int id) {
        try {
            return context.getString(id);
        } catch (Exception e) {
            FNLog.e(TAG, "getStringById >> id:" + id + " error:" + e);
            return "";
        }
    }
}
