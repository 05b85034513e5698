/*
 * Receives Firebase Cloud Messaging callbacks. Incoming messages are only logged. A refreshed
 * token is pushed to the app as a GCM_REGISTER_RESULT event carrying succ true and reg_id set to
 * the token, the same payload FcmService.register sends after a successful fetch.
 */
package com.obdaren.lib.fcm;

import android.util.Log;

import com.obdaren.nativeutil.BaseEntryActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class FcmFirebaseMessagingService extends FirebaseMessagingService {

    private final static String TAG = "FcmService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data and notification payloads only go to the log; no event is dispatched for an
        // incoming message.
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // If getContext returns null, the new token is logged but never reaches the app.
        BaseEntryActivity activity = (BaseEntryActivity) BaseEntryActivity.getContext();
        if (activity != null) {
        	Map<String, Object> map = new HashMap<String, Object>();
        	map.put("succ", true);
        	map.put("reg_id", token);
        	activity.dispatchEvent("GCM_REGISTER_RESULT", map);
        }
    }
}
