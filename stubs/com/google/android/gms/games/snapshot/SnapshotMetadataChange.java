// A plain stand-in for Google Play Games Services v2 (not served by Maven Central).
package com.google.android.gms.games.snapshot;

/**
 * Keeps only a description; the Play Games class also carries cover image, played time and
 * progress.
 */
public abstract class SnapshotMetadataChange {
    SnapshotMetadataChange() {
    }

    public abstract String getDescription();

    public static final class Builder {
        private String description;

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            final String desc = description;
            return new SnapshotMetadataChange() {
                @Override
                public String getDescription() {
                    return desc;
                }
            };
        }
    }
}
