/*
 * Launches the game activity, records the host of its account request, then changes the SDK's
 * test-environment, release-type, game-version and language settings and checks their effect. A
 * type-1 login carries the new values: the login request must reach the other host and carry
 * releaseType and lang. The chosen locale must also show in the configurations of both the
 * application and the running activity. The setters come before Login so that the login request
 * picks them up.
 */
package com.fensatec;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;

import com.fensatec.game.sdk.FNUnityPlayerActivity;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SdkServer;

/** The game's settings: the test server (FN_DOMAIN_TEST), the release type and the language. */
@RunWith(RobolectricTestRunner.class)
public class FNSdkSettingsTest {

    @Test
    public void settingsReachTheServerAndTheScreens() {
        FNUnityPlayerActivity activity = TestApp.launch();
        SdkServer server = TestApp.server();
        // The account request is sent while the game activity launches, before any setting
        // changes, so it shows the default host.
        assertEquals("localhost:18443", server.await("/box/app/account", 0).host());

        FNSdk.setTestEnv(true);
        FNSdk.setReleaseType(2);
        FNSdk.setGameVersion("1.0.7");
        FNSdk.setLanguage("ja-JP");
        // The notifier's methods do nothing; the test watches the server's received requests
        // instead.
        FNSdk.Login(1, new FNLoginNotifier() {
            public void onSuccess(FNLoginUserinfo info) {
            }

            public void onCancel() {
            }

            public void onFailed(String message, String code) {
            }
        });
        // Polls until any login request has been recorded, so the await below finds it.
        TestApp.until(() -> server.received().stream().anyMatch(r -> r.path().equals("/box/app/login")));
        SdkServer.Received login = server.await("/box/app/login", 0);
        assertEquals("127.0.0.1:18443", login.host());
        assertEquals("2", login.field("releaseType"));
        assertEquals("ja-JP", login.field("lang"));
        // The language must reach the application's configuration and also the activity created
        // before setLanguage was called.
        Configuration app = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        assertEquals("ja-JP", app.getLocales().get(0).toLanguageTag());
        assertEquals("ja-JP", activity.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
    }
}
