/*
 * Sends a text message through the default SmsManager and reports its outcome asynchronously.
 * apply registers two static receivers on the application context, attaches matching
 * PendingIntents to the send, and returns only whether the send call itself went through. When the
 * system later fires those intents, each receiver turns its result code into isSucc and reason
 * fields and dispatches them as an event on the entry activity, if one exists.
 */
package com.obdaren.nativeutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SendSmsDirectlyFunction {
    private static final String TAG = SendSmsDirectlyFunction.class.getSimpleName();
    /**
     * Action strings shared by the IntentFilters and the Intents wrapped in the PendingIntents; a
     * receiver only gets broadcasts whose action matches its filter.
     */
    private static final String SENT = "sms_sent";
    private static final String DELIVERED = "sms_delivered";

    /**
     * Kept as one static instance so that each call to apply can unregister and register the same
     * object again.
     */
    private static final BroadcastReceiver SENT_RECEIVER = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            BaseEntryActivity entryActivity = (BaseEntryActivity)BaseEntryActivity.getContext();
            Map<String, Object> data = new HashMap<String, Object>();

            // getResultCode holds the code supplied when the sent PendingIntent was fired; any
            // code not listed ends up as reason "unknown".
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Log.i(TAG, "Activity.RESULT_OK");
                    data.put("isSucc", true);
                    data.put("reason", "succ");
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Log.i(TAG, "SmsManager.RESULT_ERROR_GENERIC_FAILURE");
                    data.put("isSucc", false);
                    data.put("reason", "RESULT_ERROR_GENERIC_FAILURE");
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Log.i(TAG, "SmsManager.RESULT_ERROR_NO_SERVICE");
                    data.put("isSucc", false);
                    data.put("reason", "RESULT_ERROR_NO_SERVICE");
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Log.i(TAG, "SmsManager.RESULT_ERROR_NULL_PDU");
                    data.put("isSucc", false);
                    data.put("reason", "RESULT_ERROR_NULL_PDU");
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Log.i(TAG, "SmsManager.RESULT_ERROR_RADIO_OFF");
                    data.put("isSucc", false);
                    data.put("reason", "RESULT_ERROR_RADIO_OFF");
                    break;
                default:
                    data.put("isSucc", false);
                    data.put("reason", "unknown");
            }

            // getContext may give null when no entry activity exists, and then the result is
            // dropped after logging.
            if (entryActivity != null) {
                entryActivity.dispatchEvent("SEND_SMS_DIRECTLY_SEND_RESULT", data);
            }
        }
    };

    private static final BroadcastReceiver DELIVERED_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BaseEntryActivity entryActivity = (BaseEntryActivity)BaseEntryActivity.getContext();
            Map<String, Object> data = new HashMap<String, Object>();

            // For the delivery report only RESULT_OK and RESULT_CANCELED get their own reason;
            // every other code maps to "unknown".
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Log.i(TAG, "Activity.RESULT_OK");
                    data.put("isSucc", true);
                    data.put("reason", "succ");
                    break;
                case Activity.RESULT_CANCELED:
                    Log.i(TAG, "Activity.RESULT_CANCELED");
                    data.put("isSucc", false);
                    data.put("reason", "canceled");
                    break;
                default:
                    data.put("isSucc", false);
                    data.put("reason", "unknown");
                    break;
            }

            if (entryActivity != null) {
                entryActivity.dispatchEvent("SEND_SMS_DIRECTLY_DELIVERY_RESULT", data);
            }
        }
    };

    /**
     * Returns true only when sendTextMessage returned without throwing, which says nothing of
     * sending or delivery; those come later as events. It returns false when there is no activity,
     * no SmsManager, or the call throws.
     */
    public static boolean apply(String number, String content)
    {
        Log.d(TAG, "send sms directly -> " + number + " : " + content);

        Activity act = (Activity) BaseEntryActivity.getContext();
        if (act != null) {
            // drop any earlier registration so the receivers are not registered twice
            try {
                act.getApplicationContext().unregisterReceiver(SENT_RECEIVER);
                act.getApplicationContext().unregisterReceiver(DELIVERED_RECEIVER);
            } catch (Exception ignored) {}

            try {
                // Both receivers are registered on the application context, so they do not hold
                // the activity and keep listening after it is destroyed.
                act.getApplicationContext().registerReceiver(SENT_RECEIVER, new IntentFilter(SENT));
                act.getApplicationContext().registerReceiver(DELIVERED_RECEIVER, new IntentFilter(DELIVERED));
            } catch (Exception e) {
                Log.d(TAG, "register receiver error:" + e.getMessage(), e);
            }

            SmsManager smsManager = SmsManager.getDefault();
            if (smsManager != null) {
                // With request code 0 and flags 0, getBroadcast hands back an existing
                // PendingIntent with an equal Intent if one is still alive, so repeated calls
                // share these two.
                PendingIntent sentPI = PendingIntent.getBroadcast(act, 0, new Intent(SENT), 0);
                PendingIntent deliveredPI = PendingIntent.getBroadcast(act, 0, new Intent(DELIVERED), 0);
                try {
                    // A null service center address makes SmsManager use the device's default
                    // center.
                    smsManager.sendTextMessage(number, null, content, sentPI, deliveredPI);
                    Log.d(TAG, "sms sent");
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "send sms failed:" + e.getMessage(), e);
                    return false;
                }
            } else {
                Log.d(TAG, "SmsManager is null");
            }
        }else{
            Log.d(TAG, "activity is null");
        }
        // Reached when there is no activity or no SmsManager.
        return false;
    }
}
