package com.google.android.gms.games.multiplayer.realtime;

/** Stand-in for Google Play Services (not served): a message from another participant. */
public class RealTimeMessage {
    private final String mSenderParticipantId;
    private final byte[] mMessageData;

    public RealTimeMessage(String senderParticipantId, byte[] messageData) {
        mSenderParticipantId = senderParticipantId;
        mMessageData = messageData;
    }

    public String getSenderParticipantId() {
        return mSenderParticipantId;
    }

    public byte[] getMessageData() {
        return mMessageData;
    }
}
