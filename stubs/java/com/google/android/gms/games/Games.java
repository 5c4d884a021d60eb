package com.google.android.gms.games;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play Services' games server (not served): one in-process service shared by
 * every client. It keeps the best score per leaderboard and player and the achievement state;
 * the get...Intent calls return an intent for the service's own screen with their arguments as
 * extras.
 */
public final class Games {
    public static final PlayersApi Players = new PlayersApi();
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final InvitationsApi Invitations = new InvitationsApi();
    public static final Snapshots Snapshots = new Snapshots();
    public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();

    public static final class PlayersApi {
        private final Map<String, Uri> mImages = new HashMap<String, Uri>();

        public String getCurrentPlayerId(GoogleApiClient client) {
            return client.playerId();
        }

        /** The player's profile picture, kept by the service; null when the player has none. */
        public Uri getImageUri(String playerId) {
            return mImages.get(playerId);
        }

        public void setImageUri(String playerId, Uri uri) {
            mImages.put(playerId, uri);
        }
    }

    public static final class LeaderboardsApi {
        private final Map<String, Long> mBest = new HashMap<String, Long>();

        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            String key = leaderboardId + "/" + client.playerId();
            Long best = mBest.get(key);
            if (best == null || score > best)
                mBest.put(key, score);
        }

        /** The player's best score on the leaderboard, or null when none was submitted. */
        public Long getBestScore(GoogleApiClient client, String leaderboardId) {
            return mBest.get(leaderboardId + "/" + client.playerId());
        }

        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboard_id", leaderboardId);
        }

        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }
    }

    public static final class AchievementsApi {
        private final Set<String> mUnlocked = new HashSet<String>();
        private final Map<String, Integer> mSteps = new HashMap<String, Integer>();

        public void unlock(GoogleApiClient client, String id) {
            mUnlocked.add(id + "/" + client.playerId());
        }

        public void increment(GoogleApiClient client, String id, int numSteps) {
            String key = id + "/" + client.playerId();
            mSteps.put(key, getSteps(client, id) + numSteps);
        }

        public boolean isUnlocked(GoogleApiClient client, String id) {
            return mUnlocked.contains(id + "/" + client.playerId());
        }

        public int getSteps(GoogleApiClient client, String id) {
            Integer steps = mSteps.get(id + "/" + client.playerId());
            return steps == null ? 0 : steps;
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }

    public static final class InvitationsApi {
        private final List<GoogleApiClient> mClients = new ArrayList<GoogleApiClient>();
        private final Map<String, String> mPending = new HashMap<String, String>();

        public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
            client.invitationListener = listener;
            if (!mClients.contains(client))
                mClients.add(client);
        }

        /** The connected clients of a player that listen for invitations. */
        public List<GoogleApiClient> listenersOf(String playerId) {
            List<GoogleApiClient> found = new ArrayList<GoogleApiClient>();
            for (GoogleApiClient c : mClients)
                if (c.isConnected() && c.playerId().equals(playerId))
                    found.add(c);
            return found;
        }

        /** Keeps an invitation that none of the player's clients heard for the player's next connection. */
        public void keepPending(String playerId, String invitationId) {
            mPending.put(playerId, invitationId);
        }

        /** The invitation kept for the player, handed over once, or null. */
        public String takePending(String playerId) {
            return mPending.remove(playerId);
        }
    }
}
