package com.google.android.gms.games.snapshot;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play Services' saved games (not served): snapshots stored in process per
 * player and name. A commit from a copy opened before the last commit is a conflict: the next
 * open answers STATUS_SNAPSHOT_CONFLICT with both copies until resolveConflict stores one.
 */
public class Snapshots {
    public static class OpenSnapshotResult {
        private final Status mStatus;
        private final Snapshot mSnapshot;
        private final Snapshot mConflicting;
        private final String mConflictId;

        OpenSnapshotResult(int status, Snapshot snapshot, Snapshot conflicting, String conflictId) {
            mStatus = new Status(status);
            mSnapshot = snapshot;
            mConflicting = conflicting;
            mConflictId = conflictId;
        }

        public Status getStatus() {
            return mStatus;
        }

        public Snapshot getSnapshot() {
            return mSnapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return mConflicting;
        }

        public String getConflictId() {
            return mConflictId;
        }
    }

    private static class Stored {
        byte[] data = new byte[0];
        int version;
        SnapshotMetadata metadata = new SnapshotMetadata();
        Snapshot conflict;
    }

    private final Map<String, Stored> mStored = new HashMap<String, Stored>();

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound) {
        return new PendingResult<OpenSnapshotResult>(open(client.playerId() + "/" + fileName, createIfNotFound));
    }

    private synchronized OpenSnapshotResult open(String key, boolean create) {
        Stored s = mStored.get(key);
        if (s == null && !create)
            return new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null);
        if (s == null)
            mStored.put(key, s = new Stored());
        Snapshot current = new Snapshot(key, s.version, s.data, s.metadata);
        if (s.conflict != null)
            return new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, current, s.conflict, key);
        return new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, current, null, null);
    }

    /**
     * Returns nothing, unlike the PendingResult that Play Services gives for a commit. A commit
     * from a stale copy is not reported here; it is kept as the conflict for the next open.
     */
    public synchronized void commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        Stored s = mStored.get(snapshot.mKey);
        if (snapshot.mVersion != s.version) {
            s.conflict = snapshot;
            return;
        }
        SnapshotMetadata metadata = new SnapshotMetadata();
        metadata.mDescription = change.mDescription;
        // The cover becomes a URI built from the snapshot's key, and the bitmap itself is dropped.
        if (change.mCoverImage != null)
            metadata.mCoverImageUri = Uri.parse("content://games/snapshots/" + snapshot.mKey + "/cover");
        s.metadata = metadata;
        s.data = snapshot.readFully();
        s.version++;
    }

    /** Closes an opened copy without storing it: the stand-in holds nothing for an open copy. */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
    }

    /**
     * The conflict id is the storage key, and the result reopens the snapshot without creating it.
     */
    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        synchronized (this) {
            Stored s = mStored.get(conflictId);
            s.data = snapshot.readFully();
            s.version++;
            s.conflict = null;
        }
        return new PendingResult<OpenSnapshotResult>(open(conflictId, false));
    }

    public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT").putExtra("title", title)
                .putExtra("allow_create_snapshot", allowAddButton).putExtra("allow_delete_snapshot", allowDelete)
                .putExtra("max_snapshots", maxSnapshots);
    }
}
