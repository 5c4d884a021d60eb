/*
 * SurfaceView that plays one named video through a MediaPlayer it owns, and calls
 * VideoActivity.onVideoClick whenever playback should move on: on a tap release, a gamepad button,
 * completion or a failed load. surfaceChanged creates the player lazily, once the surface is
 * landscape. tryToPlayNextVideo then picks the name from mVideoIndex, and playVideo prepares it
 * from the assets or the main OBB. onPrepared sizes the view to the video's aspect ratio and
 * starts playback. Two flags, paused (set by the owner) and surfaceOk (set when the surface is
 * usable), must both allow it before performResume runs.
 */
package com.android.Game11Bits;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

class VideoView extends SurfaceView implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		SurfaceHolder.Callback {

	private MediaPlayer mediaPlayer;

	private SurfaceHolder holder;
	/**
	 * True between a landscape surfaceChanged and the next surfaceDestroyed; onResume restarts
	 * playback only while it is set.
	 */
	private Boolean surfaceOk;
	/**
	 * Tracks only the owner's pause requests; surfaceDestroyed pauses the player without setting
	 * it, so the next landscape surface resumes playback.
	 */
	private Boolean paused;
	private String filePath;
	private VideoActivity ownerActivity;
	private boolean mIsVideoSizeKnown;
	private int mVideoWidth;
	private int mVideoHeight;
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	private int mVideoIndex;

	public VideoView(Context context, VideoActivity ownerActivity, String filePath, int videoIndex) {
		super(context);
		holder = getHolder();
		holder.addCallback(this);
		// Push buffers are needed to show video in a SurfaceView on older platform versions; later
		// versions set this automatically.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.setFormat(PixelFormat.TRANSLUCENT);

		this.filePath = filePath;
		paused = surfaceOk = false;
		this.ownerActivity = ownerActivity;
		mIsVideoSizeKnown = false;
		mVideoIndex = videoIndex;
	}

	/**
	 * After release the field is null, so a later landscape surfaceChanged would build a new
	 * player and play the video from the start.
	 */
	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.w("----------------------------------------VideoView", "onTouchEvent");
		
		// Respond only to up-events.
		if (event.getAction() == MotionEvent.ACTION_UP)
			ownerActivity.onVideoClick();
		return true;
	}
	
	/**
	 * Returns true when the key is consumed. Back and the volume keys return false so the system
	 * handles them. A key down on A, B, X, Y or START advances the video, and any other down or up
	 * is swallowed. Other actions return false.
	 */
	public boolean onKeyEvent(KeyEvent event) {
	    int keyCode = event.getKeyCode();
	    boolean handled = false;

	    // keys that are passed on to the system unhandled
	    switch(keyCode)
	    {
	    case KeyEvent.KEYCODE_BACK:
	    case KeyEvent.KEYCODE_VOLUME_UP:
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	    case KeyEvent.KEYCODE_VOLUME_MUTE:
	        return false;
	    }

	    // all other keys are consumed; gamepad buttons skip the movie
	    switch (event.getAction()) {
	    case KeyEvent.ACTION_DOWN:
	        switch (keyCode) {

	        case KeyEvent.KEYCODE_BUTTON_A:
	        case KeyEvent.KEYCODE_BUTTON_B:
	        case KeyEvent.KEYCODE_BUTTON_X:
	        case KeyEvent.KEYCODE_BUTTON_Y:
	        case KeyEvent.KEYCODE_BUTTON_START:
	            ownerActivity.onVideoClick();
	            break;
	        }
	        handled = true;
	        break;

	    case KeyEvent.ACTION_UP:
	        handled = true;
	        break;

	    default:
	        break;
	    }

	    return handled;

	}


	@Override
	public void onCompletion(MediaPlayer player) {
		Log.w("----------------------------------------VideoView", "onCompletion");
		// Ignores callbacks from a player that is no longer this view's current one, for example
		// after stop has nulled the field.
		if (this.mediaPlayer == player)
		{
			ownerActivity.onVideoClick();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
		Log.v("----------------------------------------VideoView", "onVideoSizeChanged called");
		Log.v("----------------------------------------VideoView", "Surface Width: "
				+ width + " Surface Height: " + height);
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		// When the video size has not been reported yet, it returns without resizing or starting.
		if (!mIsVideoSizeKnown)
			return;

		// Adjust the size of the video so it fits on the screen
		float videoProportion = (float) mVideoWidth / (float) mVideoHeight;
		float surfaceProportion = (float) mSurfaceWidth / (float) mSurfaceHeight;
		float lpWidth, lpHeight;
		if (videoProportion < surfaceProportion) {
			lpHeight = mSurfaceHeight;
			lpWidth = lpHeight * videoProportion;
		} else {
			lpWidth = mSurfaceWidth;
			lpHeight = lpWidth / videoProportion;
		}
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)lpWidth, (int)lpHeight, Gravity.CENTER);
		setLayoutParams(layoutParams);
		Log.w("----------------------------------------VideoView", "onPrepared");
		mediaPlayer.start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.w("----------------------------------------VideoView", "surfaceCreated");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.w("----------------------------------------VideoView", "surfaceDestroyed");
		// A lost surface pauses the player but leaves paused unchanged, so playback resumes when
		// the surface returns.
		if (!paused)
			performPause();
		surfaceOk = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		Log.w("----------------------------------------VideoView", String.format("surfaceChanged: %dx%d", width, height));
		mSurfaceWidth = width;
		mSurfaceHeight = height;		
		// playback starts only once the surface is in landscape
		if (width > height)
		{
			if (mediaPlayer == null) {
				mediaPlayer = createMediaPlayer();
				tryToPlayNextVideo();
			}
			// playVideo releases and nulls the player when every source fails, so the player is
			// checked again.
			if (mediaPlayer != null)
			{
				mediaPlayer.setDisplay(surfaceholder);
			}
			surfaceOk = true;
			if (!paused)
				performResume();
		}
	}

	private MediaPlayer createMediaPlayer() {
		Log.w("----------------------------------------VideoView", "Creating Media Player");
		
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setDisplay(holder);

		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mediaPlayer.setOnPreparedListener(this);

		return mediaPlayer;
	}

	/**
	 * Index 0 loads "Start"; other indices append a zero-padded two-digit number, so index 1 loads
	 * "Start01".
	 */
	public boolean tryToPlayNextVideo()
	{
		boolean success = false;
		
		if (mVideoIndex == 0)
		{
			success = playVideo(holder, String.format("Start"));
		}
		else
		{
			success = playVideo(holder, String.format("Start%02d", mVideoIndex));
		}

		return success;
	}
	
	// Tries the plain asset, then the ".jet" asset, then the main OBB file.
	public boolean playVideo(SurfaceHolder holder, String videoName)
	{
		Log.w("----------------------------------------VideoView", "Starting movie playback " + videoName);
		
		boolean success = false;
		// openFd gives a descriptor over the package file, so the start offset and length pick out
		// the asset; the descriptor is closed when the block ends.
		try (AssetFileDescriptor afd = ownerActivity.getAssets().openFd(String.format("%s.mp4", videoName)))
		{
			// reset returns the player to its idle state, so setDataSource is allowed even after
			// an earlier attempt failed partway.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(afd.getFileDescriptor(), 	afd.getStartOffset(),
					afd.getLength());
			mediaPlayer.prepare();
			success = true;
		}
		catch (Exception e)
		{
			Log.w("VideoView", String.format("Cannot start movie from asset directory. Reason: %s. Trying another file...", e.getMessage()));
		}
		
		if (!success)
		{
			try (AssetFileDescriptor afd = ownerActivity.getAssets().openFd(String.format("%s.mp4.jet", videoName)))
			{
				mediaPlayer.reset();
				mediaPlayer.setDataSource(afd.getFileDescriptor(), 	afd.getStartOffset(),
						afd.getLength());
				mediaPlayer.prepare();
				success = true;
			}
			catch (Exception e)
			{
				Log.w("VideoView", String.format("Cannot start movie from asset directory. Reason: %s.", e.getMessage()));
			}
		}
		
		if (!success)
		{
			// A negative index means the OBB does not hold this video; otherwise the offset and
			// size from GameLib select its bytes in the main OBB file.
			int obbIndex = GameLib.getOBBIndex(String.format("%s.mp4", videoName));
			if (obbIndex >= 0)
			{
				FileInputStream fs = null;
				try
				{
					String obbLoc = BaseActivity.getMainOBBPath();
					Log.w("VideoView", String.format("Trying to play %s", obbLoc));
					File fi = new File(obbLoc);
					fs = new FileInputStream(fi);
					FileDescriptor fd = fs.getFD();
					mediaPlayer.reset();
					mediaPlayer.setDataSource(fd, 	GameLib.getOBBOffset(obbIndex),
							GameLib.getOBBSize(obbIndex));
					mediaPlayer.prepare();
					success = true;
				}
				catch (Exception e)
				{
					Log.w("VideoView", String.format("Cannot start movie from obb. Reason: %s.", e.getMessage()));
				}
				finally
				{
					// The stream is closed after prepare, whether it succeeded or not; errors from
					// close are ignored.
					try { if (fs != null) fs.close(); } catch (Exception e) {}
				}
			}
		}

		// When nothing loads, the player is released and the owner moves on, so a missing video is
		// skipped or, if it was the last one, the activity closes.
		if (!success)
		{
			Log.w("----------------------------------------VideoView", "Cannot start movie playback");
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			ownerActivity.onVideoClick();
		}
		
		return success;
	}
	
	/**
	 * The paused flag makes repeated calls harmless; only the first call pauses the player.
	 */
	public void onPause() {
		Log.w("----------------------------------------VideoView", "onPause");
		if (!paused) {
			paused = true;
			performPause();
		}
	}

	public void onResume() {
		Log.w("----------------------------------------VideoView", "onResume");
		if (paused) {
			paused = false;
			// Without a usable surface, the next landscape surfaceChanged resumes playback
			// instead.
			if (surfaceOk)
				performResume();
		}
	}

	/**
	 * An exception from pause in a state that does not allow it, such as before prepare, is
	 * ignored.
	 */
	private void performPause() {
		if (mediaPlayer != null)
		{
			try
			{
				mediaPlayer.pause();
			}
			catch (Exception e){}
		}
	}

	/**
	 * As in performPause, an exception from start in a disallowed state is ignored.
	 */
	private void performResume() {
		if (mediaPlayer != null)
		{
			try
			{
				mediaPlayer.start();
			}
			catch (Exception e){}
		}
	}
}
