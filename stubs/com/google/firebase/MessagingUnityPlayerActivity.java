// A plain stand-in for the Firebase Unity plugin's MessagingUnityPlayerActivity, so that the project's code runs
// without the plugin: it keeps each new intent as the activity's intent.
package com.google.firebase;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
