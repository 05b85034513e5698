package com.fensatec.missions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.fensatec.conf.ConfigHelp;
import com.fensatec.user.FNUserinfo;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.SdkServer;

/** The request path every job rests on: a queued mission, the SDK's server, the reply on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class FNMissionsTest {

    private final List<Boolean> finished = new ArrayList<>();
    private final List<Boolean> onMainLooper = new ArrayList<>();

    private void requestAccount() {
        FNMissions.addQueryAccountInfoMission(ok -> {
            onMainLooper.add(Looper.myLooper() == Looper.getMainLooper());
            finished.add(ok);
        }, 1);
    }

    @Test
    public void accountRequestIsRefusedThenUnreachableThenAnswered() {
        SdkServer server = TestApp.server();

        server.refuseOnce("/box/app/account", 1, "refused");
        requestAccount();
        TestApp.until(() -> finished.size() == 1);
        assertFalse(finished.get(0));
        assertEquals("", FNUserinfo.getInstance().Token);

        ConfigHelp.setSdkBaseUrl("https://localhost:1");
        requestAccount();
        TestApp.until(() -> finished.size() == 2);
        assertFalse(finished.get(1));

        ConfigHelp.setSdkBaseUrl("https://localhost:18443");
        requestAccount();
        TestApp.until(() -> finished.size() == 3);
        assertTrue(finished.get(2));
        assertEquals(List.of(true, true, true), onMainLooper);

        SdkServer.Received sent = server.await("/box/app/account", 1000);
        assertNotNull(sent);
        assertEquals("10051", sent.field("appid"));
        assertEquals("GP", sent.field("gamePlatform"));
        assertEquals("com.tortelor.piggy.gplay", sent.field("package_id"));
        assertFalse(FNUserinfo.getInstance().Token.isEmpty());
    }
}
