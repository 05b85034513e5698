/*
 * Callback contract mirroring the Activity lifecycle, state-saving, new-intent and activity-result
 * hooks; each method receives the activity that raised the event, so one observer can serve
 * several activities.
 */
package com.obdaren.nativeutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public interface ILifecycleObserver {
    void onCreate(Activity activity, Bundle savedInstanceState);
    void onStart(Activity activity);
    void onResume(Activity activity);
    void onPause(Activity activity);
    void onStop(Activity activity);
    void onDestroy(Activity activity);
    void onSaveInstanceState(Activity activity, Bundle outState);
    void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);
    void onNewIntent(Activity activity, Intent intent);
    void onRestart(Activity activity);
    /**
     * Receives the request code, result code and data delivered to the activity.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
