/*
 * Matchmaking runs in process with no server or Play Games screens, and every callback is posted
 * to the main looper.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Services' real-time multiplayer (not served): in-process matchmaking.
 * create makes a room whose creator is the caller and invites the config's players, or, with
 * auto-match criteria, pairs the caller with a waiting auto-match room; join enters the room of an
 * invitation, which a player whose clients don't listen gets with its next connection. Each
 * participant's listeners come from its own RoomConfig, and every callback arrives on the main
 * looper.
 */
public final class RealTimeMultiplayer {
    public interface ReliableMessageSentCallback {
        void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
    }

    private final Map<String, Room> mRooms = new HashMap<String, Room>();
    private final Map<String, RoomConfig> mConfigs = new HashMap<String, RoomConfig>();
    private final Map<String, Room> mInvitations = new HashMap<String, Room>();
    private Room mWaiting;
    private int mNextId;

    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
        return new Intent("com.google.android.gms.games.SELECT_OPPONENTS").putExtra("min_players", minPlayers)
                .putExtra("max_players", maxPlayers);
    }

    public synchronized void create(GoogleApiClient client, final RoomConfig config) {
        String player = client.playerId();
        final Room room;
        // Auto-match ignores the criteria's player counts and bit mask: the next auto-match caller
        // joins the one waiting room, which then stops waiting. Play Services fills rooms to the
        // requested player counts.
        if (config.mAutoMatchCriteria != null && mWaiting != null && mWaiting.getParticipantId(player) == null) {
            room = mWaiting;
            mWaiting = null;
        } else {
            room = new Room("room" + ++mNextId);
            mRooms.put(room.getRoomId(), room);
            if (config.mAutoMatchCriteria != null && config.mInvitees.isEmpty())
                mWaiting = room;
        }
        Participant me = enter(room, player, config);
        if (room.mCreatorId == null)
            room.mCreatorId = me.getParticipantId();
        GoogleApiClient.deliver(new Runnable() {
            public void run() {
                config.mUpdateListener.onRoomCreated(GamesStatusCodes.STATUS_OK, room);
            }
        });
        for (String invitee : config.mInvitees) {
            final Invitation invitation = new Invitation("inv" + ++mNextId);
            mInvitations.put(invitation.getInvitationId(), room);
            List<GoogleApiClient> listeners = Games.Invitations.listenersOf(invitee);
            if (listeners.isEmpty())
                Games.Invitations.keepPending(invitee, invitation.getInvitationId());
            for (final GoogleApiClient c : listeners)
                GoogleApiClient.deliver(new Runnable() {
                    public void run() {
                        c.invitationListener.onInvitationReceived(invitation);
                    }
                });
        }
        if (room.mParticipants.size() > 1)
            connect(room, me);
    }

    public synchronized void join(GoogleApiClient client, final RoomConfig config) {
        final Room room = mInvitations.remove(config.mInvitationId);
        final int status = room == null ? GamesStatusCodes.STATUS_INVALID_REAL_TIME_ROOM_ID : GamesStatusCodes.STATUS_OK;
        Participant me = room == null ? null : enter(room, client.playerId(), config);
        GoogleApiClient.deliver(new Runnable() {
            public void run() {
                config.mUpdateListener.onJoinedRoom(status, room);
            }
        });
        if (room != null)
            connect(room, me);
    }

    public synchronized void leave(GoogleApiClient client, final RoomUpdateListener listener, final String roomId) {
        final Room room = mRooms.get(roomId);
        final String leaving = room == null ? null : room.getParticipantId(client.playerId());
        if (leaving != null) {
            for (int i = room.mParticipants.size() - 1; i >= 0; i--)
                if (room.mParticipants.get(i).getParticipantId().equals(leaving))
                    room.mParticipants.remove(i);
            mConfigs.remove(leaving);
            if (room == mWaiting)
                mWaiting = null;
            for (Participant p : room.mParticipants) {
                final RoomConfig other = mConfigs.get(p.getParticipantId());
                GoogleApiClient.deliver(new Runnable() {
                    public void run() {
                        other.mStatusListener.onPeerLeft(room, Arrays.asList(leaving));
                    }
                });
            }
        }
        GoogleApiClient.deliver(new Runnable() {
            public void run() {
                listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId);
            }
        });
    }

    /**
     * The callback is never called, unlike in Play Services, which reports each reliable send
     * through it. The return value is the unreliable send's token or -1.
     */
    public int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback, byte[] messageData,
            String roomId, String recipientParticipantId) {
        return sendUnreliableMessage(client, messageData, roomId, recipientParticipantId);
    }

    public synchronized int sendUnreliableMessage(GoogleApiClient client, byte[] messageData, String roomId,
            String recipientParticipantId) {
        Room room = mRooms.get(roomId);
        String sender = room == null ? null : room.getParticipantId(client.playerId());
        final RoomConfig to = mConfigs.get(recipientParticipantId);
        if (sender == null || to == null || !inRoom(room, recipientParticipantId))
            return -1;
        final RealTimeMessage message = new RealTimeMessage(sender, messageData.clone());
        GoogleApiClient.deliver(new Runnable() {
            public void run() {
                to.mMessageListener.onRealTimeMessageReceived(message);
            }
        });
        return ++mNextId;
    }

    public synchronized int sendUnreliableMessageToOthers(GoogleApiClient client, byte[] messageData, String roomId) {
        Room room = mRooms.get(roomId);
        String sender = room == null ? null : room.getParticipantId(client.playerId());
        if (sender == null)
            return -1;
        for (Participant p : room.mParticipants)
            if (!p.getParticipantId().equals(sender))
                sendUnreliableMessage(client, messageData, roomId, p.getParticipantId());
        return ++mNextId;
    }

    private static boolean inRoom(Room room, String participantId) {
        for (Participant p : room.mParticipants)
            if (p.getParticipantId().equals(participantId))
                return true;
        return false;
    }

    private Participant enter(Room room, String player, RoomConfig config) {
        Participant me = new Participant(room.getRoomId() + "/" + player, player, Games.Players.getImageUri(player));
        room.mParticipants.add(me);
        mConfigs.put(me.getParticipantId(), config);
        return me;
    }

    /** Tells everyone in the room that the newcomer joined, then that the room is connected. */
    private void connect(final Room room, Participant newcomer) {
        for (Participant p : room.mParticipants) {
            final RoomConfig config = mConfigs.get(p.getParticipantId());
            final List<String> joined = new ArrayList<String>();
            for (Participant q : room.mParticipants)
                if (q != p && (p == newcomer || q == newcomer))
                    joined.add(q.getParticipantId());
            GoogleApiClient.deliver(new Runnable() {
                public void run() {
                    config.mStatusListener.onPeerJoined(room, joined);
                    config.mStatusListener.onConnectedToRoom(room);
                    config.mUpdateListener.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
                }
            });
        }
    }
}
