package com.google.android.gms.games.multiplayer;

/** Stand-in for Google Play Services (not served). */
public interface OnInvitationReceivedListener {
    void onInvitationReceived(Invitation invitation);
    void onInvitationRemoved(String invitationId);
}
