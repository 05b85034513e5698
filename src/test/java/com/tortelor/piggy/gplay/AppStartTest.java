/*
 * Starts the program as Android does: it checks the Application set up from the manifest, then
 * builds the launcher activity from the package's launch intent. A plugin added to FNContext
 * records the SDK's lifecycle and update callbacks. Because the server asks for a version above
 * this build's, the start must end with an update being due. The test then waits for the account
 * request and for the token and device id it fills in.
 */
package com.tortelor.piggy.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fensatec.BaseAnalysisProvider;
import com.fensatec.FNContext;
import com.fensatec.conf.ConfigHelp;
import com.fensatec.conf.GameConf;
import com.fensatec.game.sdk.FNUnityPlayerActivity;
import com.fensatec.game.sdk.slots.SlotsApplication;
import com.fensatec.user.FNUserinfo;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.SdkServer;

/**
 * The program's start as Android does it: the manifest's Application, then the launcher activity.
 * Also the README's start command (run with -Drobolectric.logging=stdout to see the SDK's log).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startRunsTheSdkAndSendsTheAccountRequest() {
        SdkServer server = TestApp.server();
        // The server wants versions from the next one on: the start's update check finds this one due.
        server.setMinVersionCode(BuildConfig.VERSION_CODE + 1);
        // The Application must already exist and be registered with FNContext before any activity
        // is built.
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SlotsApplication);
        assertSame(app, FNContext.getInstance().getApplicationContext());
        assertTrue(ConfigHelp.isOverseasEnv());

        // Synchronized so the callbacks can add entries while until() reads the size on the test
        // thread.
        List<String> lifecycle = Collections.synchronizedList(new ArrayList<>());
        // Added before the activity is built, so its create and start callbacks are seen.
        FNContext.getInstance().addPlugin(new BaseAnalysisProvider(FNContext.getInstance()) {
            @Override
            public void onActivityCreate(Activity activity, Bundle savedInstanceState, boolean inMainActivity) {
                lifecycle.add("create " + inMainActivity);
            }

            @Override
            public void onActivityStart(Activity activity, boolean inMainActivity) {
                lifecycle.add("start " + inMainActivity);
            }

            @Override
            public void onVersionCheckUpdate() {
                lifecycle.add("version checked");
            }

            @Override
            public void onAppUpdate() {
                lifecycle.add("update due");
            }
        });

        // The SDK's debug log (FNLog.checkDebug at the game activity's start), for the start command.
        ShadowLog.setLoggable("FNSdk", Log.VERBOSE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, which triggers the SDK's version check.
        FNUnityPlayerActivity activity = Robolectric.buildActivity(FNUnityPlayerActivity.class, launch).setup().get();
        assertSame(activity, FNContext.getInstance().getGameActivity());
        assertSame(activity, UnityPlayer.currentActivity);
        // Waits for all four callbacks; with a server minimum of VERSION_CODE + 1 the check ends
        // in "update due" after "version checked".
        TestApp.until(() -> lifecycle.size() == 4);
        assertEquals(List.of("create true", "start true", "version checked", "update due"), lifecycle);
        // The minimum above this build's version makes the update forced.
        assertTrue(GameConf.isForceUpdate);
        // The force-update request must send this build's own version code.
        assertEquals(String.valueOf(BuildConfig.VERSION_CODE), server.await("/box/app/force_update", 0).field("versionCode"));

        // Up to 20000 ms for the account request, which the start sends after the update check.
        SdkServer.Received account = server.await("/box/app/account", 20000);
        assertNotNull(account);
        assertFalse(account.field("guid").isEmpty());
        // The token is filled in once the account reply has been handled on the main looper.
        TestApp.until(() -> !FNUserinfo.getInstance().Token.isEmpty());
        assertFalse(FNUserinfo.getInstance().getDeviceId().isEmpty());
    }
}
