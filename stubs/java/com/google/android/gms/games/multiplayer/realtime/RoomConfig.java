package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

/** Stand-in for Google Play Services (not served): how to create or join a room. */
public class RoomConfig {
    RoomUpdateListener mUpdateListener;
    RealTimeMessageReceivedListener mMessageListener;
    RoomStatusUpdateListener mStatusListener;
    String mInvitationId;
    final ArrayList<String> mInvitees = new ArrayList<String>();
    Bundle mAutoMatchCriteria;

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(listener);
    }

    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt("min_automatch_players", minAutoMatchPlayers);
        criteria.putInt("max_automatch_players", maxAutoMatchPlayers);
        criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
        return criteria;
    }

    public static class Builder {
        private final RoomConfig mConfig = new RoomConfig();

        private Builder(RoomUpdateListener listener) {
            mConfig.mUpdateListener = listener;
        }

        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            mConfig.mMessageListener = listener;
            return this;
        }

        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
            mConfig.mStatusListener = listener;
            return this;
        }

        public Builder setInvitationIdToAccept(String invitationId) {
            mConfig.mInvitationId = invitationId;
            return this;
        }

        public Builder addPlayersToInvite(ArrayList<String> playerIds) {
            mConfig.mInvitees.addAll(playerIds);
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle criteria) {
            mConfig.mAutoMatchCriteria = criteria;
            return this;
        }

        /**
         * Returns the builder's own config, so a setter called after build still changes it; Play
         * Services makes a new config on each build.
         */
        public RoomConfig build() {
            return mConfig;
        }
    }
}
