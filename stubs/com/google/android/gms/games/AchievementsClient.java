// A plain stand-in for Google Play Games Services v2 (not served by Maven Central).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    AchievementsClient() {
    }

    public Task<Void> unlockImmediate(String id) {
        PlayGamesSdk.TestPlayer player = PlayGamesSdk.player;
        if (player == null) {
            return PlayGamesSdk.signInRequired();
        }
        player.unlockedAchievements.add(id);
        return Tasks.forResult(null);
    }

    /** Answers whether the achievement is unlocked (step totals are not known here). */
    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        PlayGamesSdk.TestPlayer player = PlayGamesSdk.player;
        if (player == null) {
            return PlayGamesSdk.signInRequired();
        }
        Integer steps = player.achievementSteps.get(id);
        player.achievementSteps.put(id, (steps == null ? 0 : steps) + numSteps);
        return Tasks.forResult(player.unlockedAchievements.contains(id));
    }

    public Task<Intent> getAchievementsIntent() {
        if (PlayGamesSdk.player == null) {
            return PlayGamesSdk.signInRequired();
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
