/*
 * Connects the game activity to Google Play Games. onCreate decides whether the games API and Plus
 * are usable, builds the multiplayer, cloud and Plus handlers only for what is available, and
 * passes them to GoogleMainThreadHelper and GLHelperGoogle. googleServicesSignIn starts sign-in,
 * and the sign-in callbacks finish it by resetting the request flag and reporting the outcome to
 * GameLib. Every room is built through makeBasicRoomConfigBuilder, so mMultiplayer handles
 * messages and status for all rooms. Invitations arrive in onInvitationReceived and are kept until
 * acceptPendingInvitation uses them.
 */
package com.android.Game11Bits;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;

import java.util.ArrayList;

public class PlatformSpecificBaseActivity extends BaseGameActivity implements OnInvitationReceivedListener{

	/**
	 * Request code of the "select players" screen whose result creates a room.
	 */
	final static int RC_SELECT_PLAYERS = 12125;
	
	/**
	 * Static, so the value found by the latest onCreate is shared by every instance. It becomes
	 * false when the real-time multiplayer class cannot be loaded.
	 */
	protected static boolean GGSAvailable = false;
	protected static boolean PlusAvailable = false;
	protected GooglePlus mPlus;
	protected GoogleMultiplayer mMultiplayer;
	protected GoogleCloud mCloud;
    protected boolean GGSSignedIn = false;
    /**
     * Stays true from googleServicesSignIn until a sign-in or sign-out callback clears it, so
     * repeated calls start only one sign-in.
     */
    protected boolean GGSSignInRequested = false;
    /**
     * Set by onInvitationReceived and cleared by acceptPendingInvitation. A newer invitation
     * replaces an older one.
     */
    protected String mIncomingInvitationId;
	
    /**
     * Returns whether Google services sign-in has succeeded.
     */
    @Override
    public boolean isSignedIn() {
        return GGSSignedIn;
    }

    /**
     * Starts a user initiated sign-in if Google services are available.
     * This method has no effect while a sign-in is already requested.
     */
    public synchronized void googleServicesSignIn() {
        Log.w("AndroidGame", ">>>>>>>>>>>>>>>>>>>>>>>>>> googleServicesSignIn "+GGSAvailable + " " + PlusAvailable+ " " +GGSSignInRequested );
    	if (GGSAvailable || PlusAvailable) {
            if (!GGSSignInRequested) {
                Log.w("AndroidGame", ">>>>>>>>>>>>>>>>>>>>>>>>>> ok 1");
                // The flag is set before sign-in begins, so a call that arrives while sign-in is
                // running is ignored.
                GGSSignInRequested = true;
                beginUserInitiatedSignIn();
                Log.w("AndroidGame", ">>>>>>>>>>>>>>>>>>>>>>>>>> ok 2");
            }
        }
    }

    /** Signs out if Google services are available. */
    public synchronized void googleServicesSignOut() {
        if (GGSAvailable || PlusAvailable) {
            signOut();
        }
    }

    /** Accepts a pending invitation, if there is one. */
    public boolean acceptPendingInvitation() {
        // This uses mMultiplayer, which exists only if GGSAvailable was true in onCreate.
        if (mIncomingInvitationId != null) {
            // accept it!
        	RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
            roomConfigBuilder.setInvitationIdToAccept(mIncomingInvitationId);
            mMultiplayer.joinRoom(roomConfigBuilder.build());
            // Cleared so the same invitation is joined once. A second call returns false until
            // another invitation arrives.
            mIncomingInvitationId = null;
            return true;
        } else {
            return false;
        }
    }

    /** Starts an automatch. */
    public void startAutomatch() {
        // automatch criteria to request one opponent
        Bundle am = RoomConfig.createAutoMatchCriteria(1, 1, 0);

        // build the room config:
        RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
        // The criteria ask for exactly one opponent (minimum 1, maximum 1) and pass 0 as the
        // exclusive bitmask.
        roomConfigBuilder.setAutoMatchCriteria(am);
        RoomConfig roomConfig = roomConfigBuilder.build();

        // create room:
        mMultiplayer.createRoom(roomConfig);
    }
    
    /**
     * mMultiplayer is the update, message and status listener for every room built here, so all
     * room events reach one object.
     */
    private RoomConfig.Builder makeBasicRoomConfigBuilder() {
        return RoomConfig.builder(mMultiplayer)
        		.setMessageReceivedListener(mMultiplayer)
        		.setRoomStatusUpdateListener(mMultiplayer);
    }
	
	 /** Called when sign-in succeeds. */
    @Override
    public void onSignInSucceeded() {
        Log.w("PlatformSpecificBaseActivity", "onSignInSucceeded: sign in has succeeded");
        GGSSignedIn = true;
        GGSSignInRequested = false;
        // Registering after sign-in lets onInvitationReceived store invitations that arrive while
        // the game runs.
        if (GGSAvailable)
            Games.Invitations.registerInvitationListener(getApiClient(), this);
        // An invitation id reported by the base class is joined at once and is not stored in
        // mIncomingInvitationId.
        if (GGSAvailable && getInvitationId() != null) {
            // accept invitation
            RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
            roomConfigBuilder.setInvitationIdToAccept(getInvitationId());
            mMultiplayer.joinRoom(roomConfigBuilder.build());
        }
        
        // notify the C++ code about it
        GameLib.onGoogleServicesSignedIn(true);
    }

    /** Called when sign-out completes. */
    @Override
    public void onSignOutCompleted() {
    	Log.w("PlatformSpecificBaseActivity", "onSignInSucceeded: sign in has succeeded");
        GGSSignedIn = false;
        GGSSignInRequested = false;
        
        // notify the C++ code about it
        GameLib.onGoogleServicesSignedOut();
    }
    
    /**
     * Clears both flags so googleServicesSignIn can try again, and reports false through the same
     * GameLib call that reports success.
     */
    @Override
    public void onSignInFailed() {
    	// if there was an error with google services signIn, this is called!
    	Log.w("PlatformSpecificBaseActivity", "onSignInFailed: sign in has failed");
        GGSSignedIn = false;
        GGSSignInRequested = false;

        // notify the C++ code about it
        GameLib.onGoogleServicesSignedIn(false);
    }
    
    @Override
    public void onInvitationReceived(Invitation invitation) {
    	// remember the invitation so it can be accepted later
    	Log.w("PlatformSpecificBaseActivity", "onInvitationReceived");
    	mIncomingInvitationId = invitation.getInvitationId();
    }
    
    @Override
    public void onInvitationRemoved(String invitationId) {
    	Log.w("PlatformSpecificBaseActivity", "onInvitationRemoved");
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.w("PlatformSpecificBaseActivity", "onCreate");
		
        // Runs before super.onCreate, so the games and snapshot clients are requested before the
        // base class's own creation runs.
        setRequestedClients(CLIENT_GAMES | CLIENT_SNAPSHOT);
        
        // GGSAvailable starts true and is then narrowed by the class check below. PlusAvailable
        // needs SDK level FROYO or later.
        GGSAvailable = true;
        PlusAvailable = GLHelper.getSdkVersion() >= Build.VERSION_CODES.FROYO;
        
		super.onCreate(savedInstanceState);
		
        // mHelper and getApiClient are used only after super.onCreate has run.
        mHelper.enableDebugLog(true, "PlayDebug");
        
        GLHelperGoogle.setGoogleApiClient(getApiClient());

        if(GGSAvailable)
		{
			try {
	            // Class.forName throws rather than returning null when the class is missing, so it
	            // is the catch that sets GGSAvailable to false.
	            GGSAvailable = (null != Class
	                    .forName("com.google.android.gms.games.multiplayer.realtime.RealTimeMessage"));
	        } catch (Exception ex) {
	        	Log.w("PlatformSpecificBaseActivity", "Class.forName has thrown a controlled exception.");
	        	GGSAvailable = false;
	        }
		}
        
        // initialize Google Play Services handlers
        if (GGSAvailable) {
        	Log.w("PlatformSpecificBaseActivity", "[][][] GGS AVAILABLE!");
        	
        	// initMapping runs right after construction, before the handler is passed to the
        	// helpers.
        	mMultiplayer = new GoogleMultiplayer(getApiClient(), this);
        	mMultiplayer.initMapping();
        	GoogleMainThreadHelper.setMultiplayer(mMultiplayer);
			GLHelperGoogle.setGoogleMultiplayer(mMultiplayer);
        	
        	mCloud = new GoogleCloud(getApiClient(), this);
        	GoogleMainThreadHelper.setCloud(mCloud);
			GLHelperGoogle.setGoogleCloud(mCloud);
        } else {
        	Log.w("PlatformSpecificBaseActivity", "[][][] GGS UNAVAILABLE!");
        }
        
        if (PlusAvailable) {
        	Log.w("PlatformSpecificBaseActivity", "[][][] GOOGLE PLUS AVAILABLE!");
        	// try to initialize Plus
        	mPlus = new GooglePlus(getApiClient(), this);
        	GoogleMainThreadHelper.setPlus(mPlus);
			GLHelperGoogle.setGooglePlus(mPlus);
        } else {
        	Log.w("PlatformSpecificBaseActivity", "[][][] GOOGLE PLUS UNAVAILABLE!");
        }
        
        // Registered last, after every available handler has been handed over.
        GoogleMainThreadHelper.setMainActivity(this);
	}
	
	@Override
	protected void onResume () {
		Log.w("PlatformSpecificBaseActivity", "onResume");
		super.onResume();
	}

	@Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// super.onActivityResult runs first for every request code, so the base class sees each
		// result before the room logic below.
		super.onActivityResult(requestCode,responseCode,intent);
		Log.w("AndroidGame", "PlatformSpecificBaseActivity - onActivityResult " +requestCode+" " + responseCode);
        // Without mMultiplayer, results from the player selection screen are ignored.
        if(mMultiplayer != null)
        {
	        if (requestCode == RC_SELECT_PLAYERS) {
	            // we got the result from the "select players" UI -- ready to create the room
	            if (responseCode == Activity.RESULT_OK) {
	                // get the invitee list
	                intent.getExtras();
	                final ArrayList<String> invitees = intent.getStringArrayListExtra("players");
	                int minAutoMatchPlayers = intent.getIntExtra("min_automatch_players", 0);
	                int maxAutoMatchPlayers = intent.getIntExtra("max_automatch_players", 0);
	                // get automatch criteria
	                Bundle autoMatchCriteria = null;
	                // For example, min 1 and max 3 add automatch for one to three more players.
	                // Min 0 leaves only the invited players.
	                if (minAutoMatchPlayers > 0) {
	                    autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers,
	                            maxAutoMatchPlayers, 0);
	                } else {
	                    autoMatchCriteria = null;
	                }
	
	                
		            RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
		            roomConfigBuilder.addPlayersToInvite(invitees);
		            if (autoMatchCriteria != null) {
		                roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
		            }
		            RoomConfig roomConfig = roomConfigBuilder.build();
		            mMultiplayer.createRoom(roomConfig);
	            }
	        }
        }
    }
}
