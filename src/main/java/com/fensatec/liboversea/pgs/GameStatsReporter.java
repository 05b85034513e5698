/*
 * Validates game stat events and their typed properties, then hands them to the Play Games stats
 * client taken from the current game activity. Results go to an optional Boolean callback.
 * recordEvent and recordProgressUpdate both fill a PlayerGameEvent builder through applyProperties
 * and addProperty, and they build and buffer the event only when every property converts.
 * requestUpload is a separate call that asks the client to send what has been buffered. Error
 * codes follow one scheme: -101 when there is no activity, -102 for invalid input, and -103 when
 * the client call throws.
 */
package com.fensatec.liboversea.pgs;

import android.app.Activity;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;
import com.google.android.gms.games.GameStatsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.playergameevent.PlayerGameEvent;

import java.util.Map;

/** Records PlayerGameEvents through the Play Games stats client. */
final class GameStatsReporter {
    /**
     * Event name used by recordProgressUpdate; PROP_CURRENT_PROGRESS below is the key it always
     * adds first, before any extra properties.
     */
    static final String EVENT_PROGRESS_UPDATE = "progressUpdate";
    static final String PROP_CURRENT_PROGRESS = "currentProgress";

    private static final String TAG = "GameStatsReporter";

    private GameStatsReporter() {}

    /**
     * Builds one PlayerGameEvent from the name and properties and buffers it in the stats client.
     * Uploading is requested separately through requestUpload.
     */
    static void recordEvent(String eventName, Map<String, Object> props, IFNCallback<Boolean> callback) {
        FNLog.d(TAG, "recordEvent >> eventName:" + eventName + " propSize:" + (props == null ? 0 : props.size()));
        // A null or empty name is rejected before a builder is created, because the builder needs
        // the name in its constructor.
        if (TextUtils.isEmpty(eventName)) {
            notifyError(callback, -102, "invalid eventName");
            return;
        }

        PlayerGameEvent.Builder builder = new PlayerGameEvent.Builder(eventName);
        // A null return means every property was added; on a message the half-filled builder is
        // dropped, so no event with only some of its properties is ever buffered.
        String err = applyProperties(builder, props);
        if (err != null) {
            FNLog.e(TAG, "recordEvent >> apply_properties_fail err:" + err);
            notifyError(callback, -102, err);
            return;
        }

        bufferEvent(builder.build(), callback, "recordEvent");
    }

    /** Records the progressUpdate event with currentProgress set before the extra properties. */
    static void recordProgressUpdate(Object currentProgress, Map<String, Object> extraProps, IFNCallback<Boolean> callback) {
        FNLog.d(TAG, "recordProgressUpdate >> currentProgress:" + currentProgress + " extraSize:" + (extraProps == null ? 0 : extraProps.size()));
        // Checked up front so the caller gets a specific message instead of addProperty's generic
        // null-value text.
        if (currentProgress == null) {
            notifyError(callback, -102, "currentProgress is null");
            return;
        }

        PlayerGameEvent.Builder builder = new PlayerGameEvent.Builder(EVENT_PROGRESS_UPDATE);
        // Goes through the same type rules as any other property, so for example an Integer 42 is
        // stored as the long 42.
        String err = addProperty(builder, PROP_CURRENT_PROGRESS, currentProgress);
        if (err != null) {
            FNLog.e(TAG, "recordProgressUpdate >> currentProgress_type_fail err:" + err);
            notifyError(callback, -102, err);
            return;
        }

        // Extras are added after currentProgress; a null or empty extras map adds nothing and
        // still counts as success.
        err = applyProperties(builder, extraProps);
        if (err != null) {
            FNLog.e(TAG, "recordProgressUpdate >> apply_properties_fail err:" + err);
            notifyError(callback, -102, err);
            return;
        }

        bufferEvent(builder.build(), callback, "recordProgressUpdate");
    }

    /**
     * Fetches a fresh client from whatever game activity is current on each call; returns null
     * when there is none, which callers report as -101.
     */
    private static GameStatsClient getClient() {
        Activity activity = FNContext.getInstance().getGameActivity();
        if (activity == null) {
            FNLog.w(TAG, "getClient >> activity_is_null");
            return null;
        }
        return PlayGames.getGameStatsClient(activity);
    }

    static void requestUpload(IFNCallback<Boolean> callback) {
        FNLog.d(TAG, "requestUpload >>");
        GameStatsClient client = getClient();
        if (client == null) {
            notifyError(callback, -101, "activity is null");
            return;
        }
        try {
            // The success callback fires as soon as this call returns without throwing.
            client.requestEventsUpload();
            FNLog.i(TAG, "requestUpload >> upload_requested");
            notifySuccess(callback);
        } catch (Exception e) {
            FNLog.e(TAG, "requestUpload >> fail err:" + e.getLocalizedMessage());
            notifyError(callback, -103, "upload fail:" + e.getLocalizedMessage());
        }
    }

    /** Records the event in the client buffer only; no upload is triggered here. */
    private static void bufferEvent(PlayerGameEvent event, IFNCallback<Boolean> callback, String logTag) {
        GameStatsClient client = getClient();
        if (client == null) {
            notifyError(callback, -101, "activity is null");
            return;
        }
        try {
            // The event is only buffered here; nothing is sent until requestUpload is called.
            client.recordEvent(event);
            FNLog.i(TAG, logTag + " >> buffered eventName:" + event.getEventName());
            notifySuccess(callback);
        } catch (Exception e) {
            FNLog.e(TAG, logTag + " >> fail err:" + e.getLocalizedMessage());
            notifyError(callback, -103, "record fail:" + e.getLocalizedMessage());
        }
    }

    /**
     * Null or empty maps succeed with no change. Entries are visited in the map's own iteration
     * order, and the loop stops at the first empty key or bad value and returns its message.
     */
    private static String applyProperties(PlayerGameEvent.Builder builder, Map<String, Object> props) {
        if (props == null || props.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            String key = entry.getKey();
            if (TextUtils.isEmpty(key)) {
                return "empty property key";
            }
            String err = addProperty(builder, key, entry.getValue());
            if (err != null) {
                return err;
            }
        }
        return null;
    }

    /**
     * Checks run in a set order. Booleans and Strings pass through. Float and Double are widened
     * to double, e.g. 1.5f becomes 1.5. Any other Number goes through longValue, e.g. Integer 7
     * becomes 7L. A non-String CharSequence such as a StringBuilder is sent as its toString. Null
     * and other types return a message naming the key and class, e.g. an ArrayList value gives
     * "type:ArrayList".
     */
    private static String addProperty(PlayerGameEvent.Builder builder, String key, Object value) {
        if (value == null) {
            return "null property value key:" + key;
        }
        if (value instanceof Boolean) {
            builder.addProperty(key, (boolean) value);
            return null;
        }
        if (value instanceof String) {
            builder.addProperty(key, (String) value);
            return null;
        }
        if (value instanceof Float) {
            builder.addProperty(key, ((Number) value).doubleValue());
            return null;
        }
        if (value instanceof Double) {
            builder.addProperty(key, ((Number) value).doubleValue());
            return null;
        }
        if (value instanceof Number) {
            builder.addProperty(key, ((Number) value).longValue());
            return null;
        }
        if (value instanceof CharSequence) {
            builder.addProperty(key, value.toString());
            return null;
        }
        return "unsupported property type key:" + key + " type:" + value.getClass().getSimpleName();
    }

    /**
     * Callbacks are optional; a null callback makes success and error silent.
     */
    private static void notifySuccess(IFNCallback<Boolean> callback) {
        if (callback != null) {
            callback.onSuccess(true);
        }
    }

    private static void notifyError(IFNCallback<Boolean> callback, int errorCode, String msg) {
        if (callback != null) {
            callback.onError(errorCode, msg);
        }
    }
}
