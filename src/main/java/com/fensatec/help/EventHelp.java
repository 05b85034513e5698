package com.fensatec.help;

import android.content.Context;
import android.text.TextUtils;

import com.fensatec.FNSdk;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;

import java.util.Map;

import org.json.JSONObject;

/**
 * Milestone events. The highest value reached per event is kept in SharedPreUtil, so a milestone
 * counts only the first time it is passed. Event names are built as event[_id][_value]; when the
 * map from /adjust/evt/map (event name -> Adjust token) names a token, the event is sent to
 * Adjust. The day events have no known rule and are only logged.
 */
public class EventHelp {
    private static final String TAG = "EventHelp";
    private static final String KEY_MAX_PREFIX = "event_max_";
    private static JSONObject eventMap = new JSONObject();

    /**
     * Returns true and stores value when it is above the stored maximum, or when none is stored.
     */
    public static boolean setEventMaxValue(Context context, String event, int value) {
        String key = KEY_MAX_PREFIX + event;
        if (SharedPreUtil.containsKey(context, key) && value <= SharedPreUtil.getInt(context, key, 0)) {
            return false;
        }
        SharedPreUtil.putInt(context, key, value);
        return true;
    }

    public static void eventInit(JSONObject data) {
        FNLog.d(TAG, "eventInit >> data:" + data);
        eventMap = data != null ? data : new JSONObject();
    }

    /**
     * Builds the event name, e.g. ("FirstCharge", "", "1") gives "FirstCharge_1". A non-null map
     * receives it under "event_name".
     */
    public static String getEventName(String event, String id, String value, Map<String, String> data) {
        StringBuilder sb = new StringBuilder(event == null ? "" : event);
        if (!TextUtils.isEmpty(id)) {
            sb.append("_").append(id);
        }
        if (!TextUtils.isEmpty(value)) {
            sb.append("_").append(value);
        }
        String name = sb.toString();
        if (data != null) {
            data.put("event_name", name);
        }
        return name;
    }

    public static void reportLeveUpDayEvent(int level) {
        track(getEventName("LevelUp", "", String.valueOf(level), null));
    }

    /**
     * Marks data with firstTime "1" when the activity reaches a higher rank than before (and sends
     * that milestone), else "0". data goes on to the behavior report.
     */
    public static void reportActivityProgress(Context context, String activityId, String progress, String activityRank, Map<String, String> data) {
        int rank;
        try {
            rank = Integer.parseInt(activityRank);
        } catch (NumberFormatException e) {
            rank = 0;
        }
        boolean first = setEventMaxValue(context, "Act_" + activityId, rank);
        if (data != null) {
            data.put("firstTime", first ? "1" : "0");
        }
        if (first) {
            track(getEventName(activityId, progress, activityRank, data));
        }
    }

    public static void reportLoginDayEvent() {
        FNLog.d(TAG, "reportLoginDayEvent");
    }

    public static void reportOtherDayEvent(String activityId) {
        FNLog.d(TAG, "reportOtherDayEvent >> activityId:" + activityId);
    }

    public static void reportOnlineDayEvent(long durationMs) {
        FNLog.d(TAG, "reportOnlineDayEvent >> duration:" + durationMs);
    }

    private static void track(String name) {
        String token = eventMap.optString(name);
        FNLog.d(TAG, "track >> name:" + name + " token:" + token);
        if (!TextUtils.isEmpty(token)) {
            FNSdk.onReportAdjust(token);
        }
    }
}
