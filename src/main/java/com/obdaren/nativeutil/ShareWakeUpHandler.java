/*
 * Turns the query of a VIEW intent's URI into a JSON string and keeps it in a static field until
 * callers read it with getShareUrlQuery and drop it with clearShareUrlQuery. Each query parameter
 * becomes a string entry, and a "host" entry marks whether the URI holds addfriend? or tree?.
 * Intents with any other action, or a VIEW intent without data, leave the stored value unchanged.
 */
package com.obdaren.nativeutil;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareWakeUpHandler {

    /**
     * Null means no share query is waiting; a new VIEW intent with data overwrites any earlier
     * value.
     */
    private static String urlQuery = null;

    public static String getShareUrlQuery() {
        return urlQuery;
    }

    public static void clearShareUrlQuery() {
        urlQuery = null;
    }

    /**
     * The intent must not be null, since getAction is called on it directly.
     */
    public static void handleWakeUpFromShare(Intent intent)
    {
        String action = intent.getAction();
        System.out.println("--------> intent toString: " + intent.toString());
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri == null) {
                return;
            }
            Log.d("AppActivity", "uri: " + uri.toString());
            System.out.println("------> uri: " + uri.toString());
            Set<String> queryNames = new HashSet<>();

            // getQueryParameterNames exists only from API 11, so older devices split the URI text
            // after addfriend? by hand.
            if (Build.VERSION.SDK_INT >= 11) {
                queryNames = uri.getQueryParameterNames();
            } else {
                String url = uri.toString();
                url = url.substring(url.indexOf("addfriend?") + "addfriend?".length());
                String[] keyValue = url.split("&");
                for (String kv : keyValue) {
                    String[] infos = kv.split("=");
                    for (String info : infos) {
                        queryNames.add(info);
                    }
                }
            }

            JSONObject jsonObj = new JSONObject();
            Iterator<String> iter = queryNames.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = uri.getQueryParameter(key);
                // Empty names, and names for which getQueryParameter finds no value, are skipped,
                // while an empty value is kept as "".
                if (key != null && !key.isEmpty() && value != null) {
                    try {
                        jsonObj.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            String url = uri.toString();
            // addfriend is tested first, so a URI holding both markers gets host "addfriend". For
            // example "…/addfriend?id=5" stores id "5" and host "addfriend", and a host query
            // parameter would be overwritten.
            if (url.indexOf("addfriend?") != -1) {
                try {
                    jsonObj.put("host", "addfriend");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (url.indexOf("tree?") != -1) {
                try {
                    jsonObj.put("host", "tree");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Even a URI with no parameters stores "{}", not null.
            urlQuery = jsonObj.toString();
            System.out.println("------------------> urlQuery: " + urlQuery);
        }
    }
}
