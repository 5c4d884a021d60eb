package com.google.android.gms.games.multiplayer.realtime;

/** Stand-in for Google Play Services (not served). */
public interface RoomUpdateListener {
    void onRoomCreated(int statusCode, Room room);
    void onJoinedRoom(int statusCode, Room room);
    void onLeftRoom(int statusCode, String roomId);
    void onRoomConnected(int statusCode, Room room);
}
