/*
 * Acts as a launcher hub that picks which child activity to start (loader, video or game) from a
 * static state shared across instances. onCreate sets up GLHelper and analytics. When the GCM
 * library loads and a sender id is configured, it also registers for push messages. onResume moves
 * the state forward, clears any posted push notification and shows a pending push alert, then
 * calls StartCurrentActivity. That launches the activity for the current state with the APK path
 * as an extra. Child activities report back through OnChildActivityFinished, which moves Video to
 * Game or flags the process to quit on the next launch attempt.
 */
package com.android.Game11Bits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class BaseActivity extends Activity {

	/**
	 * Set when a child activity fails. The next StartCurrentActivity then finishes this activity
	 * and kills the process instead of launching anything.
	 */
	private static boolean QuitRequest = false;

	/**
	 * Static, so the state survives while this activity is resumed after each child finishes. On
	 * the first resume, a None state becomes initialState.
	 */
	protected static BaseActivityState state = BaseActivityState.None;
	protected static BaseActivityState initialState = BaseActivityState.Video;
	public static String mainOBBPath = null;

	/**
	 * Empty by default. That skips GCM registration in onCreate and notification cancelling in
	 * onResume.
	 */
	protected static String GCMSenderId = "";
	protected static String GCMGameTag = "";
	protected static String GCMGameVersion = "";
	protected static boolean GCMAvailable = false;

	public BaseActivity() {
		super();
	}

	/**
	 * Returns the package's versionCode, or 0 if looking up the package fails.
	 */
	public int getVersion() {
    	int versionNum = 0;
    	try {
	    	PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	    	versionNum = packageInfo.versionCode;
    	} catch (NameNotFoundException e) {
    	}   
    	return versionNum;
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.w("BaseActivity", "BaseActivity::onCreate");
		super.onCreate(savedInstanceState);

		GLHelper.setMainContext(this);

		GCMAvailable = true;

		try{
			// Class.forName throws when the GCM library is absent, and the catch turns that into
			// GCMAvailable false; forName does not return null, so reaching the next line means
			// the class loaded.
			Class intServ = Class.forName("com.google.android.gcm.GCMRegistrar");
			GCMAvailable = intServ != null;
		}
		catch (Exception e)
		{
			Log.w("BaseActivity", Log.getStackTraceString(e));
			GCMAvailable = false;
		}

		if (GCMAvailable)
		{
			Log.w("BaseActivity", "[][][] GCM AVAILABLE!");
		}
		else{
			Log.w("BaseActivity", "[][][] GCM UNAVAILABLE! :(");
		}

		GameLib.initAnalytics();

		if (GCMAvailable && !GCMSenderId.equals(""))
		{
			Log.w("BaseActivity", "[][][] Checking device...");

			try{
				// checkDevice throws on devices without the required service package. Because the
				// flag is static, that disables GCM for the rest of the process.
				GCMRegistrar.checkDevice(this);
			}
			catch(Exception ex)
			{
				Log.w("BaseActivity", "[][][] Device does not have package com.google.android.gsf - disabling gcm");
				GCMAvailable = false;
			}

			if (GCMAvailable)
			{
				GCMIntentService11BitBase.gameTag = GCMGameTag;
				GCMIntentService11BitBase.gameVersion = GCMGameVersion;

				Log.w("BaseActivity", "[][][] Checking manifest...");

				GCMRegistrar.checkManifest(this);

				Log.w("BaseActivity", "[][][] Getting registration id...");
				String regId = GCMRegistrar.getRegistrationId(this);

				if (regId.equals("")) {
					// Automatically registers application on startup.
					Log.w("BaseActivity", "[][][] Registration id is empty - register for new id... com.google.android.c2dm.intent.REGISTER");
					GCMRegistrar.register(this, GCMSenderId);
				} else {
					// Device is already registered on GCM, send the token to the server.
					Log.v("BaseActivity", "[][][] already registered - regid="+ regId);
					GCMIntentService11BitBase.asyncSendTokenToServer(regId);
				}
			}
		}
	}

	public static String getMainOBBPath()
	{
		return mainOBBPath;
	}
	

	@Override
	protected void onResume() {
		Log.w("BaseActivity", "BaseActivity::onResume");
		super.onResume();


		// While the state is still None or Loading, a configured OBB path that initialises
		// successfully moves straight to Video. If initOBBFile fails, the state is left unchanged.
		if (state == BaseActivityState.None || state == BaseActivityState.Loading)
		{
			// we havent inited download OBB process yet
			if (mainOBBPath != null)
			{
				String path = mainOBBPath;
				if (GameLib.initOBBFile(path, GLHelper.getIntResource(BaseActivity.this,
						"obb_size"))) {
					state = BaseActivityState.Video;
				}
			}
		}

		Log.w("BaseActivity", "State... " + state.toString());

		// Only a state that is still None falls back to initialState, so a Loading state from
		// before persists.
		if (state == BaseActivityState.None)
		{
			Log.w("BaseActivity", "BaseActivity initialState");
			state = initialState;
		}

		// A notificationId above 0 marks a notification posted by the GCM service; cancelling it
		// here removes it once the app is in front.
		if (GCMAvailable && !GCMSenderId.equals("") && GCMIntentService11BitBase.notificationId > 0)
		{
			NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
			if (notificationManager != null)
			{
				notificationManager.cancel(GCMIntentService11BitBase.notificationId);
			}
		}

		Log.v("BaseActivity", "[][][] checking alert...");

		if (GCMAvailable && GCMIntentService11BitBase.alertPending && !GCMIntentService11BitBase.alertText.equals(""))
		{
			Log.v("BaseActivity", "[][][] pending alert found! (" + GCMIntentService11BitBase.alertText + ")");

			// Copying and then clearing alertText means a later onResume won't show the same alert
			// again. alertPending stays true until one of the buttons is pressed.
			final String alertText = GCMIntentService11BitBase.alertText;
			GCMIntentService11BitBase.alertText = "";

			final AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
			builder.setMessage(alertText)
					.setCancelable(false)
					.setPositiveButton("OK!", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							GCMIntentService11BitBase.alertPending = false;
							dialog.cancel();
							// A pending URL is opened with an ACTION_VIEW intent and then cleared,
							// and in that case no child activity is started here. Otherwise the
							// activity for the current state starts.
							if (!GCMIntentService11BitBase.alertUrl.equals("")) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GCMIntentService11BitBase.alertUrl));
								GCMIntentService11BitBase.alertUrl = "";
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
							else {
							StartCurrentActivity();
							}
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							GCMIntentService11BitBase.alertPending = false;
							dialog.cancel();
							StartCurrentActivity();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
		}
		else
			StartCurrentActivity();


	}

	public void StartCurrentActivity()
	{
		// finish followed by killProcess ends the whole app, not just this activity, after a child
		// has failed.
		if (QuitRequest)
		{
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		else {
			String packageName = getPackageName();
			PackageManager pm = getApplication().getPackageManager();
			ApplicationInfo appInfo = null;
			try {
				appInfo = pm.getApplicationInfo(packageName, 0);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
				// Without appInfo there is no sourceDir to pass to the child, so the launch stops
				// with a RuntimeException.
				throw new RuntimeException("Unable to locate assets, aborting...");
			}

			Intent intent= getActivityForState(state);

			if (intent!=null)
			{
				intent.putExtra("SourcePath", appInfo.sourceDir);
				startActivity(intent);
			}
		}
	}
	
	
	/**
	 * Maps Loading, Video and Game to their activities and returns null for None, in which case
	 * StartCurrentActivity starts nothing. It is protected, so subclasses may override the
	 * mapping.
	 */
	protected Intent getActivityForState(BaseActivityState state)
	{
		Intent intent=null;

		switch (state)
		{
		case Loading: 
			Log.w("BaseActivity", "Starting LoaderActivity");
			intent = new Intent(this, LoaderActivity.class);
			break;
		case Video: 
			Log.w("BaseActivity", "Starting VideoActivity");
			intent = new Intent(this, VideoActivity.class);
			break;
		case Game:
			Log.w("BaseActivity", "Starting GameActivity");
			intent = new Intent(this, GameActivity.class); 
			break;
		}
		return intent;
	}
	

	/**
	 * On success only Video moves on, to Game; Loading and Game are left unchanged. Any failure
	 * sets the quit flag that StartCurrentActivity checks.
	 */
	public static void OnChildActivityFinished(boolean success) {
		Log.w("BaseActivity", "OnChildActivityFinished");
		if (success)
		{
			switch (state) 
			{
			case Video:
				state = BaseActivityState.Game;
				break;
			}
		}
		else 
		{
			QuitRequest = true;
		}
	}


	/**
	 * By default no purchase is started; subclasses may override this.
	 */
	public boolean requestPurchase(String PurchaseId)
	{
		return false;
	}


}
