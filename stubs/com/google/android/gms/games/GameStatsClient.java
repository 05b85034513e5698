// A plain stand-in for Google Play Games Services v2 (not served by Maven Central).
package com.google.android.gms.games;

import com.google.android.gms.games.playergameevent.PlayerGameEvent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/** Events are buffered on the device and reach the signed-in player on upload. */
public class GameStatsClient {
    static final List<String> buffered = new ArrayList<>();

    GameStatsClient() {
    }

    public Task<Void> recordEvent(PlayerGameEvent event) {
        buffered.add(event.getEventName());
        return Tasks.forResult(null);
    }

    public Task<Void> requestEventsUpload() {
        PlayGamesSdk.TestPlayer player = PlayGamesSdk.player;
        if (player == null) {
            return PlayGamesSdk.signInRequired();
        }
        player.uploadedGameEvents.addAll(buffered);
        buffered.clear();
        return Tasks.forResult(null);
    }
}
