/*
 * Extends the game's MainAppActivity so its lifecycle, result, permission, focus and touch
 * callbacks are also forwarded to the FNLifecycleBroadcast singleton. Most overrides call super
 * first and then forward. attachBaseContext and dispatchTouchEvent forward before super, so
 * broadcast listeners see the base context and each touch before the activity handles them.
 * Activity results are also passed to FacebookMessengerHelper's static callbackManager.
 */
package com.fensatec.game.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;

import com.obdaren.libmessage.FacebookMessengerHelper;
import com.obdaren.piggyboom.MainAppActivity;
import com.fensatec.lifecycles.FNLifecycleBroadcast;

public class FNUnityPlayerActivity extends MainAppActivity {

    @Override
    public void attachBaseContext(Context newBase) {
        FNLifecycleBroadcast.getInstance().onActivityAttach(newBase, true);
        super.attachBaseContext(newBase);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        FNLifecycleBroadcast.getInstance().onLifecycleActivityRestart();
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("FNUnityPlayerActivity", "onLifecycleActivityRestart");
        // Replaces the intent that getIntent returns, so code reading it later sees this new
        // intent rather than the launch one.
        setIntent(intent);
        FNLifecycleBroadcast.getInstance().onLifecycleActivityNewIntent(intent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FNLifecycleBroadcast.getInstance().onLifecycleActivityResult(requestCode, resultCode, data);
        // The static callbackManager must already be assigned when a result arrives, or this call
        // throws a NullPointerException.
        FacebookMessengerHelper.callbackManager.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FNLifecycleBroadcast.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        FNLifecycleBroadcast.getInstance().onWindowFocusChanged(hasFocus);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        FNLifecycleBroadcast.getInstance().onActivityDispatchTouchEvent(this, event, true);
        // The touch is reported before dispatch, and only super's result decides whether it is
        // consumed.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumed) {
        super.onTopResumedActivityChanged(isTopResumed);
        // The platform calls this only from API level 29 onward, so on older devices the broadcast
        // never receives this event.
        FNLifecycleBroadcast.getInstance().onTopResumedActivityChanged(isTopResumed, true);
    }
}
