/*
 * Connects a Google API client to this activity's lifecycle and tells subclasses how sign-in went.
 * onCreate builds the inner GameHelper, which owns the client and listens for both its connection
 * callbacks and its failures. onStart and onStop pass through to the helper, so after a successful
 * connection the client reconnects on each start and disconnects on each stop. Subclasses start
 * sign-in with beginUserInitiatedSignIn, and the helper sets mSignedIn before calling
 * onSignInSucceeded or onSignInFailed.
 */
package com.android.Game11Bits;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Activity with Google services sign-in through its helper mHelper. Subclasses call
 * setRequestedClients before super.onCreate, and hear the outcome of beginUserInitiatedSignIn and
 * signOut through onSignInSucceeded, onSignInFailed and onSignOutCompleted.
 */
public abstract class BaseGameActivity extends Activity {

	/**
	 * Bit flags meant to be combined with |; CLIENT_GAMES alone is the default.
	 */
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_SNAPSHOT = 8;

	protected GameHelper mHelper;
	/**
	 * Read only in onCreate, so a change made after super.onCreate does not reach the helper that
	 * was already built.
	 */
	private int mRequestedClients = CLIENT_GAMES;

	/** Which APIs to ask for, e.g. CLIENT_GAMES | CLIENT_SNAPSHOT (9). */
	protected void setRequestedClients(int requestedClients) {
		mRequestedClients = requestedClients;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mHelper stays null until this line, so onStart, getApiClient and the sign-in methods
		// must not run before onCreate.
		mHelper = new GameHelper(mRequestedClients);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mHelper.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mHelper.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mHelper.onActivityResult(requestCode, resultCode, data);
	}

	protected GoogleApiClient getApiClient() {
		return mHelper.mClient;
	}

	public boolean isSignedIn() {
		return mHelper.mClient.isConnected();
	}

	protected void beginUserInitiatedSignIn() {
		mHelper.mClient.connect();
	}

	protected void signOut() {
		// Cleared before disconnecting so the next onStart sees a signed-out user and leaves the
		// client disconnected. onSignOutCompleted is called at once, without waiting for any
		// callback.
		mHelper.mSignedIn = false;
		mHelper.mClient.disconnect();
		onSignOutCompleted();
	}

	/** The invitation that the connection brought, or null. */
	protected String getInvitationId() {
		return mHelper.mInvitationId;
	}

	public abstract void onSignInSucceeded();

	public abstract void onSignInFailed();

	public abstract void onSignOutCompleted();

	/** Connects the client and keeps a signed-in client connected while the activity is started. */
	public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
		final GoogleApiClient mClient;
		/**
		 * Set by onConnected and cleared by onConnectionFailed and signOut. onStart reconnects
		 * only while it is true.
		 */
		boolean mSignedIn;
		String mInvitationId;
		private boolean mDebugLog;
		private String mDebugTag = "GameHelper";

		GameHelper(int requestedClients) {
			mClient = new GoogleApiClient.Builder(BaseGameActivity.this, this, this).build();
			debugLog("requested clients: " + requestedClients);
		}

		public void enableDebugLog(boolean enabled, String tag) {
			mDebugLog = enabled;
			mDebugTag = tag;
		}

		void onStart() {
			if (mSignedIn && !mClient.isConnected())
				mClient.connect();
		}

		void onStop() {
			if (mClient.isConnected())
				mClient.disconnect();
		}

		void onActivityResult(int requestCode, int resultCode, Intent data) {
			debugLog("onActivityResult " + requestCode + " " + resultCode);
		}

		@Override
		public void onConnected(Bundle connectionHint) {
			debugLog("onConnected");
			mSignedIn = true;
			// A null hint, or a hint without the key, sets the id to null and so replaces any id
			// left by an earlier connection.
			mInvitationId = connectionHint == null ? null : connectionHint.getString("invitation_id");
			onSignInSucceeded();
		}

		@Override
		public void onConnectionSuspended(int cause) {
			debugLog("onConnectionSuspended " + cause);
			// A suspended connection is retried at once and not reported, so subclasses get no
			// callback for it.
			mClient.connect();
		}

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			debugLog("onConnectionFailed " + result.getErrorCode());
			mSignedIn = false;
			onSignInFailed();
		}

		private void debugLog(String message) {
			// Logs only after enableDebugLog(true, tag) has run, and then under that tag.
			if (mDebugLog)
				Log.d(mDebugTag, message);
		}
	}
}
