package com.google.android.gms.games.multiplayer;

/** Stand-in for Google Play Services (not served): an invitation into a room. */
public class Invitation {
    private final String mInvitationId;

    public Invitation(String invitationId) {
        mInvitationId = invitationId;
    }

    public String getInvitationId() {
        return mInvitationId;
    }
}
