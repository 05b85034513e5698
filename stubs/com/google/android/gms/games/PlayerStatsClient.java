// A plain stand-in for Google Play Games Services v2 (not served by Maven Central).
package com.google.android.gms.games;

import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stats come from the test player's fields, read live, not from Play Games; forceReload is
 * ignored, where the real client then drops its cache.
 */
public class PlayerStatsClient {
    PlayerStatsClient() {
    }

    public Task<AnnotatedData<PlayerStats>> loadPlayerStats(boolean forceReload) {
        final PlayGamesSdk.TestPlayer player = PlayGamesSdk.player;
        if (player == null) {
            return PlayGamesSdk.signInRequired();
        }
        PlayerStats stats = new PlayerStats() {
            @Override
            public float getAverageSessionLength() {
                return player.averageSessionLength;
            }

            @Override
            public int getDaysSinceLastPlayed() {
                return player.daysSinceLastPlayed;
            }

            @Override
            public int getNumberOfPurchases() {
                return player.numberOfPurchases;
            }

            @Override
            public int getNumberOfSessions() {
                return player.numberOfSessions;
            }

            @Override
            public float getSessionPercentile() {
                return player.sessionPercentile;
            }

            @Override
            public float getSpendPercentile() {
                return player.spendPercentile;
            }
        };
        return Tasks.forResult(new AnnotatedData<>(stats));
    }
}
