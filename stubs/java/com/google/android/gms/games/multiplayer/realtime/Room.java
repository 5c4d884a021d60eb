package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

/** Stand-in for Google Play Services (not served): a real-time room and its participants. */
public class Room {
    private final String mRoomId;
    String mCreatorId;
    final ArrayList<Participant> mParticipants = new ArrayList<Participant>();

    Room(String roomId) {
        mRoomId = roomId;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public String getCreatorId() {
        return mCreatorId;
    }

    public ArrayList<Participant> getParticipants() {
        return new ArrayList<Participant>(mParticipants);
    }

    /** The participant id of a player in this room, or null. */
    public String getParticipantId(String playerId) {
        for (Participant p : mParticipants)
            if (p.getPlayerId().equals(playerId))
                return p.getParticipantId();
        return null;
    }
}
