package com.fensatec;

import android.text.TextUtils;

import com.fensatec.common.log.FNLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the Adjust id set by the game and the event-token map that the account reply carries in
 * "adjust_info" (event name to Adjust event token).
 */
public class FNAdjustInfo {
    private static final String TAG = FNAdjustInfo.class.getSimpleName();

    public static String adjustId = "";

    /**
     * Replaced as a whole by initToken, so readers on other threads see either the old or the new
     * map.
     */
    private static volatile Map<String, String> eventTokens = Collections.emptyMap();

    private FNAdjustInfo() {
    }

    /**
     * Returns "" while no Adjust id is known.
     */
    public static String getAdjustId() {
        return TextUtils.isEmpty(adjustId) ? "" : adjustId;
    }

    /**
     * Stores every string entry of the account reply's adjust_info. A null object clears the map.
     */
    public static void initToken(JSONObject adjustInfo) {
        Map<String, String> tokens = new HashMap<>();
        if (adjustInfo != null) {
            Iterator<String> keys = adjustInfo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String token = adjustInfo.optString(key, "");
                if (!TextUtils.isEmpty(token)) {
                    tokens.put(key, token);
                }
            }
        }
        eventTokens = tokens;
        FNLog.d(TAG, "initToken >> tokens:" + tokens.size());
    }

    /**
     * Returns the Adjust event token for an event name, or "" when the account reply gave none.
     */
    public static String getEventToken(String eventName) {
        String token = eventName == null ? null : eventTokens.get(eventName);
        return token == null ? "" : token;
    }
}
