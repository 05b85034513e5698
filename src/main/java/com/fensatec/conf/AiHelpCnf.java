/*
 * Holds the connection settings for the AiHelp service, read from the "aihelp" object of a JSON
 * config. When a value was not supplied, it falls back to the application's manifest meta-data.
 * init fills the app id, key, domain and an entrance map. The three getters return the configured
 * value when it is non-empty and the matching FN_AIHELP_* meta-data entry otherwise. Entrances
 * have no fallback, so getEntrance returns null for any key that init never stored.
 */
package com.fensatec.conf;

import android.text.TextUtils;
import android.util.Log;

import com.fensatec.util.FNUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AiHelpCnf {
    private final static String TAG = "AiHelpCnf";

    // 单例
    public static AiHelpCnf getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * This holder class is only loaded on the first getInstance call, and class initialization
     * creates the single instance exactly once.
     */
    private static final class InstanceHolder {
        static final AiHelpCnf instance = new AiHelpCnf();
    }

    private String appid;
    private String key;
    private String domain;
    /**
     * Maps entrance names to values and is filled only by init. Empty values are skipped, a
     * repeated key is overwritten, and no entry is ever removed.
     */
    private final Map<String, String> extraData = new HashMap<>();

    public String getAppid() {
        // optString yields "" for a missing field, so a config without "appid" also falls through
        // to meta-data.
        if (TextUtils.isEmpty(appid)) {
            return FNUtils.getApplicationMetaData("FN_AIHELP_APPID");
        }
        return appid;
    }

    public String getKey() {
        if (TextUtils.isEmpty(key)) {
            return FNUtils.getApplicationMetaData("FN_AIHELP_KEY");
        }
        return key;
    }

    public String getDomain() {
        if (TextUtils.isEmpty(domain)) {
            return FNUtils.getApplicationMetaData("FN_AIHELP_DOMAIN");
        }
        return domain;
    }

    public String getEntrance(String key) {
        String value = extraData.get(key);
        Log.d(TAG, "getEntrance key:" + key + " value:" + value);
        return extraData.get(key);
    }

    /**
     * conf must not be null. A config without an "aihelp" object leaves all earlier values
     * untouched.
     */
    public void init(JSONObject conf) {
        JSONObject aihelp = conf.optJSONObject("aihelp");
        if (aihelp == null) {
            Log.d(TAG, "aihelp is null");
            return;
        }
        appid = aihelp.optString("appid");
        key = aihelp.optString("key");
        domain = aihelp.optString("domain");

        JSONObject entrance = aihelp.optJSONObject("entrance");
        if (entrance == null)
            return;
        Iterator<String> iterator = entrance.keys();
        while (iterator.hasNext()) {
            // This local key shadows the key field, so the field is not changed inside this loop.
            String key = iterator.next();
            String value = entrance.optString(key);
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            extraData.put(key, value);
        }
    }
}
