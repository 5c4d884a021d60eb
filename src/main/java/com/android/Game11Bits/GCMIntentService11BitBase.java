/*
 * Handles GCM registration and push messages for the game. On registration the device id is sent
 * to a push server together with an MD5 check value. On a message, the extras choose how to show
 * the text (status-bar notification, an alert kept in static fields, or both) and what tapping
 * does (open the result activity, a market URI or a web URL). The static configuration fields are
 * read by every notification and server call, so they need values before events arrive.
 */
package com.android.Game11Bits;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GCMIntentService11BitBase  extends GCMBaseIntentService {
	
    private static final String TAG = "GCMIntentService11BitBase";


	/**
	 * Appended as gtag and gver in the server query; while null they are sent as the text null.
	 */
	public static String gameTag = null;
	public static String gameVersion = null;
	public static int notificationGameIcon = 0;
	public static String notificationTitle = "";
	public static Class notificationResultActivityClass = null;
	
	/**
	 * Every notification uses this one id, so a new message replaces a previous one still shown.
	 */
	public static int notificationId = -1;

	/**
	 * Set by onMessage only for alert-mode messages; each message with extras resets them first.
	 */
	public static String alertText = "";
	public static boolean alertPending = false;
	public static String alertUrl = "";
	
	// ****************************************
	// SendTokenToServer runner
	// ****************************************
	
	public static synchronized void asyncSendTokenToServer (final String regIdIn) {
		(new Thread (new Runnable () {
			@Override
			public void run () {
				// Synchronized covers only creating and starting the thread; the network send
				// itself runs on the new thread.
				sendTokenToServer (new String(regIdIn));
			}
		})).start ();
	}
	
	// ****************************************
	// notification handling
	// ****************************************

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onRegistered " + registrationId);
		// Sends synchronously inside this callback rather than through asyncSendTokenToServer.
		sendTokenToServer (registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onUnregistered " + registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage");
		
		// ================================================================================
		// Read the pushed parameters
		
		Bundle extras = intent.getExtras();
		// A message without extras changes nothing, not even the pending alert.
		if (extras == null) return;

		// Reset before the text check, so a message with empty text still clears a pending alert.
		alertPending = false;
		alertText = "";
		alertUrl = "";

		// message to display
		
		String s_text = extras.getString("text");
        Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - text=\"" + s_text + "\"");
		if (s_text == null || s_text.equals("")) return; // no message means there should be no action
		
		// alert mode?
		
		boolean alertMode = false;
		
		String s_alert = extras.getString("alert");
		if (s_alert != null && s_alert.equals("1")) alertMode = true;
		
		if (alertMode) Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - alert=\"" + s_alert + "\"");

		// bar mode?
		
		boolean barMode = false;

		String s_bar = extras.getString("bar");
		if (s_bar != null && s_bar.equals("1")) barMode = true;

		if (barMode) Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - bar=\"" + s_bar + "\"");

		// default mode
		
		if (!alertMode && !barMode) {
			Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - no display mode defined - choosing default: 'status bar icon'");
			barMode = true;
		}

		// run this installed application
		
		boolean runMode = false;
		
		String s_run = extras.getString("run");
		if (s_run != null && s_run.equals("1")) runMode = true;
		
		if (runMode) Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - run=\"" + s_run + "\"");

		// load Android Market URL

		boolean marketMode = false;
		String s_market = "";
		
		// Action priority is run, then market, then url: run=1 ignores market and url, and a
		// market value wins over url.
		if (!runMode) {
			s_market = extras.getString("market");
			if (s_market != null) {
				Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - market=\"" + s_market + "\"");
				if (!s_market.startsWith("market://")) s_market = "market://" + s_market;
				marketMode = true;
			}
		}
			
		// open URL in browser

		boolean browserMode = false;
		
		String s_browser = "";
			
		if (!runMode && !marketMode) {
			s_browser = extras.getString("url");
			if (s_browser != null) {
				Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - browser=\"" + s_browser + "\"");
				if (!s_browser.startsWith("http://") && !s_browser.startsWith("https://")) s_browser = "http://" + s_browser;
				browserMode = true;
			}
		}

		// default - run
		
		if (!runMode && !marketMode && !browserMode) {
			Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onMessage - no action found - choosing default 'runApp' action");
			runMode = true;
		}
			
		// choose action for alert mode
		
		if (alertMode) {
			// alertUrl stays empty in run mode, and also when neither a market nor a url value was
			// given.
			alertPending = true;
			alertText = s_text;
			if (marketMode) alertUrl = s_market;
			else if (browserMode) alertUrl = s_browser;
		}
		
		// ================================================================================
		// Status bar notification

		if (barMode) {
	        NotificationCompat.Builder mBuilder = 
	        		new NotificationCompat.Builder(this)
	        			.setDefaults(Notification.DEFAULT_ALL)
	        			.setSmallIcon(notificationGameIcon)
	        			.setContentTitle(notificationTitle)
	        			.setContentText(s_text);

	        // Intent started when the notification is tapped
	        Intent resultIntent;
	        // Run mode opens the configured activity; otherwise a VIEW intent for the market or
	        // browser URI, with NEW_TASK added.
	        if (runMode) resultIntent = new Intent(this, notificationResultActivityClass);
	        else if (marketMode) {
	        	resultIntent = new Intent (Intent.ACTION_VIEW, Uri.parse(s_market));
	        	resultIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
	        }
	        else {
	        	resultIntent = new Intent (Intent.ACTION_VIEW, Uri.parse(s_browser));
	        	resultIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
	        }
	        
	        // This ensures that navigating backward from the Activity leads out of
	        // your application to the Home screen.
	        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
	        // Adds the back stack for the intent
	        stackBuilder.addParentStack(notificationResultActivityClass);
	        // Adds the Intent that starts the Activity to the top of the stack
	        stackBuilder.addNextIntent(resultIntent);
	        // Request code 0 is shared by every notification; FLAG_UPDATE_CURRENT updates a
	        // matching existing PendingIntent instead of keeping its old extras.
	        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	        mBuilder.setContentIntent(resultPendingIntent);
	        
	        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        // notificationId allows you to update the notification later on.
	        Notification n = mBuilder.build();
	        // FLAG_AUTO_CANCEL removes the notification once it is tapped.
	        n.flags |= Notification.FLAG_AUTO_CANCEL;
	        mNotificationManager.notify(notificationId, n);

		}
	}

    @Override
    protected void onError(Context context, String errorId) {
        Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onError " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>> onRecoverableError " + errorId);
        return true;
    }

	/**
	 * Blocking: hashes the id, builds the query and performs one GET; every failure is only
	 * logged, with no retry and no result for the caller.
	 */
	public static void sendTokenToServer (String regId) {
		Log.w (TAG, "sendTokenToServer started");

		// *** calculate token hash
		
		MessageDigest m;
		try {
			m = MessageDigest.getInstance ("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace ();
			return;
		}

		String toHash;
		char toHashChars[];
		byte toHashBytes[];
		
		// token2 is the hash of the upper-cased id plus the fixed suffix, while token1 carries the
		// id unchanged.
		toHash = regId.toUpperCase () + "YOUR_TOKEN_SALT";
		toHashChars = new char[toHash.length ()];
		toHash.getChars (0, toHash.length (), toHashChars, 0);
		toHashBytes = new byte[toHash.length ()];
		// Each char is cast to a byte, keeping only its low 8 bits, so this matches ASCII encoding
		// only for ASCII text.
		for (int i = 0; i < toHash.length (); i++) {
			toHashBytes[i] = (byte) toHashChars[i];
		}
      
		byte md5hash[];
		// MD5 always yields 16 bytes; the format below prints each by index with %02X as two
		// uppercase hex digits, a negative byte such as -1 as FF, giving a 32-character token2.
		md5hash = m.digest (toHashBytes);
	   
		// *** call server
		
		String str = "http://pushserver.example:8080/xray/DeviceHandlerServlet?token1=" +
			regId +
			"&token2=" +
			String.format ("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X", md5hash[0], md5hash[1], md5hash[2], md5hash[3], md5hash[4], md5hash[5], md5hash[6], md5hash[7], 
					md5hash[8], md5hash[9], md5hash[10], md5hash[11], md5hash[12], md5hash[13], md5hash[14], md5hash[15]) + 
			"&x=3&gtag=" + gameTag + "&gver=" + gameVersion;

		// Logs the full request URL, registration id included.
		Log.w(TAG, "[][][] " + str);

		URL url;
		url = null;
		try{
			// A malformed URL leaves url null and the request is skipped.
			url = new URL (str);
		}
		catch(Exception err) {
			err.printStackTrace ();
			Log.w(TAG, "Error 1: " + err.getMessage());
			Log.w(TAG, "Error 1 stack: " + Log.getStackTraceString(err));
		}

		if (url != null) {
			try {
				// Opening the input stream sends the request; the response body is never read,
				// only closed.
				url.openConnection().getInputStream().close();
			} catch (Exception err) {
				Log.w(TAG, "Error 2: " + err.getMessage());
				Log.w(TAG, "Error 2 stack: " + Log.getStackTraceString(err));
			}
		}
   		Log.w (TAG, "sendTokenToServer ended");
	}
}
