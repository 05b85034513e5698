/*
 * Logs the player in, then calls each role and game report method of FNSdk and checks the request
 * it sends. TestApp.request(path, field, value) looks up a recorded request at a path by one
 * field's value. Its other fields are joined with spaces so that one assertEquals checks several
 * at once. Call order matters: the role passed to onCreateRole (r44) becomes the srole_id of every
 * later report, including those that take no role. Two helpers compare the game_activity and
 * goods_flow fields the same way.
 */
package com.fensatec;

import static com.tortelor.piggy.gplay.TestApp.request;
import static org.junit.Assert.assertEquals;

import com.fensatec.analysis.FNActInfo;
import com.fensatec.analysis.FNGrowthInfo;
import com.fensatec.analysis.FNResourceChange;
import com.fensatec.user.FNRoleinfo;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer.Received;

/** The game's role and game reports reach their endpoints with the game's values. */
@RunWith(RobolectricTestRunner.class)
public class GameReportTest {

    @Test
    public void roleAndGameReportsCarryTheGamesValues() {
        TestApp.launchLoggedIn();
        FNRoleinfo role = new FNRoleinfo("7", "r42", "Hero", false, "cp9", "");

        FNSdk.onLogin(role);
        Received r = request("/box/data/openid", "srole_id", "r42");
        // The assertion ties the role's first constructor argument to zone_id and its fifth to
        // cp_uid.
        assertEquals("7 cp9", r.field("zone_id") + " " + r.field("cp_uid"));

        // Selecting a server and creating a role report the role the game passes.
        FNSdk.onSelectServer(new FNRoleinfo("8", "r43", "Hero", false, "cp9", ""));
        // onSelectServer reports under activity id "selServer" with action "login" and the newly
        // passed role r43.
        assertActivity("selServer", "login r43");
        FNSdk.onCreateRole(new FNRoleinfo("9", "r44", "Hero", false, "cp9", ""));
        assertActivity("create_role", "create_role r44");
        // onFinishGuide is passed no role, yet its report carries r44, so it depends on the
        // onCreateRole call just before it.
        FNSdk.onFinishGuide();
        assertActivity("guide_finish", "guide_finish r44");

        FNSdk.onLevelUp(12);
        // This is the session's first level-up report, so the test expects firstTime to be "1".
        assertEquals("1", request("/box/data/level", "level", "12").field("firstTime"));

        FNActInfo act = new FNActInfo("event", "a5", "join", "3");
        // The rank is set outside the constructor and must come back as activity_rank 2.
        act.setActivityRank(2);
        FNSdk.onActivityProgress(act);
        r = request("/box/data/behavior", "activity_id", "a5");
        assertEquals("event join 3 2 1 r44", r.field("scene") + " " + r.field("activity_action") + " " + r.field("progress")
                + " " + r.field("activity_rank") + " " + r.field("firstTime") + " " + r.field("srole_id"));
        // Unlike onActivityProgress, reportActivityBehavior posts to game_activity, found here by
        // activity id a6.
        FNSdk.reportActivityBehavior(new FNActInfo("shop", "a6", "open", "1"));
        assertActivity("a6", "open r44");

        // Both goods methods post event_type "goods" to goods_flow and pass change and remainder
        // through as given, e.g. -5 and 95.
        FNSdk.reportGoodsFlow(new FNResourceChange("shop", "coin", -5, 95, "buy"));
        assertGoods("coin", "goods shop -5 95 buy");
        FNSdk.onResourceChange(new FNResourceChange("quest", "gem", 2, 12, "reward"));
        assertGoods("gem", "goods quest 2 12 reward");
        // Growth shares the goods_flow endpoint but uses event_type "growth" and is found by
        // growth_type rather than item_id.
        FNSdk.onGrowth(new FNGrowthInfo("train", "power", 10, 15, "level"));
        r = request("/box/stats/report/goods_flow", "growth_type", "power");
        assertEquals("growth train 10 15 level", r.field("event_type") + " " + r.field("scene") + " "
                + r.field("before_value") + " " + r.field("after_value") + " " + r.field("reason"));
    }

    private static void assertActivity(String activityId, String action) {
        // Finds the game_activity report for the id and compares its action and role as one
        // space-joined string.
        Received r = request("/box/stats/report/game_activity", "activity_id", activityId);
        assertEquals(action, r.field("activity_action") + " " + r.field("srole_id"));
    }

    private static void assertGoods(String itemId, String fields) {
        // Finds the goods_flow report for the item and compares five of its fields as one
        // space-joined string.
        Received r = request("/box/stats/report/goods_flow", "item_id", itemId);
        assertEquals(fields, r.field("event_type") + " " + r.field("scene") + " " + r.field("change_num") + " "
                + r.field("remain_num") + " " + r.field("reason"));
    }
}
