package com.google.android.gms.games.snapshot;

import android.net.Uri;

/** Stand-in for Google Play Services (not served): a stored snapshot's description and cover. */
public class SnapshotMetadata {
    String mDescription;
    Uri mCoverImageUri;

    public String getDescription() {
        return mDescription;
    }

    public Uri getCoverImageUri() {
        return mCoverImageUri;
    }
}
