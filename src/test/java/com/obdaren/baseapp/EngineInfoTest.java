/*
 * Checks what the game activity reports to the engine about the device, installed packages,
 * notifications, storage, screen insets, cutout mode and vibration. Each check reads the
 * activity's answer, then changes the device through a Robolectric shadow where a second answer is
 * needed. The safe-inset and full-screen calls do their work on the main looper, so the test runs
 * it with TestApp.until before asserting.
 */
package com.obdaren.baseapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Vibrator;
import android.view.WindowManager;

import com.fensatec.game.sdk.FNUnityPlayerActivity;
import com.tortelor.piggy.gplay.TestApp;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game activity's answers to the engine about the device and the app. */
@RunWith(RobolectricTestRunner.class)
public class EngineInfoTest {

    @Test
    public void engineCallsAnswerWhatTheDeviceHas() throws Exception {
        FNUnityPlayerActivity activity = TestApp.launch();

        JSONObject info = new JSONObject(activity.GetDeviceInfo());
        // Only the prefix is fixed: brand and model joined by "_", then "|", then the SDK level
        // and another "|"; the rest of the string is not checked.
        assertTrue(info.getString("deviceModel").startsWith(Build.BRAND + "_" + Build.MODEL + "|" + Build.VERSION.SDK_INT + "|"));
        // The leading "|" makes the pattern an alternative, so an empty string also matches, as
        // does six lowercase hex pairs joined by colons, such as "02:00:00:00:00:00".
        assertTrue(activity.GetMac().matches("|([0-9a-f]{2}:){5}[0-9a-f]{2}"));
        assertEquals("4.45.0", activity.GetVersionName());

        // Both lookups must be false before the package is installed and true after it, so they
        // agree in both states.
        assertFalse(activity.isAppInstalled("com.facebook.orca"));
        assertFalse(activity.hasInstalled("com.facebook.orca"));
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        shadowOf(activity.getPackageManager()).installPackage(messenger);
        assertTrue(activity.isAppInstalled("com.facebook.orca"));
        assertTrue(activity.hasInstalled("com.facebook.orca"));

        // Notifications start enabled; the shadow's setNotificationsEnabled(false) then turns the
        // answer false.
        assertTrue(activity.isNotificationEnabled());
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(activity.isNotificationEnabled());

        // A key that was never stored gives an empty string, not null.
        assertEquals("", activity.GetLocalStorage("best"));

        // The count is taken first so the wait ends only on a message sent after this call.
        int sent = UnityPlayer.messages.size();
        activity.getSafeInset("OnSafeInset");
        TestApp.until(() -> UnityPlayer.messages.size() > sent);
        // Robolectric's window has no insets, so all four sides are 0.
        assertArrayEquals(new String[]{"Native", "OnSafeInset", "{\"left\":0,\"right\":0,\"top\":0,\"bottom\":0}"},
                UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));

        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // The mode is reset to DEFAULT first so the assertion below can only pass if
        // requireFullScreen itself sets SHORT_EDGES; until(() -> true) runs the main looper once
        // to apply it.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        activity.getWindow().setAttributes(lp);
        activity.requireFullScreen();
        TestApp.until(() -> true);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);

        activity.vibrate(200);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator records the last duration, so 200 passed in must come back as 200
        // ms.
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }
}
