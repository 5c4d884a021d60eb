/*
 * Plays two intro videos one after the other in a single activity, then finishes and reports back
 * to BaseActivity. onCreate builds two VideoView instances from the same "SourcePath" extra, with
 * indices 0 and 1, and shows the first. currentPlayingVideoIdx decides which view gets stop,
 * pause, resume and key events. onVideoClick advances the sequence: from the first view it swaps
 * in the second, and from the second it closes the activity. Both lifecycle callbacks and window
 * focus drive pausing, and mHasFocus gates resuming.
 */
package com.android.Game11Bits;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

public class VideoActivity extends Activity {

	VideoView videoView;
	VideoView videoView2;
	int currentPlayingVideoIdx;
	protected boolean mHasFocus;
	/**
	 * Set once the last video is closing, so that later triggers (tap, completion, back, gamepad)
	 * do not stop, report or finish a second time.
	 */
	Boolean closing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.w("VideoActivity", "VideoActivity::onCreate!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		super.onCreate(savedInstanceState);
		mHasFocus = true;
		
		String sourcePath = "";
		if (getIntent().hasExtra("SourcePath"))
		{
			Bundle extras = getIntent().getExtras();
			sourcePath = extras.getString("SourcePath");
		}
		
		videoView = new VideoView(getApplication(), this, sourcePath, 0);
		videoView2 = new VideoView(getApplication(), this, sourcePath, 1);
		currentPlayingVideoIdx = 0;
		hideStatusBar();
		setContentView(videoView);
		// Landscape is requested because VideoView creates its player only when its surface is
		// wider than it is tall.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		closing = false;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
	}

	protected void hideStatusBar()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			videoView2.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	@Override
	protected void onDestroy() {
		Log.w("VideoActivity", "VideoActivity::onDestroy!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		if (currentPlayingVideoIdx == 0)
			videoView.stop();
		else
			videoView2.stop();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.w("VideoActivity", "VideoActivity::onPause!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		super.onPause();
		if (currentPlayingVideoIdx == 0)
			videoView.onPause();
		else
			videoView2.onPause();
	}

	@Override
	protected void onResume() {
		Log.w("VideoActivity", String.format("VideoActivity::onResume: %d !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", (mHasFocus ? 1 : 0)));
		super.onResume();
		// Resumes only while the window has focus; otherwise onWindowFocusChanged(true) resumes
		// the video later.
		if (mHasFocus)
		{
			if (currentPlayingVideoIdx == 0)
				videoView.onResume();
			else
				videoView2.onResume();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		mHasFocus = hasFocus;
		if (hasFocus)
		{
			Log.w("VideoActivity", "VideoActivity::onWindowFocusChanged(true)!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			if (currentPlayingVideoIdx == 0)
				videoView.onResume();
			else
				videoView2.onResume();
			hideStatusBar();
		}
		else
		{
			Log.w("VideoActivity", "VideoActivity::onWindowFocusChanged(false)!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			if (currentPlayingVideoIdx == 0)
				videoView.onPause();
			else
				videoView2.onPause();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Reached from a tap, a gamepad button, back, playback completion or a failed load. For
	 * example, with index 0 it stops view 0, shows view 1 and sets the index to 1; the next call
	 * closes the activity.
	 */
	public void onVideoClick() {
		if (!closing)
		{
			if (currentPlayingVideoIdx == 0)
			{
				// The first view's player is released before the view is detached. The second view
				// creates its player when its landscape surface appears.
				videoView.stop();
				setContentView(videoView2);
				currentPlayingVideoIdx = 1;
			}
			else
			{
				closing = true;
				videoView2.stop();
				BaseActivity.OnChildActivityFinished(true);
				finish();
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent (KeyEvent event)
	{
		// VideoView.onKeyEvent returns true when it consumed the key, so the negation makes true
		// mean "let the activity handle it". Back therefore goes to super and ends in
		// onBackPressed.
		boolean result = false;
		if (currentPlayingVideoIdx == 0)
			result = !videoView.onKeyEvent(event);
		else
			result = !videoView2.onKeyEvent(event);
			
		if (result)
		{
			result = super.dispatchKeyEvent(event);
		}
		else
		{
			result = true;
		}
		
		return result;
	}
	
	@Override
	public void onBackPressed() {
		// Back skips the current video, just as a tap does.
		onVideoClick();
	}	

}
