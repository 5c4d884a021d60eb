/*
 * Wraps the Plus API client and the base activity so UI-thread tasks can sign in or out and read
 * the current player's display name.
 */
package com.android.Game11Bits;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

public class GooglePlus {
    GoogleApiClient mGoogleApiClient = null;
    PlatformSpecificBaseActivity mBaseGameActivity = null;
    
    public GooglePlus( GoogleApiClient googleApiClient, PlatformSpecificBaseActivity baseGameAct ) {
        mGoogleApiClient = googleApiClient;
        mBaseGameActivity = baseGameAct;
    }
    
    /**
     * Called from GoogleMainThreadHelper.run on the UI thread. Sign-in and sign-out are delegated
     * to the activity.
     */
    public void MT_googleServicesSignIn() {
        Log.w("GoogleMultiplayer", "MT sign in request received!");
        mBaseGameActivity.googleServicesSignIn();
    }
    
    public void MT_googleServicesSignOut() {
        Log.w("GoogleMultiplayer", "MT sign out request received!");
        mBaseGameActivity.googleServicesSignOut();
    }
    
    public boolean isSignedIn() {
        return mBaseGameActivity.isSignedIn();
    }
    
    /**
     * Returns null when no client was given or the current person is unavailable.
     */
    public String getProfileName() {
        String name = null;
        if ( mGoogleApiClient != null ) {
            Person person = Plus.PeopleApi.getCurrentPerson( mGoogleApiClient );
            
            if ( person != null ) {
                name = person.getDisplayName();
            }
        }
        
        return name;
    }
}
