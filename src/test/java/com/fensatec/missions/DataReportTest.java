package com.fensatec.missions;

import static com.tortelor.piggy.gplay.TestApp.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fensatec.FNOnlineTimer;
import com.fensatec.FNSdk;
import com.fensatec.callback.data.FNPayData;
import com.fensatec.type.FNReportType;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserData;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import standin.SdkServer.Received;

/** The data and funnel reports through FNDataMissions, and the online timer's report. */
@RunWith(RobolectricTestRunner.class)
public class DataReportTest {

    @Test
    public void dataReportsCarryTheGamesValuesAndTheOnlineTimerReportsForegroundTime() throws Exception {
        // The launched activity is kept for the pause and resume calls in the timer half of the
        // test.
        Activity activity = TestApp.launchLoggedIn();

        // The final `true` arrives as `is_new_user` "1". The request is picked by its
        // `register_time`, so it is told apart from the later login report sent for 1700000004.
        FNSdk.reportLoginData("u1", 6, "adj1", 1700000001L, true);
        Received r = request("/box/data/login", "register_time", "1700000001");
        assertEquals("1 u1 6 adj1", r.field("is_new_user") + " " + r.field("fn_uid") + " " + r.field("login_type") + " " + r.field("adjust_id"));
        FNSdk.reportRegisterData("u2", 6, "adj2");
        assertEquals("adj2", request("/box/data/register", "fn_uid", "u2").field("adjust_id"));
        // A second register entry point; the distinct uid "u3" keeps its request apart from the
        // one for "u2".
        FNSdk.ReportRegister("u3", 4, "adj3");
        r = request("/box/data/register", "fn_uid", "u3");
        assertEquals("4 adj3", r.field("login_type") + " " + r.field("adjust_id"));

        FNUserData user = new FNUserData();
        user.fnUid = "u4";
        user.registerTime = 1700000004L;
        user.setLoginType(10);
        user.setAdjustId("adj4");
        // `initUserInfo` sends a login report of its own with `is_new_user` "0", and its user
        // becomes the one later reports carry.
        FNSdk.initUserInfo(user);
        r = request("/box/data/login", "register_time", "1700000004");
        assertEquals("0 u4 10 adj4", r.field("is_new_user") + " " + r.field("fn_uid") + " " + r.field("login_type") + " " + r.field("adjust_id"));

        FNPayData pay = new FNPayData();
        pay.setOrderId("o9");
        pay.setAmount(499);
        FNSdk.ReportPay(pay);
        // `pay_data` holds the pay object as text, so only a substring is checked.
        assertTrue(request("/box/data/pay", "fn_uid", "u4").field("pay_data").contains("orderId='o9'"));
        FNSdk.ReportAdData("s1", "reward", 2, 1, "admob", 0.5f);
        r = request("/box/data/ad", "scene_id", "s1");
        // The float 0.5f arrives as the text "0.5".
        assertEquals("reward 2 1 admob 0.5", r.field("ad_type") + " " + r.field("ad_step") + " " + r.field("result")
                + " " + r.field("ad_channel") + " " + r.field("amount"));

        FNSdk.ReportRoleInfo(new FNRoleinfo("3", "r1", "Hero", false, "", ""), "adj5");
        // A role report lands on the behavior path under `activity_id` "create_role".
        r = request("/box/data/behavior", "activity_id", "create_role");
        assertEquals("r1 adj5", r.field("srole_id") + " " + r.field("adjust_id"));
        FNSdk.reportActionData(FNReportType.Login, "r2", "Mage", 4);
        // The login action also sends an openid request carrying the role id; it is awaited before
        // the behavior report is looked up.
        request("/box/data/openid", "srole_id", "r2");
        assertEquals("4", request("/box/data/behavior", "activity_id", "login").field("zone_id"));
        FNSdk.reportCustomizeAction("arena", "a7", "win", "5");
        r = request("/box/data/behavior", "activity_id", "a7");
        assertEquals("arena win 5", r.field("scene") + " " + r.field("activity_action") + " " + r.field("progress"));

        FNSdk.WebErrorReport("onerror", "main.js", "10", "4", "boom");
        r = request("/box/data/common", "error", "boom");
        // `evt` is always "t_client_log" here, and the first argument arrives as `message`.
        assertEquals("t_client_log onerror main.js 10 4", r.field("evt") + " " + r.field("message") + " " + r.field("source")
                + " " + r.field("lineno") + " " + r.field("colno"));
        FNSdk.onLogEvent(31);
        // `onLogEvent` and `reportDrain` both send `fun_id` "0"; only `FunnelReport` sends its
        // first argument, 5, as `fun_id`.
        assertEquals("0", request("/box/data/login_step", "step", "31").field("fun_id"));
        FNSdk.reportDrain(32);
        assertEquals("0", request("/box/data/login_step", "step", "32").field("fun_id"));
        FNSdk.FunnelReport(5, 33);
        assertEquals("5", request("/box/data/login_step", "step", "33").field("fun_id"));

        // The timer counts time with java.util.Date, which Robolectric's clock does not drive: a report needs
        // a second of real foreground time before the looper's clock brings the tick.
        Thread.sleep(1100);
        // One full period plus a second is idled, so a scheduled tick falls inside the window;
        // `onlineReports(1)` then waits for that first report.
        tick(FNOnlineTimer.DURATION_PERIOD + 1000);
        assertEquals(1, onlineReports(1).size());

        // Paused: the tick counts up to the pause (under a second here: no report), the next idles.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        Thread.sleep(1100);
        // Two periods are idled while paused, so two ticks run in the background.
        tick(2 * FNOnlineTimer.DURATION_PERIOD);
        // A `login_step` request is sent and awaited before counting, giving any online report
        // from the paused ticks time to arrive; the count stays one.
        FNSdk.onLogEvent(41);
        request("/box/data/login_step", "step", "41");
        assertEquals(1, online().size());
        // Resumed: counted from the resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        Thread.sleep(1100);
        tick(FNOnlineTimer.DURATION_PERIOD);
        // About 1.1 s of foreground time after the resume arrives as a `duration` of "1".
        assertEquals("1", onlineReports(2).get(1));

        // Logged out while in background: the timer stops, so the resume after it counts nothing.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        tick(FNOnlineTimer.DURATION_PERIOD);
        FNSdk.setLogoutCallback(() -> { });
        FNSdk.logout();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        Thread.sleep(1100);
        tick(FNOnlineTimer.DURATION_PERIOD);
        // The same marker trick as above; after it arrives there are still only two online
        // reports.
        FNSdk.reportCustomizeAction("arena", "a8", "win", "6");
        request("/box/data/behavior", "activity_id", "a8");
        assertEquals(2, online().size());
    }

    /**
     * Advances only Robolectric's main looper clock by `ms`, running each task that falls due in
     * that span. It does not move `java.util.Date`, hence the real sleeps before it.
     */
    private static void tick(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Waits until at least `atLeast` online reports have been recorded, then returns each report's
     * `duration` field in the order the server lists them.
     */
    private static List<String> onlineReports(int atLeast) {
        TestApp.until(() -> online().size() >= atLeast);
        return online().stream().map(x -> x.field("duration")).collect(Collectors.toList());
    }

    /**
     * Re-reads everything the server has recorded on every call, so counts include all earlier
     * online reports.
     */
    private static List<Received> online() {
        return TestApp.server().received().stream().filter(x -> x.path().equals("/box/data/online")).collect(Collectors.toList());
    }
}
