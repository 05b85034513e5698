package com.fensatec.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fensatec.FNSdk;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.conf.ConfigHelp;
import com.fensatec.game.sdk.FNUnityPlayerActivity;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.SdkServer;

/** Network failover: the account request fails on the manifest's host, the quick speed test moves the SDK to a working one. */
@RunWith(RobolectricTestRunner.class)
public class ProbeManagerTest {

    /**
     * Same port as "localhost:18443" but addressed by IP, so failing the host by name leaves this
     * address answering.
     */
    private static final String UP = "127.0.0.1:18443";

    private final List<String> seen = new ArrayList<>();

    @Test
    public void failedAccountRequestMovesTheSdkToTheWorkingHostOfTheRoutesList() throws Exception {
        SdkServer server = TestApp.server();
        server.failHost("localhost:18443");
        // The ping path that the probe report's `url` is checked against at the end.
        server.setProbePath("/box/app/ping");
        FNSdk.Init(new IFNSysCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> data) {
                seen.add("init ok");
            }

            @Override
            public void onError(int code, String msg) {
                seen.add("init error " + code);
            }
        });
        Context app = RuntimeEnvironment.getApplication();
        // Starts the package's launcher activity; `setup()` takes it through create, start and
        // resume.
        Robolectric.buildActivity(FNUnityPlayerActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Waits for either init callback, then checks that success was the only one.
        TestApp.until(() -> !seen.isEmpty());
        assertEquals(List.of("init ok"), seen);

        // The routes list came from the manifest's FN_ROUTES_API; the manifest's host was skipped, the other one pinged and chosen.
        assertEquals("https://" + UP, ConfigHelp.getSdkBaseUrl());
        assertEquals(UP, server.await("/cf/routes.json", 0).host());
        SdkServer.Received probe = server.await("/box/data/probe", 5000);
        // Every ping to UP succeeded, so `success_rate` is "100".
        assertEquals(UP + " 100", probe.field("host") + " " + probe.field("success_rate"));
        assertTrue(Integer.parseInt(probe.field("score")) > 0);
        // Account request hosts in arrival order: the last must be UP, and an earlier one must
        // have hit the failed host.
        List<String> accountHosts = server.received().stream().filter(r -> r.path().equals("/box/app/account")).map(SdkServer.Received::host).toList();
        assertEquals(UP, accountHosts.get(accountHosts.size() - 1));
        assertTrue(accountHosts.contains("localhost:18443"));

        // Requests after that go to the chosen host: a guest login, then the probe of the login reply's probeUrl.
        FNSdk.Login(1, new FNLoginNotifier() {
            @Override
            public void onSuccess(FNLoginUserinfo info) {
                seen.add("login ok");
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onFailed(String message, String code) {
                seen.add("login failed " + code);
            }
        });
        TestApp.until(() -> seen.contains("login ok"));
        // The login request went to UP, not to the manifest's host.
        assertEquals(UP, server.await("/box/app/login", 0).host());
        // Waits for a probe report sent to UP; the earlier probe report is also matched by this
        // check.
        TestApp.until(() -> server.received().stream().anyMatch(r -> r.path().equals("/box/data/probe") && UP.equals(r.host())));
        SdkServer.Received report = server.received().stream().filter(r -> r.path().equals("/box/data/probe") && UP.equals(r.host())).findFirst().get();
        // The reported URL is UP's base plus the ping path set on the server.
        assertEquals("https://" + UP + "/box/app/ping", report.field("url"));
        assertEquals("100", report.field("success_rate"));
    }
}
