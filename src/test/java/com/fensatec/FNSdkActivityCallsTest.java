/*
 * Drives FNSdk's activity-level calls in Robolectric against the launched FNUnityPlayerActivity
 * and a plugin that records what it receives. Vibration is checked on the shadow Vibrator, and
 * focus and back-key calls through both overloads of each plugin hook. The permission request is
 * checked on the shadow activity, and its answer only after a pause and resume.
 */
package com.fensatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Vibrator;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fensatec.callback.PermissionCheckCallBack;
import com.fensatec.game.sdk.FNUnityPlayerActivity;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The game's activity-level calls into FNSdk: vibration, permissions, window focus and back key. */
@RunWith(RobolectricTestRunner.class)
public class FNSdkActivityCallsTest {

    @Test
    public void activityCallsReachTheDeviceAndThePlugins() {
        FNUnityPlayerActivity activity = TestApp.launch();
        List<String> seen = new ArrayList<>();
        // Both overloads of each hook record an entry. The expected list shows that one SDK call
        // reaches both, with inMainActivity true for the game activity.
        FNContext.getInstance().addPlugin(new BaseAnalysisProvider(FNContext.getInstance()) {
            public void onWindowFocusChanged(boolean hasFocus) {
                seen.add("focus " + hasFocus);
            }

            public void onWindowFocusChanged(Activity a, boolean inMainActivity, boolean hasFocus) {
                seen.add("focus main=" + inMainActivity + " " + hasFocus);
            }

            public void onBackPressed() {
                seen.add("back");
            }

            public void onBackPressed(Activity a, boolean inMainActivity) {
                seen.add("back main=" + inMainActivity);
            }
        });

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        FNSdk.onVibrator(150, 80);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(150, shadowOf(vibrator).getMilliseconds());
        // The shadow then reports 30 ms, so a zero duration is not passed to the vibrator as it
        // stands.
        FNSdk.onVibrator(0, 0);
        assertEquals(30, shadowOf(vibrator).getMilliseconds());

        FNSdk.onWindowFocusChanged(activity, false);
        // false means the SDK did not consume the back key.
        assertFalse(FNSdk.onBackPressed(activity));
        assertEquals(List.of("focus false", "focus main=true false", "back", "back main=true"), seen);

        // A missing permission is asked for; the answer comes when the game is back from the system's prompt.
        seen.clear();
        FNSdk.onPermission(new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionCheckCallBack() {
            public void onPassPermission() {
                seen.add("pass");
            }

            public void onAgreePermission() {
                seen.add("denied");
            }
        });
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing is answered while the request is pending.
        assertEquals(List.of(), seen);
        // Granting alone triggers nothing either. Pausing and resuming the activity stands for
        // coming back from the system prompt, after which "pass" is recorded.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        assertEquals(List.of("pass"), seen);
    }
}
