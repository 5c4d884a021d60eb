package com.google.android.gms.games.multiplayer.realtime;

/** Stand-in for Google Play Services (not served). */
public interface RealTimeMessageReceivedListener {
    void onRealTimeMessageReceived(RealTimeMessage message);
}
