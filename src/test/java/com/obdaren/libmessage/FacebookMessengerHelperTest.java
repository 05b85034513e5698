package com.obdaren.libmessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.fensatec.game.sdk.FNUnityPlayerActivity;
import com.tortelor.piggy.gplay.TestApp;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The engine's Messenger link share, on a device without Messenger. */
@RunWith(RobolectricTestRunner.class)
public class FacebookMessengerHelperTest {

    @Test
    public void shareWithoutMessengerAnswersTheEngineFalse() {
        // On a device the manifest's FacebookInitProvider initialises the Facebook SDK before the Application;
        // the host creates providers only on first use, so it is created here as Android would at start.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.tortelor.piggy.gplay.FacebookInitProvider");
        FNUnityPlayerActivity activity = TestApp.launch();

        assertEquals("false", FacebookMessengerHelper.ShareToMessengerNormal("Piggy Boom", "Spin with me", "",
                "https://localhost:18443/box/links/?scene=img", "https://localhost:18443/box/links/?scene=invite"));
        // The share library cannot show the dialog, and hands its error through FacebookActivity's result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), request.intent.getComponent().getClassName());
        Activity facebook = Robolectric.buildActivity(FacebookActivity.class, request.intent).setup().get();
        shadowOf(activity).receiveResult(request.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        assertArrayEquals(new String[]{"_FacebookMessengerMessageReceiver", "OnShareResult", "false"},
                UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
    }
}
