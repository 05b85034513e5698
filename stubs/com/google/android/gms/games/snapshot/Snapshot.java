// A plain stand-in for Google Play Games Services v2 (not served by Maven Central).
package com.google.android.gms.games.snapshot;

public interface Snapshot {
    SnapshotContents getSnapshotContents();
}
