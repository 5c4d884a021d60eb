package com.google.android.gms.games.multiplayer;

import android.net.Uri;

/** Stand-in for Google Play Services (not served): a player in a room. */
public class Participant {
    private final String mParticipantId;
    private final String mPlayerId;
    private final Uri mImageUri;

    public Participant(String participantId, String playerId, Uri imageUri) {
        mParticipantId = participantId;
        mPlayerId = playerId;
        mImageUri = imageUri;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    /**
     * Returns the player id up to its first @, not a profile display name.
     */
    public String getDisplayName() {
        return mPlayerId.split("@")[0];
    }

    public Uri getHiResImageUri() {
        return mImageUri;
    }

    public Uri getIconImageUri() {
        return mImageUri;
    }
}
