/*
 * Connects a game's native layer (GameLib) to Google Play Games services. It creates, joins and
 * leaves a real-time multiplayer room with room for one partner, and keeps the local player and
 * that partner as Peer entries whose avatars download asynchronously. Room callbacks record the
 * room id, the creator id and the local participant id, then work out whether the local player
 * owns the lobby. checkForMatchCompleteness calls GameLib.onRoomConnected only once the room is
 * connected, the local player is known, a partner slot is filled and every avatar attempt has
 * finished. Outgoing packets get a one-byte channel prefix, and incoming packets are handed on
 * with a peer index where 0 is the local player. It also maps game-side leaderboard and
 * achievement names to service ids and opens the service screens for leaderboards, achievements
 * and snapshots.
 */
package com.android.Game11Bits;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The same object serves as the room, status and message listener, because
 * makeBasicRoomConfigBuilder registers this for all three roles.
 */
public class GoogleMultiplayer implements RealTimeMessageReceivedListener, RoomStatusUpdateListener, RoomUpdateListener {

	/**
	 * One room participant together with its avatar state. imageRetrievalCompleted turns true when
	 * the download attempt ends, whether or not it produced a bitmap.
	 */
	class Peer implements ImageManager.OnImageLoadedListener {
		
		public Participant participant = null;
		public Bitmap avatar = null;
		public boolean imageRetrievalCompleted = false;
		
		/**
		 * Ready means only that avatar retrieval has finished, so avatar may still be null.
		 * participant must be set before this is called, because the log line dereferences it.
		 */
		public boolean isReadyForLobby()
		{
			Log.w(GoogleMultiplayer.TAG, "isReadyForLobby - " + participant.getDisplayName() + " = " + 
																(imageRetrievalCompleted ? "YEP" : "NOPE"));
			return imageRetrievalCompleted;			
		}
		
		/**
		 * Uses the high-resolution URI first and falls back to the icon URI. When a load is
		 * issued, completion arrives later through onImageLoaded. Otherwise the peer is marked
		 * complete at once and the match is rechecked, so a player with no picture does not hold
		 * up the lobby.
		 */
		public void initializeImageDownload() {
			Log.w(GoogleMultiplayer.TAG, "initializeImageDownload - " + participant.getDisplayName()); 
			
			ImageManager imgManager = ImageManager.create(mBaseGameActivity);
			if(imgManager != null){
				
				Log.w(GoogleMultiplayer.TAG, "initializeImageDownload 1 - " + participant.getDisplayName()); 
			
				Uri imageUri = participant.getHiResImageUri();
				if(imageUri == null) {
					Log.w(GoogleMultiplayer.TAG, "initializeImageDownload 2 - " + participant.getDisplayName()); 
					imageUri = participant.getIconImageUri();
				}
				if(imageUri != null) {
					
					Log.w(GoogleMultiplayer.TAG, "initializeImageDownload 3 - " + participant.getDisplayName()); 
					
					// Returning here skips the immediate completion below, leaving onImageLoaded
					// to set the flag.
					imgManager.loadImage(this, imageUri);
					return;
				}
			}
			
			Log.w(GoogleMultiplayer.TAG, "initializeImageDownload failure - " + participant.getDisplayName() + " (image is not set by the user, or the user is unknown)");
			
			imageRetrievalCompleted = true;
			checkForMatchCompleteness();
		}
	
		@Override
		public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable)
		{
			Log.w(GoogleMultiplayer.TAG, "onImageLoaded - " + participant.getDisplayName());
			// If the load failed, drawable can be null; drawableToBitmap then returns null and the
			// peer still counts as ready.
			avatar = drawableToBitmap(drawable); 
			Log.w(GoogleMultiplayer.TAG, "onImageLoaded - avatar is " + (avatar == null ? "null" : "not_null"));
			imageRetrievalCompleted = true;
			checkForMatchCompleteness();
		}
	}

	/**
	 * A BitmapDrawable hands back its own bitmap. Any other drawable is rendered into a new
	 * ARGB_8888 bitmap of its intrinsic size, for example 96x96 gives 96*96*4 = 36864 bytes. A
	 * null drawable yields null.
	 */
	protected static Bitmap drawableToBitmap(Drawable drawable) {
		
		Bitmap retval = null;
		
		  if (drawable instanceof BitmapDrawable) {
		    retval= ((BitmapDrawable) drawable).getBitmap();
		  } 
		  else if (drawable != null) {
			  
		    retval = Bitmap.createBitmap(	drawable.getIntrinsicWidth(), 
		    								drawable.getIntrinsicHeight(), 
		    								Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(retval);
		    // The bounds must cover the whole canvas; otherwise the drawable would paint using
		    // whatever bounds it already had.
		    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		    drawable.draw(canvas);
		  }
		  
		  return retval;
	}
	
	/**
	 * mRoomId is non-null while a room is known. createRoom and joinRoom refuse to run while it is
	 * set, and only onLeftRoom clears it.
	 */
	private String mRoomId;
	private String mCreatorId;
	/**
	 * Set only by onConnectedToRoom, and cleared by every create, join, leave and automatch call.
	 * It is the first gate in checkForMatchCompleteness.
	 */
	private boolean mConnectedToRoom = false;
	private GoogleApiClient mGoogleApiClient = null;
	/**
	 * The local participant id in the current room. determineMyself fills it once, and onLeftRoom
	 * clears it.
	 */
	private String mMyId = null;
	
	/**
	 * Request code sent with the opponent-picker intent in startPlayWithFriend, so the activity
	 * result can be matched to it.
	 */
	public final static int RC_SELECT_PLAYERS = 12125;
	private static final String TAG = "GoogleMultiplayer";
	
	private PlatformSpecificBaseActivity mBaseGameActivity;
	private boolean mIsLocalPlayerOwner = false;
	private boolean mAutomatching;

	/**
	 * Game-side name to service id, filled by initMapping. Every lookup falls back to the given
	 * name when no entry exists.
	 */
	private HashMap<String, String> mMapperLea = new HashMap<String, String>();
	private HashMap<String, String> mMapperAch = new HashMap<String, String>();

    public static final int REQUEST_ACHIEVEMENTS = 172;
    public static final int REQUEST_LEADERBOARD = 173;
    public static final int REQUEST_SNAPSHOTS = 174;

	/**
	 * Number of remote players. It sizes mPeers and is the upper bound in both the automatch
	 * criteria and the opponent picker.
	 */
	private final int MAX_PARTICIPANTS = 1; //only one co-op partner
	
	/**
	 * Slot i holds peer id i+1; peer id 0 is always mMyself.
	 */
	private Peer[] mPeers;
	private Peer mMyself = null;
	
	public GoogleMultiplayer(GoogleApiClient mGoogleApiClient, PlatformSpecificBaseActivity baseActivity){

		this.mGoogleApiClient = mGoogleApiClient;
		this.mBaseGameActivity = baseActivity;
		
		mPeers = new Peer[MAX_PARTICIPANTS];
		for(int i=0;i<MAX_PARTICIPANTS;i++) mPeers[i] = null;
		
		
	}
	

	// ------------------------------------------------------------------ START MT_ FUNCTIONS
	public void MT_googleServicesSignIn() {

		Log.w(TAG, "MT sign in request received!");
		mBaseGameActivity.googleServicesSignIn();
	}
	
	public void MT_googleServicesSignOut() {

		Log.w(TAG, "MT sign out request received!");
		mBaseGameActivity.googleServicesSignOut();
	}
	
	public boolean isSignedIn(){
			
		return mBaseGameActivity.isSignedIn();
	}
	
	public void startAutomatch() {

		mAutomatching = true;
		mConnectedToRoom = false;
		
		Log.w(TAG,"startAutomatch");
		// Asks for between 1 and MAX_PARTICIPANTS other players, with an exclusive-role mask of 0.
		// createRoom's false result, returned when a room id is already set, is ignored here.
		Bundle autoMatchBundle = RoomConfig.createAutoMatchCriteria(1, MAX_PARTICIPANTS, 0);
		
		RoomConfig.Builder builder = makeBasicRoomConfigBuilder();
		
		builder.setAutoMatchCriteria(autoMatchBundle);
		
		createRoom(builder.build());
	}
	
	public void stopAutomatch() {

		mAutomatching = false;
		mConnectedToRoom = false;

		Log.w(TAG,"stopAutomatch");
			
		// Only requests the leave; room state is cleared later in onLeftRoom.
		leaveRoom();
	}
	
	public void startPlayWithFriend() {

		// Lets the user pick between 1 and MAX_PARTICIPANTS opponents; the choice comes back
		// through the activity result under RC_SELECT_PLAYERS.
		Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(mGoogleApiClient, 1, MAX_PARTICIPANTS);
		mBaseGameActivity.startActivityForResult(intent, RC_SELECT_PLAYERS);
	}
	
    /**
     * Called from onConnectedToRoom and after every avatar download ends. Room connection and
     * downloads can finish in either order, so whichever finishes last triggers
     * GameLib.onRoomConnected. The conditions are checked in order: connected, then local player
     * ready, then partner present, then every partner avatar done.
     */
    public void checkForMatchCompleteness() { 
		
		Log.w(TAG,"checkForMatchCompleteness");
		
		if(mConnectedToRoom == false){
			
			Log.w(TAG,"Player is not yet fully connected to the room. Waiting...");
		}
		else if(mMyself == null || mMyself.isReadyForLobby() == false){
		
			Log.w(TAG,"Player is not ready. Waiting...");
		}
		else if(mPeers[0] == null) {
						
			Log.w(TAG,"Not matched. Waiting for players...");
		}
		else{
			
			//check if all downloads are completed
			for(int i=0;i<mPeers.length;i++) {
		
				// Empty slots are skipped. The check above already guarantees that slot 0 is
				// filled.
				if(mPeers[i] != null && mPeers[i].isReadyForLobby() == false) {
				
					Log.w(TAG,"Not all peers have their info downloaded. Waiting... (" + 
												mPeers[i].participant.getDisplayName() + ")");
					return;
				}
			}
			
			// Passes the native side whether the local player created the room.
			GameLib.onRoomConnected(mIsLocalPlayerOwner);
		}
	}
    
	/**
	 * The builder is returned without auto-match criteria, which startAutomatch adds before
	 * building.
	 */
	private RoomConfig.Builder makeBasicRoomConfigBuilder() {
		return RoomConfig.builder(this)
				.setMessageReceivedListener(this)
				.setRoomStatusUpdateListener(this);
	}
	
	public boolean isLocalPlayerOwner() {
		
		return mIsLocalPlayerOwner;
	} 
	
	/**
	 * Peer id 0 maps to mMyself and n > 0 maps to mPeers[n-1]. A negative id, or an empty slot,
	 * gives null.
	 */
	private Participant getParticipantByPeerId(int peerId) {
		
		if(peerId == 0 /*myself*/) {
			return (mMyself != null) ? mMyself.participant : null;
		} 
		else if(peerId > 0) {
			return (mPeers[peerId-1] != null) ? mPeers[peerId-1].participant : null;
		}
		
		return null;
	}
	
	public String getPlayerNameByPeerId(int peerId) {
		
		Participant p = getParticipantByPeerId(peerId);
		// Returns a fixed placeholder name when no participant exists for the id.
		return (p != null) ? p.getDisplayName() : "UnknownPlayer";
	}
	
	/**
	 * Uses the same id mapping as getParticipantByPeerId and returns null when there is no peer or
	 * no avatar.
	 */
	private Bitmap getPlayerAvatarBitmapByPeerId(int peerId) {
		
		Bitmap retbmp = null;
		
		if(peerId == 0) {
			if(mMyself != null)
				retbmp = mMyself.avatar;
		}
		else if(mPeers[peerId-1] != null) {			
			retbmp = mPeers[peerId-1].avatar;
		}
		
		return retbmp;
	}
	
	public boolean isPlayerConnected(int peerId) {
		
		return (getParticipantByPeerId(peerId) == null) ? false : true;
	}
	
	/**
	 * Lets the caller size a buffer before calling getPlayerAvatar. Returns 0 when no avatar
	 * bitmap exists, for example when the participant has no image.
	 */
	public int getPlayerAvatarSizeInBytes(int peerId) {
		
		Log.w(TAG, "getPlayerAvatarSizeInBytes peer=" + peerId);
		
		Bitmap bitmap = getPlayerAvatarBitmapByPeerId(peerId);
		Log.w(TAG, "getPlayerAvatarSizeInBytes bitmap=" + ((bitmap == null) ? "null" : "not_null"));
		
		int retval = (bitmap == null) ? 0 : bitmap.getByteCount();
		Log.w(TAG, "getPlayerAvatarSizeInBytes ret=" + retval);
		
		return retval;
	}

	/**
	 * width and height are one-element arrays used as out parameters. Pixels are copied in the
	 * bitmap's own format from the buffer's current position, which then advances, so the buffer
	 * needs at least getPlayerAvatarSizeInBytes bytes remaining.
	 */
	public boolean getPlayerAvatar(int peerId, ByteBuffer byteBuffer, int[] width, int[] height) {
		
		Log.w(TAG, "getPlayerAvatar - peer=" + peerId);
		
		Bitmap b = getPlayerAvatarBitmapByPeerId(peerId);
		
		if(b != null) {
			width[0] = b.getWidth();
			height[0] = b.getHeight();
			Log.w(TAG, "getPlayerAvatar - bitmap is not null (w=" + width[0] + ", h=" + height[0] +
						", buf_pos=" + byteBuffer.position() + ", buf_lim=" + byteBuffer.limit() + ", buf_rem=" + byteBuffer.remaining() + ")" );
			b.copyPixelsToBuffer(byteBuffer);
			Log.w(TAG, "getPlayerAvatar - elements was copied to buffer (buf_pos=" + byteBuffer.position() + 
						", buf_lim=" + byteBuffer.limit() + ", buf_rem=" + byteBuffer.remaining() + ")");
			
			// Returns false, with width, height and buffer untouched, when there is no avatar.
			return true;
		}		
		return false;		
	}

	public boolean lobbyIsLocalPlayerOwner() {
		return mIsLocalPlayerOwner;
	}

	/**
	 * leaveRoom finishes asynchronously, but the peer table is cleared at once.
	 */
	public void resetMultiplayer() {
		
		leaveRoom();
		resetParticipantsTable();
	}

	
	// ------------------------------------------------------------------ START SEND PACKET METHODS
	public boolean sendPacket(byte channel, int receipient, byte[] data, int len, boolean reliable) {

		int maxAllowedPacket;

		Log.w(TAG,"sendPacket "+channel + " " + receipient + " " + len + " " + (reliable ? "rel" : "unrel"));
		// These are the real-time multiplayer message size limits, 1400 bytes reliable and 1168
		// unreliable. They are checked against the message, len plus the channel byte.
		if (reliable)
			maxAllowedPacket = 1400;
		else
			maxAllowedPacket = 1168;
		if (len + 1 > maxAllowedPacket) {

			Log.w(TAG,"sendPacket [unreliable=" + (reliable?"true":"false") + "]: size (" + len + ") "
					+ "must be less than constant " + maxAllowedPacket+"!");
			return false;
		}
		
		//first byte is the channel, followed by the payload
		byte[] data_buffer= new byte[len+1];

		data_buffer[0]= channel;
		// data must hold at least len bytes.
		for(int i= 0; i < len; i++) data_buffer[i+1]= data[i];

		int ret_val= -1;
		if(reliable)
		{
			if(receipient == -1)
			{								
				//send message to each participant
				for(Peer p : mPeers){
					
					if(p == null)
						continue;
					
					Participant participant = p.participant; 
							
					// Never sends to the local participant's own id.
					if(participant.getParticipantId().equals(mMyId))
						continue;
	
					// Each send overwrites ret_val, so only the result of the last recipient
					// decides the return value.
					ret_val = Games.RealTimeMultiplayer.sendReliableMessage(    mGoogleApiClient,                   //GoogleApiClient
																				null,                               //RealTimeMultiplayer.ReliableMessageSentCallback
																				data_buffer,                        //byte [] message
																				mRoomId,                            //String roomId
																				participant.getParticipantId());    //String recipientParticipantId
				} //foreach
			}//if
			else
			{
				Participant participant = getParticipantByPeerId(receipient);
				
				if(participant != null) {
					ret_val = Games.RealTimeMultiplayer.sendReliableMessage(    mGoogleApiClient,                   //GoogleApiClient
																				null,                               //RealTimeMultiplayer.ReliableMessageSentCallback
																				data_buffer,                        //byte [] message
																				mRoomId,                            //String roomId
																				participant.getParticipantId());    //String recipientParticipantId
				}
			}//else
		}//if
		else
		{
			if(receipient == -1)
			{
				// The unreliable broadcast lets the service reach all other room participants
				// instead of walking mPeers.
				ret_val= Games.RealTimeMultiplayer.sendUnreliableMessageToOthers(    mGoogleApiClient,       //GoogleApiClient
																					data_buffer,            //byte [] message
																					mRoomId);               //String roomId
			}
			else
			{
				Participant participant = getParticipantByPeerId(receipient);
				
				if(participant != null) {
					ret_val= Games.RealTimeMultiplayer.sendUnreliableMessage(    mGoogleApiClient,
																				data_buffer,
																				mRoomId,
																				participant.getParticipantId());
				}
			}//else
		}//else

		Log.w( TAG, "SendPacket ret = " + ret_val + " (if FAILED then ret = -1)");

        return ret_val!= -1;
	}
	// ------------------------------------------------------------------ END SEND PACKET METHODS

	// ------------------------------------------------------------------ START ROOM HANDLING METHODS	
	public boolean joinRoom(RoomConfig roomConfig) {

		mConnectedToRoom = false;
				
		Log.w(TAG,"joinRoom...");
		
		if(mRoomId == null) {
			Log.w(TAG,"joinRoom ok");
			Games.RealTimeMultiplayer.join(mGoogleApiClient, roomConfig);
			return true;
		}
		return false;
	}
	
	/**
	 * Callers get true once the create request is issued; the room itself arrives through
	 * onRoomCreated.
	 */
	public boolean createRoom(RoomConfig roomConfig) {

		mConnectedToRoom = false;
		
		Log.w(TAG,"createRoom...");
		
		if(mRoomId == null) {
			Log.w(TAG,"createRoom ok 1...");
			Games.RealTimeMultiplayer.create(mGoogleApiClient, roomConfig);
			Log.w(TAG,"createRoom ok 2...");
			return true;
		}
		return false;
	}

	/**
	 * mRoomId is left set here; onLeftRoom clears it when the service confirms.
	 */
	public void leaveRoom() {

		mConnectedToRoom = false;
		
		Log.w(TAG,"leaveRoom...");

		if(mRoomId != null) {	
			Log.w(TAG,"leaveRoom ok");
			Games.RealTimeMultiplayer.leave(mGoogleApiClient, this, mRoomId);
		}
	}
	
	/**
	 * mMyId is kept, and determineMyself returns early while it is set, so mMyself is rebuilt only
	 * after onLeftRoom clears mMyId.
	 */
	public void resetParticipantsTable() {

		Log.w(TAG, "resetParticipantsTable");
		
	    for(int i=0;i<mPeers.length;i++)
	    	mPeers[i] = null;
	    
	    mMyself = null;
	}

	// ------------------------------------------------------------------ START REAL TIME MESSAGE RECEIVE MESSAGE
	@Override
	public void onRealTimeMessageReceived(RealTimeMessage message){
			
		syncOnRealTimeMessageReceived(message);
	}
	
	/**
	 * synchronized makes message deliveries run one at a time. peer starts at 1, so a sender not
	 * found in mPeers is still reported as peer 1. The data passed on still includes the channel
	 * byte at index 0.
	 */
	private synchronized void syncOnRealTimeMessageReceived(RealTimeMessage message){
		
		byte[]data= message.getMessageData();
		int len= data.length;
		String participantId= message.getSenderParticipantId();
		int peer = 1;

		for(int i=0;i<mPeers.length;i++){

			if(mPeers[i]!=null){
			
				if(mPeers[i].participant != null){
					
					if(mPeers[i].participant.getParticipantId().equals(participantId)){
						peer = i+1; //0th peer is ME
						break;
					}
				}
			}
		}

		GameLib.onDataReceived(peer, data, len);
		
	}
	// ------------------------------------------------------------------ END REAL TIME MESSAGE RECEIVE MESSAGE
	
	// ------------------------------------------------------------------ START ROOM UPDATE LISTENER
	private void determineMyself(Room room) {
		if(mMyId != null)
			return;
		
		//('my' player's id)
		Log.w(TAG, "determineMyself");
		
		mMyId = room.getParticipantId(Games.Players.getCurrentPlayerId(mGoogleApiClient));
		ArrayList<Participant> participants = room.getParticipants(); 
		
			for(int j=0; j<participants.size(); j++){
				
				Participant p= participants.get(j);
				if(p.getParticipantId().equals(mMyId)){
					mMyself = new Peer();
					mMyself.participant = participants.get(j);
					mMyself.initializeImageDownload();
						
					return;
				}
			}
	}
	@Override
	public void onJoinedRoom(int roomStatusCode, Room createdRoom) {
		
		Log.w(TAG, "onJoinedRoom");
		
		// A joining player starts as non-owner; determineLobbyOwnership then recomputes the flag
		// from the creator id.
		mIsLocalPlayerOwner = false;
		
		if(createdRoom != null) {
			mRoomId = createdRoom.getRoomId();
			mCreatorId = createdRoom.getCreatorId();
			
			determineMyself(createdRoom);
			// determineLobbyOwnership dereferences mMyId, so determineMyself has to run first.
			determineLobbyOwnership();
		}
	}
	@Override
	public void onLeftRoom(int statusCode, String roomId) {

		Log.w(TAG, "onLeftRoom");
		
		// Clearing mRoomId lets createRoom and joinRoom proceed again. mPeers is not cleared here.
		mRoomId = null;
		mCreatorId = null;
		mMyId = null;
		mMyself = null;
		
		mIsLocalPlayerOwner = false;
		mAutomatching = false;			
		
	}
	@Override
	public void onRoomConnected(int statusCode, Room room) {

		Log.w(TAG,"onRoomConnected");
		
		
		if(room != null) {
			mRoomId = room.getRoomId();
			mCreatorId = room.getCreatorId();

			determineMyself(room);

			determineLobbyOwnership();
		}
    }
	@Override
	public void onRoomCreated(int statusCode, Room room) {
        
		Log.w(TAG,"onRoomCreated");
		// Set before the room check; when room is non-null, determineLobbyOwnership overwrites it
		// by comparing ids.
		mIsLocalPlayerOwner = true;
		
		if(room != null) {
			mRoomId = room.getRoomId();
			mCreatorId = room.getCreatorId();

			determineMyself(room);
			
			determineLobbyOwnership();
			
			// Tells the native side the room exists, which happens before any partner has joined.
			GameLib.onMultiplayerRoomCreated();
			return;
		}
    }
	/**
	 * Does not call determineMyself; it relies on mMyId from an earlier room callback. Ownership
	 * is computed, the connected flag is set, and then completeness is checked.
	 */
	@Override
	public void onConnectedToRoom(Room room) {

		Log.w(TAG,"onConnectedToRoom");
		
		if(room != null) {
			mRoomId = room.getRoomId();
			mCreatorId = room.getCreatorId();
			
			determineLobbyOwnership();
		}
		
		determineLobbyOwnership();
		
		mConnectedToRoom = true;
		
		checkForMatchCompleteness();
	}
	@Override
	public void onP2PDisconnected(String participantId) {
		Log.w(TAG,"onP2PDisconnected");
	}
	@Override
	public void onP2PConnected(String participantId) {
		Log.w(TAG,"onP2PConnected");
	}
	
	/**
	 * The local player owns the lobby exactly when its participant id equals the room's creator
	 * id.
	 */
	private void determineLobbyOwnership() {

		Log.w(TAG,"determineOwnership... Creator=" + mCreatorId+", Me="+mMyId);
		
		mIsLocalPlayerOwner = mMyId.equals(mCreatorId);
	}
	@Override
	public void onDisconnectedFromRoom(Room room) {
		Log.w(TAG,"onDisconnectedFromRoom");
		// Drops every peer but keeps mRoomId and mMyId.
		resetParticipantsTable();
	}
	@Override
	public void onPeerDeclined(Room room, List<String> participantsId) {

		Log.w(TAG,"onPeerDeclined");
	}
	@Override
    public void onPeerInvitedToRoom(Room room, List<String> participantsId) {
		Log.w(TAG,"onPeerInvitedToRoom");
	}
	/**
	 * Each new participant named in participantsId goes into every empty slot of mPeers and starts
	 * its avatar download. With MAX_PARTICIPANTS at 1, the first newcomer takes the single slot,
	 * and later ones find no room and are not stored.
	 */
	@Override
	public void onPeerJoined(Room room, List<String> participantsId) {
		
		Log.w(TAG,"onPeerJoined");
		
		ArrayList<Participant> participants = room.getParticipants();
		for(int j=0; j<participants.size(); j++)
			if(participantsId.contains(participants.get(j).getParticipantId()))
			{
				for(int i=0;i<mPeers.length;i++)
				{
					if(mPeers[i] == null)
					{
						mPeers[i] = new Peer();
						mPeers[i].participant = participants.get(j);						
						mPeers[i].initializeImageDownload();
					}
				}
			}
	}
	@Override
	public void onPeerLeft(Room room, List<String> participantsId) {
		Log.w(TAG,"onPeerLeft");
		// Matching slots are emptied, which discards their avatars too, and then the native side
		// is told.
		for(int i=0;i<mPeers.length;i++){
			if(mPeers[i]!=null && mPeers[i].participant != null){
				if(participantsId.contains(mPeers[i].participant.getParticipantId()))
					mPeers[i] = null;
			}
		}
		GameLib.onPeerLeft();
	}
	@Override
	public void onPeersConnected(Room room, List<String> participantsId) {
		Log.w(TAG,"onPeersConnected");
	}
	@Override
    public void onPeersDisconnected(Room room, List<String> participantsId) {
		Log.w(TAG,"onPeersDisconnected");
	}
	@Override
    public void onRoomAutoMatching(Room room) {
		Log.w(TAG,"onRoomAutoMatching");
	}
	@Override
    public void onRoomConnecting(Room room) {
		Log.w(TAG,"onRoomConnecting");
	}
	
	/**
	 * Fills the maps only when the activity's package name equals one specific package, ignoring
	 * case. For any other package the maps stay empty and every lookup passes the game's raw name
	 * to the service as the id.
	 */
	public void initMapping()
	{
		if(mBaseGameActivity == null){
			Log.w(TAG,"No mapping loaded. ACTIVITY object is null.");
			return;
		}
		
		final String packageName = mBaseGameActivity.getPackageName();
		
		if(packageName == null || !packageName.equalsIgnoreCase("com.landevel.anomalydefenders")){
			Log.w(TAG,"Achievements and leaderboards mapping not found for package " + packageName + ".");
			return;
		}
		
		Log.w(TAG,"Initializing achievements and leaderboards mapping.");
		
		mMapperLea.put("Global Score", "LEADERBOARD_ID_GLOBAL_SCORE");				// GLOBALNY WYNIK
		mMapperLea.put("Overall Score - Easy", "LEADERBOARD_ID_OVERALL_EASY");	// WYNIK ZBIERAJĄCY - ŁATWY
		mMapperLea.put("Overall Score - Normal", "LEADERBOARD_ID_OVERALL_NORMAL");	// WYNIK ZBIERAJĄCY - NORMALNY
		mMapperLea.put("Overall Score - Hard", "LEADERBOARD_ID_OVERALL_HARD");	// WYNIK ZBIERAJĄCY - TRUDNY

		
		mMapperAch.put("BUILD_20_BLASTERS", "ACHIEVEMENT_ID_BUILD_20_BLASTERS");							// STWÓRZ 20 BRYGADZISTÓW
		mMapperAch.put("BUILD_10_SCORCHERS", "ACHIEVEMENT_ID_BUILD_10_SCORCHERS");						// STWÓRZ 10 RZĘŚNIAKÓW
		mMapperAch.put("BUILD_10_STORMERS", "ACHIEVEMENT_ID_BUILD_10_STORMERS");							// STWÓRZ 10 SZTURMOWCÓW
		
		mMapperAch.put("TECH_ENERGYMANAGEMENT", "ACHIEVEMENT_ID_TECH_ENERGYMANAGEMENT");						// ZBADAJ EnergiaFazowa
		mMapperAch.put("TECH_ENFORCERS", "ACHIEVEMENT_ID_TECH_ENFORCERS");								// ZBADAJ WyrazistaSzturmowa
		mMapperAch.put("TECH_HARVESTERS", "ACHIEVEMENT_ID_TECH_HARVESTERS");							// ZBADAJ MechanizmyWydobywcze
		mMapperAch.put("TECH_RAGE", "ACHIEVEMENT_ID_TECH_RAGE");									// ZBADAJ MrocznySzał

		
		mMapperAch.put("FUNC_RAGE_BEHEMOTH_30", "ACHIEVEMENT_ID_FUNC_RAGE_BEHEMOTH_30");						// HARDCORE - MROCZNY SZAŁ Z ZABIJANIE BEHEMOTHA W MNIEJ NIŻ 30 SEKUND
		mMapperAch.put("FUNC_EXPLODE_BLASTER_10", "ACHIEVEMENT_ID_FUNC_EXPLODE_BLASTER_10");					// HARDCORE - WYBUCHOWY BRYGADZISTA Z SIĘ ROZSZEDŁ ZABIJAJĄC 10 SZKIELETÓW JEDNYM UDERZENIEM
		mMapperAch.put("FUNC_SNIPER_SRORCHER_20", "ACHIEVEMENT_ID_FUNC_SNIPER_SRORCHER_20");					// HARDCORE - SNAJPER RZĘŚNIAK ZABIJA JEDNYM STRZAŁEM 20 SZKIELETÓW
		
		mMapperAch.put("NO_TOWER_LOST_2", "ACHIEVEMENT_ID_NO_TOWER_LOST_2");							// NA NORMALNYM POZIOMIE BEZ UTRATY WIEŻY PRZEJDŹ 2 MISJE JEDNYM NAPIĘCIEM
		mMapperAch.put("NO_TOWER_LOST_6", "ACHIEVEMENT_ID_NO_TOWER_LOST_6");							// NA NORMALNYM POZIOMIE BEZ UTRATY WIEŻY PRZEJDŹ 6 MISJI BEZ PRZERWY
		mMapperAch.put("NO_TOWER_LOST_12", "ACHIEVEMENT_ID_NO_TOWER_LOST_12");							// NA NORMALNYM POZIOMIE BEZ UTRATY WIEŻY PRZEJDŹ WSZYSTKIE MISJE 12 MISJI

		
		mMapperAch.put("MISSIONS_5", "ACHIEVEMENT_ID_MISSIONS_5");									//ZALICZ 5 MISJI
		mMapperAch.put("MISSIONS_10", "ACHIEVEMENT_ID_MISSIONS_10");								//ZALICZ 10 MISJI
		mMapperAch.put("MISSIONS_15", "ACHIEVEMENT_ID_MISSIONS_15");								//ZALICZ 15 MISJI
		mMapperAch.put("MISSIONS_ALL", "ACHIEVEMENT_ID_MISSIONS_ALL");								//ZALICZ WSZYSTKIE MISJE
		
		mMapperAch.put("MISSIONS_ALL_HARD", "ACHIEVEMENT_ID_MISSIONS_ALL_HARD");							//ZALICZ WSZYSTKIE MISJE NA TRUDNYM POZIOMIE TRUDNOŚCI
		mMapperAch.put("TECH_POINTS_ALL", "ACHIEVEMENT_ID_TECH_POINTS_ALL");							//ZBADAJ TECHNOLOGIE, KTÓRE KOSZTUJĄ 1400 PKT. W JEDNEJ MISJI
		mMapperAch.put("MISSIONS_ALL_EACH_DIFFICULTY", "ACHIEVEMENT_ID_MISSIONS_ALL_EACH_DIFFICULTY");				//ZALICZ WSZYSTKIE MISJE DLA KAŻDEGO POZIOMU TRUDNOŚCI
	}
	
	public void MT_reportScore(String leaderboard, long p)
	{
		Log.w(TAG, "reportScore " + leaderboard + " " + p);
		
		// An unmapped name is submitted as the leaderboard id itself.
		String leaderboard_id = mMapperLea.get(leaderboard);
		if(leaderboard_id==null) leaderboard_id= leaderboard;
		Games.Leaderboards.submitScore(mGoogleApiClient, leaderboard_id, p);
	}
	public void MT_displayLeaderboards(String leaderboard)
	{
		Log.w(TAG, "displayLeaderboards " + leaderboard);
		
		String leaderboard_id= mMapperLea.get(leaderboard);
		if(leaderboard_id==null) leaderboard_id= leaderboard;
		
		mBaseGameActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, leaderboard_id), REQUEST_LEADERBOARD);
	}
	public void MT_displayAllLeaderboards()
	{			
		Log.w(TAG, "displayAllLeaderboards");
		
		mBaseGameActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), REQUEST_LEADERBOARD);
	}
	public void MT_unlockAchievement(String achievement)
	{
		Log.w(TAG, "unlockAchievement " + achievement);
		
		String achievement_id= mMapperAch.get(achievement);
		if(achievement_id==null) achievement_id= achievement;
		// Unmapped achievement names are passed through unchanged, as with leaderboards.
		Games.Achievements.unlock(mGoogleApiClient, achievement_id);
	}
	public void MT_incrementAchievement(String achievement)
	{
		Log.w(TAG, "incrementAchievement " + achievement);
		
		String achievement_id= mMapperAch.get(achievement);
		if(achievement_id==null) achievement_id= achievement;
		// Always advances the achievement by exactly one step.
		Games.Achievements.increment(mGoogleApiClient, achievement_id, 1);
	}
	public void MT_displayAchievements()
	{
		Log.w(TAG, "displayAchievements");
		
		mBaseGameActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);
	}
	public void MT_displaySnapshots()
	{
		Log.w(TAG, "displaySnapshots");
		
		// Snapshot picker with this title, no add button, no delete option and at most one
		// snapshot listed.
		mBaseGameActivity.startActivityForResult(Games.Snapshots.getSelectSnapshotIntent(mGoogleApiClient,
				"Select snapshot", false, false, 1),
				REQUEST_SNAPSHOTS);
	}
}
