// A plain stand-in for Google Play Games Services v2 (not served by Maven Central).
package com.google.android.gms.games.playergameevent;

public final class PlayerGameEvent {
    private final String eventName;

    private PlayerGameEvent(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }

    /** Properties are accepted and not kept. */
    public static final class Builder {
        private final String eventName;

        public Builder(String eventName) {
            this.eventName = eventName;
        }

        public Builder addProperty(String key, boolean value) {
            return this;
        }

        public Builder addProperty(String key, String value) {
            return this;
        }

        public Builder addProperty(String key, double value) {
            return this;
        }

        public Builder addProperty(String key, long value) {
            return this;
        }

        public PlayerGameEvent build() {
            return new PlayerGameEvent(eventName);
        }
    }
}
