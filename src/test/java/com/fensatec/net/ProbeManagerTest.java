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

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import standin.SdkServer;

/** Issue 8 job 8: the network probe after a failed account request, after login (probeUrl), and over a host list. */
@RunWith(RobolectricTestRunner.class)
public class ProbeManagerTest {

    private final List<String> seen = new ArrayList<>();

    @Test
    public void failedAccountRequestStartsTheSpeedTestAndTheSdkCarriesOn() throws Exception {
        SdkServer server = TestApp.server();
        server.failHttp("/box/app/account", 503);
        FNSdk.Init(cb("init"));
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(FNUnityPlayerActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Both attempts fail; the quick speed test's routes list (a host this machine lacks) fails too; only then is Init answered.
        TestApp.until(() -> !seen.isEmpty());
        assertEquals(List.of("init error -100"), seen);
        assertEquals(2, server.received().stream().filter(r -> r.path().equals("/box/app/account")).count());

        // The SDK carries on: the next login sends the account request again; the login reply's probeUrl is probed and reported.
        server.clearRefusals();
        server.setProbePath("/box/app/ping");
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
        SdkServer.Received report = server.await("/box/data/probe", 15000);
        assertEquals("https://localhost:18443/box/app/ping", report.field("url"));
        assertEquals("100", report.field("success_rate"));

        // The speed test over a host list handed to it: pings each host, scores them, and the best becomes the base URL.
        Method speedTest = ProbeManager.class.getDeclaredMethod("speedTest", List.class, int.class, boolean.class, IFNSysCallback.class);
        speedTest.setAccessible(true);
        speedTest.invoke(ProbeManager.getInstance(), List.of("localhost:1", "127.0.0.1:18443"), 5, false, cb("speed"));
        String answer = seen.get(seen.size() - 1);
        assertTrue(answer, answer.startsWith("speed ok") && answer.endsWith(":127.0.0.1:18443"));
        assertEquals("https://127.0.0.1:18443", ConfigHelp.getSdkBaseUrl());
        SdkServer.Received down = server.await("/box/data/probe", 5000);
        SdkServer.Received up = server.await("/box/data/probe", 5000);
        assertEquals("localhost:1 0 0", down.field("host") + " " + down.field("success_rate") + " " + down.field("score"));
        assertEquals("127.0.0.1:18443 100", up.field("host") + " " + up.field("success_rate"));
        assertTrue(Integer.parseInt(up.field("score")) > 0);
        assertEquals(5 + 5, server.received().stream().filter(r -> r.path().equals("/box/app/ping")).count());
    }

    private <T> IFNSysCallback<T> cb(String name) {
        return new IFNSysCallback<T>() {
            @Override
            public void onSuccess(T data) {
                seen.add(name + " ok " + data);
            }

            @Override
            public void onError(int code, String msg) {
                seen.add(name + " error " + code);
            }
        };
    }
}
