package com.fensatec.util;

import org.json.JSONObject;

/**
 * Holds the share config answered by /app/share/cnf (scene id → array of {text, url}).
 */
public class ShareHelp {

    private static volatile JSONObject shareInfo;

    public static void setShareInfo(JSONObject info) {
        shareInfo = info;
    }

    /**
     * Null until the config has been received.
     */
    public static JSONObject getShareInfo() {
        return shareInfo;
    }
}
