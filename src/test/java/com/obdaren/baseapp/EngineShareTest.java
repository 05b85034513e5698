/*
 * Checks that the game activity's shares, SMS, clipboard copy and deep links reach Android in the
 * form other apps receive them. Text and image shares are read back from the chooser started for a
 * result, and the image's content uri is resolved through the content resolver to prove the file
 * exists. The deep link is resolved against the manifest, then delivered with
 * callActivityOnNewIntent, and the engine's message and the activity's intent are both checked.
 */
package com.obdaren.baseapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fensatec.game.sdk.FNUnityPlayerActivity;
import com.tortelor.piggy.gplay.TestApp;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


/** The game activity's shares, SMS, clipboard and deep links, as the engine and the user see them. */
@RunWith(RobolectricTestRunner.class)
public class EngineShareTest {

    @Test
    public void sharesAndLinksReachTheirTargets() throws Exception {
        FNUnityPlayerActivity activity = TestApp.launch();
        ShadowActivity shadow = shadowOf(activity);

        activity.LaunchNativeShare("Play Piggy Boom with me!");
        // The share is started for a result as a chooser; the real send intent sits inside it
        // under EXTRA_INTENT.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Play Piggy Boom with me!", text.getStringExtra(Intent.EXTRA_TEXT));

        // The picture goes out as a content uri of the app's file provider, which resolves it to the written file.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // Writes the bytes to the app's share folder, then starts a chooser like the text share.
        activity.ShareImg(png);
        Intent image = shadow.getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = image.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The authority is the package name plus ".fileprovider", and the file is always named
        // pic.png under tempShare.
        assertEquals("content://com.tortelor.piggy.gplay.fileprovider/tempShare/pic.png", uri.toString());
        // Without this flag the receiving app could not open the content uri.
        assertTrue((image.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the uri with no projection returns the OpenableColumns that FileProvider
        // serves, one row per file.
        try (Cursor file = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("pic.png", file.getString(file.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(png.length, file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }

        activity.SendSMS("5550100", "Join my table");
        Intent sms = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The number goes in an smsto uri and the text in the "sms_body" extra, which SMS apps
        // read.
        assertEquals("smsto:5550100", sms.getDataString());
        assertEquals("Join my table", sms.getStringExtra("sms_body"));

        activity.copyTextToClipboard("INVITE-42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text must be the first item of the primary clip.
        assertEquals("INVITE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A link of the manifest's scheme opens the running game activity, which hands it to the engine.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("piggyboom://open?source=uid&uid=10000007"));
        // The manifest's intent filter must route the link's scheme to the game activity itself.
        assertEquals(FNUnityPlayerActivity.class.getName(),
                activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Delivers the link as Android does to an activity that is already running, through
        // onNewIntent.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, link);
        // The full link, query included, is passed to the engine's "Native" object.
        assertArrayEquals(new String[]{"Native", "OnNewIntentLink", "piggyboom://open?source=uid&uid=10000007"},
                UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
        // The activity must also replace its intent, so later getIntent() calls see the link.
        assertEquals(link, activity.getIntent());
    }
}
