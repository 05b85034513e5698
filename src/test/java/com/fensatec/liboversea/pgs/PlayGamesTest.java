/*
 * Calls the FNSdk Play Games entry points in two phases. In the first, no player is signed in, so
 * the calls answer "not signed in" or give error codes, and no screen is started. In the second,
 * after PlayGamesSdk.signInForTest, the test checks what the test player recorded: achievements,
 * scores, events, game events and snapshots. Each callback is an Answer that appends "name ok
 * value", "name cancel" or "name error code" to seen. The waits count lines in seen, and seen is
 * cleared between the phases.
 */
package com.fensatec.liboversea.pgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.fensatec.FNSdk;
import com.fensatec.callback.IFNCallback;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.game.sdk.FNUnityPlayerActivity;
import com.google.android.gms.games.PlayGamesSdk;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The game's Play Games calls through PgsManager, before and after a player signs in. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

    /**
     * Callback lines in arrival order; only the first two lines of the first phase are checked by
     * position.
     */
    private final List<String> seen = new ArrayList<>();

    @Test
    public void playGamesAnswersNotSignedInUntilAPlayerSignsIn() {
        FNUnityPlayerActivity game = TestApp.launch();
        ShadowActivity shadow = shadowOf(game);

        FNSdk.pgsSignIn(cb("signIn"));
        FNSdk.pgsIsAuthenticated(cb("auth"));
        FNSdk.pgsUnlockAchievement("a1");
        FNSdk.pgsShowAchievements();
        FNSdk.pgsSaveGameData("slot1", new byte[]{1, 2, 3}, "level 5", cb("save"));
        FNSdk.pgsLoadGameData("slot1", cb("load"));
        FNSdk.pgsLoadPlayerStats(cb("stats"));
        // Five answers are expected, because the unlock and show calls take no callback.
        TestApp.until(() -> seen.size() == 5);
        // While no player is signed in, sign-in and the auth check answer success with false
        // rather than an error.
        assertEquals(List.of("signIn ok false", "auth ok false"), seen.subList(0, 2));
        assertTrue(seen.toString(), seen.containsAll(List.of("save error -103", "load error -103", "stats error -107")));
        // No Play Games screen was started without a player.
        assertNull(shadow.getNextStartedActivity());

        // Signs in a test player whose fields record what the SDK sent.
        PlayGamesSdk.TestPlayer player = PlayGamesSdk.signInForTest("player1");
        seen.clear();
        FNSdk.pgsIsAuthenticated(cb("auth"));
        FNSdk.pgsUnlockAchievement("a1");
        FNSdk.pgsIncrementAchievement("a2", 3);
        FNSdk.pgsSubmitLeaderboardScore("board1", 500);
        FNSdk.pgsIncrementEvent("e1", 2);
        FNSdk.pgsShowAchievements();
        FNSdk.pgsShowLeaderboard("board1");
        FNSdk.pgsShowAllLeaderboards();
        FNSdk.pgsRecordGameStatEvent("level_up", Map.of("level", 5, "boss", true), cb("event"));
        FNSdk.pgsRecordProgressUpdate(0.5, null, cb("progress"));
        FNSdk.pgsUploadGameStats(cb("upload"));
        FNSdk.pgsSaveGameData("slot1", new byte[]{1, 2, 3}, "level 5", cb("save"));
        // Waits for the save before loading the same slot, so the load returns the saved bytes.
        TestApp.until(() -> seen.contains("save ok true"));
        FNSdk.pgsLoadGameData("slot1", cb("load"));
        FNSdk.pgsLoadPlayerStats(cb("stats"));
        // Seven answers: auth, event, progress, upload, save, load and stats.
        TestApp.until(() -> seen.size() == 7);

        // The stats answer is checked only through its text, which must show numberOfSessions=3.
        assertTrue(seen.toString(), seen.containsAll(List.of("auth ok true", "event ok true", "progress ok true", "upload ok true",
                "save ok true", "load ok [1, 2, 3]")) && seen.toString().contains("numberOfSessions=3"));
        assertEquals("[a1]", player.unlockedAchievements.toString());
        assertEquals("{a2=3}", player.achievementSteps.toString());
        assertEquals("{board1=500}", player.bestScores.toString());
        assertEquals("{e1=2}", player.eventCounts.toString());
        // The progress update is uploaded as a game event named progressUpdate, after level_up.
        assertEquals("[level_up, progressUpdate]", player.uploadedGameEvents.toString());
        assertEquals("{slot1=level 5}", player.snapshotDescriptions.toString());
        List<String> shown = new ArrayList<>();
        // Drains every activity started for result; the list is sorted before comparing, so start
        // order is not asserted.
        for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; ) {
            // Keeps the action from its 30th character on, plus the request code and leaderboard
            // id; achievements use 9001, and both leaderboard screens use 9002.
            shown.add(r.intent.getAction().substring(29) + " " + r.requestCode + " " + r.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        }
        assertEquals("[VIEW_ACHIEVEMENTS 9001 null, VIEW_LEADERBOARDS 9002 null, VIEW_LEADERBOARD_SCORES 9002 board1]",
                shown.stream().sorted().toList().toString());
    }

    /** Records each answer as "name ok value" / "name error code". */
    private <T> Answer<T> cb(String name) {
        return new Answer<>(name);
    }

    /**
     * Implements both callback interfaces, so one helper serves every pgs call; as an inner class
     * it can append to seen.
     */
    private final class Answer<T> implements IFNCallback<T>, IFNSysCallback<T> {
        private final String name;

        Answer(String name) {
            this.name = name;
        }

        @Override
        public void onSuccess(T data) {
            // Byte arrays are printed by content, so a load shows [1, 2, 3] instead of the array's
            // identity.
            seen.add(name + " ok " + (data instanceof byte[] ? Arrays.toString((byte[]) data) : data));
        }

        @Override
        public void onCancel() {
            seen.add(name + " cancel");
        }

        @Override
        public void onError(int code, String msg) {
            seen.add(name + " error " + code);
        }
    }
}
