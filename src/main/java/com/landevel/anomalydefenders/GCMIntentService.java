/*
 * Fills in the notification fields inherited from the base class for each incoming message, then
 * passes the message to the base class. The icon and title are looked up from app resources on
 * every call.
 */
package com.landevel.anomalydefenders;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.Game11Bits.GCMIntentService11BitBase;
import com.android.Game11Bits.GLHelper;
import com.android.Game11Bits.MainActivity;

public class GCMIntentService extends GCMIntentService11BitBase 
{
	/**
	 * Target activity assigned to notificationResultActivityClass on every message.
	 */
	private static Class googlePlayMainActivityClass = MainActivity.class;
	
	
    /**
     * The fields are set before the superclass call, so that call sees this game's values.
     */
    @Override
    protected void onMessage(Context context, Intent intent) 
    {    
    	
    	//Set notification resource variables
    	notificationGameIcon = GLHelper.getIntResource(context, "icon", "drawable", true);
    	notificationTitle = GLHelper.getStringResource(context, "product_name");
    	notificationResultActivityClass = googlePlayMainActivityClass;
    	// The same fixed id is assigned for every message.
    	notificationId = 125899663;
    	
    	//Log message 
    	Log.w("GCMIntentService", ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage ("+context.getPackageName()+", image="+notificationGameIcon+")");
    	
    	//Call to superclass for message handling
    	super.onMessage(context, intent);
    }   
}
