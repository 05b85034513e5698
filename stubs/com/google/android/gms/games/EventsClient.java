// A plain stand-in for Google Play Games Services v2 (not served by Maven Central).
package com.google.android.gms.games;

public class EventsClient {
    EventsClient() {
    }

    /** Fire and forget: dropped without a signed-in player. */
    public void increment(String eventId, int incrementAmount) {
        PlayGamesSdk.TestPlayer player = PlayGamesSdk.player;
        if (player == null) {
            return;
        }
        Integer count = player.eventCounts.get(eventId);
        player.eventCounts.put(eventId, (count == null ? 0 : count) + incrementAmount);
    }
}
