// A plain stand-in for Google Play Games Services v2 (not served by Maven Central).
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Saved games kept as bytes per name on the signed-in player; no conflicts arise. */
public class SnapshotsClient {
    SnapshotsClient() {
    }

    /**
     * conflictPolicy is ignored and no conflict is ever returned, unlike Play Games, which
     * resolves or reports conflicts by that policy.
     */
    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
        PlayGamesSdk.TestPlayer player = PlayGamesSdk.player;
        if (player == null) {
            return PlayGamesSdk.signInRequired();
        }
        byte[] saved = player.snapshots.get(fileName);
        if (saved == null && !createIfNotFound) {
            return Tasks.forException(new IllegalStateException("snapshot not found: " + fileName));
        }
        return Tasks.forResult(new DataOrConflict<Snapshot>(new Slot(fileName, saved == null ? new byte[0] : saved)));
    }

    public Task<Void> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        PlayGamesSdk.TestPlayer player = PlayGamesSdk.player;
        if (player == null) {
            return PlayGamesSdk.signInRequired();
        }
        Slot slot = (Slot) snapshot;
        player.snapshots.put(slot.name, slot.bytes);
        player.snapshotDescriptions.put(slot.name, metadataChange.getDescription());
        return Tasks.forResult(null);
    }

    /**
     * Does nothing with the snapshot, where Play Games discards its changes and closes it; here
     * unsaved bytes just stay in the Slot.
     */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }

    private static final class Slot implements Snapshot, SnapshotContents {
        final String name;
        byte[] bytes;

        Slot(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }

        @Override
        public SnapshotContents getSnapshotContents() {
            return this;
        }

        @Override
        public boolean writeBytes(byte[] content) {
            bytes = content.clone();
            return true;
        }

        @Override
        public byte[] readFully() {
            return bytes.clone();
        }
    }
}
