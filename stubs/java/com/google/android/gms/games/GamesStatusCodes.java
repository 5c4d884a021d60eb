package com.google.android.gms.games;

/** Stand-in for Google Play Services (not served): the status codes that the app reads. */
public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_INVALID_REAL_TIME_ROOM_ID = 7002;
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
    public static final int STATUS_SNAPSHOT_CONFLICT = 4004;
}
