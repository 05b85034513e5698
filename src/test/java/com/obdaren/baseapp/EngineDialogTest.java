package com.obdaren.baseapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.fensatec.game.sdk.FNUnityPlayerActivity;
import com.tortelor.piggy.gplay.TestApp;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game activity's permission requests and its dialogs (layout aladin_diallog), as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class EngineDialogTest {

    /** What the dialog shows: "text|first button|second button", a hidden button as null. */
    private static String shown(Dialog dialog) {
        StringBuilder b = new StringBuilder();
        for (int id : new int[]{R.id.text, R.id.btn_1, R.id.btn_2}) {
            TextView view = dialog.findViewById(id);
            b.append(id == R.id.text ? "" : "|").append(view.getVisibility() == View.VISIBLE ? view.getText() : null);
        }
        return b.toString();
    }

    /** The system's answer to the activity's last permission request, delivered as Android delivers it. */
    private static void answer(FNUnityPlayerActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    }

    @Test
    public void permissionRequestsExplainAskAndAnswerTheEngine() {
        FNUnityPlayerActivity activity = TestApp.launch();
        ShadowActivity shadow = shadowOf(activity);

        // Explained request: OK asks the system; a denial is answered to the engine and guides to the app's settings.
        activity.GetPhoneStatePermission(true);
        Dialog explain = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.aladin_permission_hint_read_phone_state) + "|OK|null", shown(explain));
        explain.findViewById(R.id.btn_1).performClick();
        assertFalse(explain.isShowing());
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, shadow.getLastRequestedPermission().requestedPermissions);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertArrayEquals(new String[]{"Native", "GetPhoneStatePermissionResult", "{\"isGranted\":false}"},
                UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
        Dialog guide = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.aladin_permission_reason_read_phone_state) + "|Settings|Cancel", shown(guide));
        guide.findViewById(R.id.btn_1).performClick();
        TestApp.until(() -> true);
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.tortelor.piggy.gplay", settings.getDataString());

        // Granted in the settings: the next request answers at once, with no dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.GetPhoneStatePermission(false);
        assertArrayEquals(new String[]{"Native", "GetPhoneStatePermissionResult", "{\"isGranted\":true}"},
                UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
        assertSame(guide, ShadowDialog.getLatestDialog());

        // Plain request: the system's grant reaches the callback.
        List<String> results = new ArrayList<>();
        activity.requestPermission(new String[]{Manifest.permission.CAMERA}, (granted, denied) -> results.add(granted + " " + denied));
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("true []"), results);
        activity.requestPermission();
        assertEquals(Settings.ACTION_SETTINGS, shadow.getNextStartedActivity().getAction());

        // A dialog of the engine's own: the second button runs its listener and closes it.
        activity.showCustomDialog("Leave the table?", "Stay", "Leave", null, (d, which) -> results.add("leave"));
        Dialog custom = ShadowDialog.getLatestDialog();
        assertEquals("Leave the table?|Stay|Leave", shown(custom));
        custom.findViewById(R.id.btn_2).performClick();
        assertEquals(List.of("true []", "leave"), results);
        assertFalse(custom.isShowing());

        // An interrupted request: the system answers with no results, so nothing is granted.
        activity.requestPermission(new String[]{Manifest.permission.RECORD_AUDIO}, (granted, denied) -> results.add(granted + " " + denied));
        activity.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals("false []", results.get(2));
    }
}
