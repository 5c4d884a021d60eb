package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/** Stand-in for Google Play Services (not served): the description and cover to commit. */
public class SnapshotMetadataChange {
    String mDescription;
    Bitmap mCoverImage;

    public static class Builder {
        private final SnapshotMetadataChange mChange = new SnapshotMetadataChange();

        public Builder setDescription(String description) {
            mChange.mDescription = description;
            return this;
        }

        /**
         * Only whether a cover is set matters here; its pixels are never stored.
         */
        public Builder setCoverImage(Bitmap coverImage) {
            mChange.mCoverImage = coverImage;
            return this;
        }

        public SnapshotMetadataChange build() {
            return mChange;
        }
    }
}
