package com.fensatec.missions;

import static org.junit.Assert.assertEquals;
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

    /**
     * Each callback's result, in arrival order, prefixed with the looper it ran on.
     */
    private final List<String> answers = new ArrayList<>();

    private void answer(String result) {
        // Tagging "main" or "other" lets the assertions check the thread as well as the result.
        answers.add((Looper.myLooper() == Looper.getMainLooper() ? "main " : "other ") + result);
    }

    @Test
    public void missionReachesTheServerAndItsReplyTheCallerOnTheMainLooper() {
        SdkServer server = TestApp.server();

        // The callback reports `ok` and whether the reply text contains `"ret":0`.
        FNMissions.addMsgCheckMission("nickname", "piggy", (ok, reply) -> answer(ok + " " + reply.contains("\"ret\":0")));
        TestApp.until(() -> answers.size() == 1);
        assertEquals(List.of("main true true"), answers);

        SdkServer.Received sent = server.await("/box/wx/msgSecCheck", 1000);
        assertNotNull(sent);
        assertEquals("piggy", sent.field("content"));
        // `appid`, `gamePlatform` and `package_id` come from the app's configuration, not from the
        // call.
        assertEquals("10051", sent.field("appid"));
        assertEquals("GP", sent.field("gamePlatform"));
        assertEquals("com.tortelor.piggy.gplay", sent.field("package_id"));
    }

    @Test
    public void refusedOrUnreachableAccountRequestTakesTheErrorPath() {
        SdkServer server = TestApp.server();

        // Only the next account request is refused, with code 1, so the first mission gets false.
        server.refuseOnce("/box/app/account", 1, "refused");
        FNMissions.addQueryAccountInfoMission(ok -> answer("" + ok), 1);
        TestApp.until(() -> answers.size() == 1);

        // Port 1 has no listener, so the second request fails to connect.
        ConfigHelp.setSdkBaseUrl("https://localhost:1");
        FNMissions.addQueryAccountInfoMission(ok -> answer("" + ok), 1);
        TestApp.until(() -> answers.size() == 2);

        assertEquals(List.of("main false", "main false"), answers);
        // Neither failure leaves a token behind.
        assertTrue(FNUserinfo.getInstance().Token.isEmpty());
        ConfigHelp.setSdkBaseUrl("https://localhost:18443");
    }
}
