/*
 * Activity that builds GLMainView with a source path from its intent, locks sensor landscape,
 * keeps the screen on, and registers itself, the view and a purchase delegate with GLHelper before
 * setting up the native interface. Resuming waits for window focus: onResume with no focus sets
 * mWaitingToResume, and onWindowFocusChanged finishes the deferred resume. Joystick, key and back
 * events go to the view first. Static methods reach the most recently created activity through
 * mActivity and forward quit and social requests to it and its mFacebookHelper.
 */
package com.android.Game11Bits;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class GameActivity extends PlatformSpecificBaseActivity
{

	protected GLMainView mView;
	protected static GameActivity mActivity;
	
	protected PurchaseDelegate mPurchaseDelegate = null;
	protected FacebookHelper mFacebookHelper = null;
	protected boolean mHasFocus;
	protected boolean mWaitingToResume;
		

	/**
	 * mView must exist before hideStatusBar, and mActivity is set near the end, so the static
	 * methods rely on onCreate having finished.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		android.os.Process.myTid();
        Log.w("GameActivity", String.format("Pixel format: %d", getWindowManager().getDefaultDisplay().getPixelFormat()));

		// Setting up Java/Native data bridge
		GLHelper.SetResources(getResources());
		
		super.onCreate(savedInstanceState);

		// Falls back to an empty path when the launching intent has no SourcePath extra.
		String filePath = getIntent().hasExtra("SourcePath") ? getIntent().getExtras().getString("SourcePath") : "";

		mView = new GLMainView(getApplication(), filePath);
		hideStatusBar();
		setContentView(mView);
		mHasFocus = true;
		mWaitingToResume = false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) 
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		GLHelper.setGameActivity(this);
		GLHelper.setMainView(mView);
        initInAppDelegate();
        // Setting up Java/Native interface
		initNativeInterface();
		mActivity = this;
		mFacebookHelper = new FacebookHelper("YOUR_FACEBOOK_APP_ID", this);
	}

    protected void initInAppDelegate()
    {
        // This is the Google Play build (GCM, Google services), so purchases go through Google Play.
        mPurchaseDelegate = new GooglePlayPurchaseDelegate(this);
        GLHelper.setInAppDelegate(mPurchaseDelegate);
    }

	/**
	 * Low-profile mode dims the system bars instead of removing them; it is reapplied on every
	 * resume and focus gain.
	 */
	protected void hideStatusBar()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}

	public boolean isFinalBuild() 
	{
		return GameLib.isFinalBuild();
	}

	/**
	 * Public counterparts of the lifecycle calls; resume follows the same focus gate as onResume
	 * but does not notify the purchase delegate.
	 */
	public void pause()
	{
		mView.onPause();
	}

	public void resume()
	{
		if(mHasFocus)
		{
			mView.onResume();
			hideStatusBar();
			mWaitingToResume = false;
		}
		else
		{
			mWaitingToResume = true;
		}
	}

	// onPause is called any time activity shuts down: pressing back button and turning off the screen, locking the phone or turning it on its side, etc
	@Override
	protected void onPause()
	{
		Log.w("GameActivity", "onPause");
		super.onPause();
		mView.onPause();
	}

	// onResume is called in any situation opposite from onPause occurs
	@Override
	protected void onResume()
	{
		Log.w("GameActivity", "onResume: mHasFocus=" + mHasFocus + ", mWaitingToResume=" + mWaitingToResume);
		super.onResume();
		if(mHasFocus)
		{
			mView.onResume();
			hideStatusBar();

            if(mPurchaseDelegate != null)
                mPurchaseDelegate.onResume();

			mWaitingToResume = false;
		}
		else
		{
			mWaitingToResume = true;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		Log.w("GameActivity", "onWindowFocusChanged: hasFocus=" + hasFocus + ", mWaitingToResume=" + mWaitingToResume);
		// Finishes a resume held back while the window had no focus; mHasFocus is updated after
		// this check.
		if(mWaitingToResume && hasFocus)
		{
			mView.onResume();
			mWaitingToResume = false;
		}
		
		mHasFocus = hasFocus;
		if(hasFocus)
			hideStatusBar();
	}
	
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Check that the event came from a joystick since a generic motion event
		// could be almost anything. API level 18 adds the useful
		// event.isFromSource() helper function.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 &&
		    event.getAction() == MotionEvent.ACTION_MOVE) 
		{				
			mView.onJoystickEvent(event);
			return true;
		}
		else
			return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// The view sees each key first; keys it declines, such as auto-repeats, fall through to
		// default dispatch.
		return mView.onKeyEvent(event) || super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onBackPressed() 
	{
		Log.w("GameActivity", "onBackPressed");
		// If the game does not take the back press, the task moves to the background before
		// default handling runs.
		if(!mView.onBackPressed())
		{
			moveTaskToBack(true);
			super.onBackPressed();
		}
	}

	@Override
	protected void onStart()
	{
		Log.w("GameActivity", "onStart");
		super.onStart();
		if(mPurchaseDelegate != null)
			mPurchaseDelegate.onStart();
	}

	@Override
	protected void onStop()
	{
		Log.w("GameActivity", "onStop");
		super.onStop();
		if(mPurchaseDelegate != null)
			mPurchaseDelegate.onStop();

	}

	@Override
	protected void onDestroy()
	{
		Log.w("GameActivity", "onDestroy");
		super.onDestroy();
		if(mPurchaseDelegate != null)
			mPurchaseDelegate.onDestroy();
	}

	/**
	 * Tells BaseActivity the child has finished, passing false, and closes the activity held in
	 * mActivity.
	 */
	public static void Quit()
	{
		BaseActivity.OnChildActivityFinished(false);
		mActivity.finish();
	}
	
	/**
	 * These wrappers start a request on the helper and return true whatever the outcome; progress
	 * is polled through the is*Idle and is*Completed methods and results read through the
	 * get*Result methods.
	 */
	public static boolean loginFacebook()
	{
		mActivity.mFacebookHelper.login();
		return true;
	}

	public static boolean postOnWall(String appName, String appLink, String picture, String message, String description)
	{
		Log.w("GameActivity", "postOnWall: " + appName + " " + appLink + " " + picture + " " + message + " " + description);
		// The helper takes the arguments in a different order from this method: name, message,
		// description, picture, link.
		mActivity.mFacebookHelper.postOnWall(appName, message, description, picture, appLink);
		return true;
	}
	
	public static String getCallForSupportResult(){
		return mActivity.mFacebookHelper.getCallForSupportResult();
	}
	
	public static boolean isPostingIdle()
	{
		return mActivity.mFacebookHelper.isPostingIdle();
	}
	
	public static boolean isPostingCompleted()
	{
		return mActivity.mFacebookHelper.isPostingCompleted();
	}
	
	public static boolean isLikingIdle()
	{
		return mActivity.mFacebookHelper.isLikingIdle();
	}
	
	public static boolean isLikingCompletedSuccessfully()
	{
		return mActivity.mFacebookHelper.isLikingCompletedSuccessfully();
	}

	public static boolean isLikingCompleted()
	{
		return mActivity.mFacebookHelper.isLikingCompleted();
	}
	
	public static boolean resetPosting()
	{
		mActivity.mFacebookHelper.resetPosting();
        return true;
	}
		
	public static boolean requestLikesCountForPost(String referencedPostId)
	{
		mActivity.mFacebookHelper.getPostLikesCount(referencedPostId);
		return true;
	}
	
	public static boolean isLikesCountRequestCompleted()
	{
		return mActivity.mFacebookHelper.isLikesCountRequestCompleted();
	}
	
	public static String getLikesCountRequestResult()
	{
		return mActivity.mFacebookHelper.getLikesCountRequestResult();
	}

	public static boolean likeFacebookPost(String existingpostLink)
	{
		mActivity.mFacebookHelper.likeFacebookPost(existingpostLink);
		return true;
	}	
	
	public static boolean resetLiking()
	{
		mActivity.mFacebookHelper.resetLiking();
		return true;
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// The helper sees the result before default handling.
		mFacebookHelper.authorizeCallback(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Implemented in the loaded native library through JNI and called once from onCreate.
	 */
	public native void initNativeInterface();

}
