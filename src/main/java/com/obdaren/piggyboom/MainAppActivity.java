/*
 * Entry activity for the game: after the base class's onCreate it passes the page id from
 * getMessagerId to FacebookMessengerHelper, and it sends two-argument receiver registrations
 * through an Android version check.
 */
package com.obdaren.piggyboom;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.obdaren.baseapp.BaseEntryActivity;
import com.obdaren.libmessage.FacebookMessengerHelper;

public class MainAppActivity extends BaseEntryActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "MainAppActivity oncreate .....");
        FacebookMessengerHelper.setFacebookMessengerPageId(getMessagerId());
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // 适用于targetSDK 33的情况, 需显式指定导出标志
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 (API 33) and later, receivers registered this way are marked not
            // exported, so other apps cannot send them broadcasts; older versions use the plain
            // call.
            return super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            return super.registerReceiver(receiver, filter);
        }
    }

    @Override
    public String getMessagerId() {
        return "YOUR_FACEBOOK_PAGE_ID";
    }
}
