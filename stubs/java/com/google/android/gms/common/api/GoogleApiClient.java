package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;

/**
 * Stand-in for Google Play Services (not served): the client of one in-process sign-in and games
 * service that all clients share. connect() signs in the device's first account of type
 * com.google and calls back on the main looper; the connection hint carries the id of an invitation
 * that the player got while none of its clients listened (key invitation_id).
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient mClient = new GoogleApiClient();

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failed) {
            mClient.mContext = context;
            mClient.mCallbacks = callbacks;
            mClient.mFailed = failed;
        }

        public GoogleApiClient build() {
            return mClient;
        }
    }

    private Context mContext;
    private ConnectionCallbacks mCallbacks;
    private OnConnectionFailedListener mFailed;
    private String mPlayer;
    /** Set by Games.Invitations.registerInvitationListener. */
    public OnInvitationReceivedListener invitationListener;

    /** Runs r on the main looper, where the service delivers its callbacks. */
    public static void deliver(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void connect() {
        Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
        final String account = accounts.length > 0 ? accounts[0].name : null;
        deliver(new Runnable() {
            public void run() {
                mPlayer = account;
                if (account != null) {
                    String invitationId = Games.Invitations.takePending(account);
                    Bundle hint = null;
                    if (invitationId != null) {
                        hint = new Bundle();
                        hint.putString("invitation_id", invitationId);
                    }
                    mCallbacks.onConnected(hint);
                } else
                    mFailed.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
            }
        });
    }

    public void disconnect() {
        mPlayer = null;
    }

    public boolean isConnected() {
        return mPlayer != null;
    }

    /** The signed-in account, which is also the player id; the service refuses calls without one. */
    public String playerId() {
        if (mPlayer == null)
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return mPlayer;
    }
}
