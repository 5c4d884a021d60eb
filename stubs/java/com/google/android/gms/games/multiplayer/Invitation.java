package com.google.android.gms.games.multiplayer;

/** Stand-in for Google Play Services (not served): an invitation into a room. */
public class Invitation {
    private final String mInvitationId;
    private final Participant mInviter;

    public Invitation(String invitationId, Participant inviter) {
        mInvitationId = invitationId;
        mInviter = inviter;
    }

    public String getInvitationId() {
        return mInvitationId;
    }

    public Participant getInviter() {
        return mInviter;
    }
}
