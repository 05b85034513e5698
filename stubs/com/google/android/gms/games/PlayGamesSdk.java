// A plain stand-in for Google Play Games Services v2 (not served by Maven Central).
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands for a device with no signed-in player: calls that need one fail with SIGN_IN_REQUIRED
 * until a test signs one in with {@link #signInForTest(String)}.
 */
public final class PlayGamesSdk {
    static TestPlayer player;

    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
    }

    /**
     * The only test hook: signs in an in-memory player (a null id signs out). The returned player
     * holds what later calls store, and the stats values loadPlayerStats answers.
     */
    public static TestPlayer signInForTest(String playerId) {
        player = playerId == null ? null : new TestPlayer(playerId);
        GameStatsClient.buffered.clear();
        return player;
    }

    /** A failed task as the real service answers without a signed-in player. */
    static <T> Task<T> signInRequired() {
        return Tasks.forException(new ApiException(new Status(4 /* SIGN_IN_REQUIRED */)));
    }

    public static final class TestPlayer {
        public final String playerId;
        public final Set<String> unlockedAchievements = new HashSet<>();
        public final Map<String, Integer> achievementSteps = new HashMap<>();
        public final Map<String, Long> bestScores = new HashMap<>();
        public final Map<String, Integer> eventCounts = new HashMap<>();
        public final Map<String, byte[]> snapshots = new HashMap<>();
        public final Map<String, String> snapshotDescriptions = new HashMap<>();
        public final List<String> uploadedGameEvents = new ArrayList<>();
        public float averageSessionLength = 12.5f;
        public int daysSinceLastPlayed = 1;
        public int numberOfPurchases = 0;
        public int numberOfSessions = 3;
        public float sessionPercentile = 0.5f;
        public float spendPercentile = 0.1f;

        TestPlayer(String playerId) {
            this.playerId = playerId;
        }
    }
}
