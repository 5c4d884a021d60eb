package com.google.android.gms.games.snapshot;

/** Stand-in for Google Play Services (not served): an opened copy of a stored snapshot. */
public class Snapshot {
    final String mKey;
    final int mVersion;
    byte[] mData;
    final SnapshotMetadata mMetadata;

    Snapshot(String key, int version, byte[] data, SnapshotMetadata metadata) {
        mKey = key;
        mVersion = version;
        mData = data.clone();
        mMetadata = metadata;
    }

    public SnapshotMetadata getMetadata() {
        return mMetadata;
    }

    public byte[] readFully() {
        return mData.clone();
    }

    public boolean writeBytes(byte[] content) {
        mData = content.clone();
        return true;
    }
}
