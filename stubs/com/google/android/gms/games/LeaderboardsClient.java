// A plain stand-in for Google Play Games Services v2 (not served by Maven Central).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    LeaderboardsClient() {
    }

    /** Keeps the best score per leaderboard. */
    public Task<Void> submitScoreImmediate(String leaderboardId, long score) {
        PlayGamesSdk.TestPlayer player = PlayGamesSdk.player;
        if (player == null) {
            return PlayGamesSdk.signInRequired();
        }
        Long best = player.bestScores.get(leaderboardId);
        // Only a higher score replaces the kept one; Play Games can also rank lower scores as
        // better per leaderboard.
        if (best == null || score > best) {
            player.bestScores.put(leaderboardId, score);
        }
        return Tasks.forResult(null);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        if (PlayGamesSdk.player == null) {
            return PlayGamesSdk.signInRequired();
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        if (PlayGamesSdk.player == null) {
            return PlayGamesSdk.signInRequired();
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }
}
