/*
 * Asks for external storage read and audio recording permissions in one request, showing a hint
 * string first, and then reports the outcome as events on the entry activity. On denial it may
 * also show a dialog that points the user to the app settings.
 */
package com.obdaren.nativeutil;

import android.Manifest;
import android.annotation.SuppressLint;
import android.support.v4.app.ActivityCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordAudioFunction
{
    @SuppressLint("InlinedApi")
    public static void apply()
    {
        // The cast expects getContext to return the BaseEntryActivity, so apply must only run
        // while that activity exists.
        final BaseEntryActivity act = (BaseEntryActivity)BaseEntryActivity.getContext();
        act.requestPermissionWithExplaination(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, act.getString(R.string.aladin_permission_hint_record_audio), new BaseEntryActivity.IRequestPermissionsCallback() {
            @Override
            public void onRequestPermissionResult(boolean isGranted, List<String> grantedPermissions) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("isGranted", isGranted);

                // The result event goes out first on every outcome, carrying only the isGranted
                // flag.
                act.dispatchEvent("GET_RECORD_AUDIO_PERMISSION_RESULT", data);

                if (!isGranted) {
                    // shouldShowRequestPermissionRationale returns false once either permission
                    // can no longer be explained in-app, and only then is the settings alert
                    // shown.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.RECORD_AUDIO) ||
                        !ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            act.showGuideToSettingForPermissionAlert(act.getString(R.string.aladin_permission_reason_record_audio));
                    }

                    // SHOW_TO_SET_PERMISSION is sent with an empty map on every denial, whether or
                    // not the alert appeared.
                    data = new HashMap<String, Object>();
                    act.dispatchEvent("SHOW_TO_SET_PERMISSION", data);
                }
            }
        });
    }
}
