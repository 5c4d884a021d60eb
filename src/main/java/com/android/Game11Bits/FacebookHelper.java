/*
 * Wraps the older Facebook Android SDK so game code can log in, post a feed story, like a Graph
 * object and read its like count, all by polling. Each public action fills one of three reusable
 * task objects with parameters and posts a BaseFacebookRunner to the UI thread. The runner logs in
 * first when the session is not valid, then calls the task's doJob, which opens a dialog or an
 * async Graph request with the task as listener. SDK callbacks move the task from working to
 * completed, and callers poll the is...Completed and get...Result methods. The access token and
 * expiry live in the activity's private preferences between runs.
 */
package com.android.Game11Bits;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookHelper {


	AsyncFacebookRunner mAsyncFacebook = null;
	Facebook mFacebook = null;

	GameActivity mActivity = null;
	
	public FacebookHelper (String facebookAppId, GameActivity activity) {
		mFacebook = new Facebook (facebookAppId);
        mAsyncFacebook = new AsyncFacebookRunner (mFacebook);
        
        mActivity = activity;
        
		// Attempt to set accessToken & accessExpires
		SharedPreferences prefs = mActivity.getPreferences (Context.MODE_PRIVATE);
		// A missing token leaves the SDK without one, so the first action goes through login; an
		// expiry of 0 is treated as not stored and the SDK default is kept.
		String access_token = prefs.getString ("access_token", null);
		long access_expires = prefs.getLong ("access_expires", 0);
		if(access_token != null) {
			mFacebook.setAccessToken(access_token);
		}
		if(access_expires != 0) {
			mFacebook.setAccessExpires (access_expires);
		}

		// Tasks are built last because the FacebookTask constructor copies mFacebook and
		// mAsyncFacebook through the getters, which would still return null if called earlier.
		mPostFacebookTask = new PostFacebookTask (this);
		mLikesCountFacebookTask = new LikesCountFacebookTask (this);
		mLikePostFacebookTask = new LikePostFacebookTask (this);
	}
	
	public GameActivity getActivity () {
		return mActivity;
	}
	
	public Facebook getFacebook () {
		return mFacebook;
	}
	
	public AsyncFacebookRunner GetAsyncFacebook () {
		return mAsyncFacebook;
	}

	protected void pauseActivity () {
		mActivity.pause ();
	}
	
	protected void resumeActivity () {
		mActivity.resume ();
	}

	public void authorizeCallback (int requestCode, int resultCode, Intent data) {
		Log.w ("FACEBOOK","Authorize Callback" );
		// Hands the activity result to the SDK so it can finish an authorization started by
		// BaseFacebookRunner with this activity.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	public void login () {
		// With a null task the runner only logs in: on a valid session it does nothing, otherwise
		// it opens the authorization dialog.
		mActivity.runOnUiThread (new BaseFacebookRunner (this, null));
	}
	
	public void resetPosting () {
		// Clearing only when idle keeps a post in flight from losing its flags; a completed task
		// counts as idle, so its result is dropped here.
		if (isPostingIdle () == true) {
			mPostFacebookTask.clear ();
		}
	}
	
	public String getCallForSupportResult () {
		String result = null;
		
		// Yields the post_id from the feed dialog, or null while pending, after a failure or
		// cancel, or when the dialog returned no post_id.
		if (mPostFacebookTask.isCompleted () == true) {
			result = mPostFacebookTask.getResult (); 
		}
		return result;
	}
	
	public boolean isPostingIdle () {
		return !mPostFacebookTask.isWorking ();
	}
	
	public boolean isPostingCompleted () {
		return mPostFacebookTask.isCompleted ();
	}
	
	public void resetLiking () {
		if (isLikingIdle () == true) {
			mLikePostFacebookTask.clear ();
		}
	}
	
	public boolean isLikingIdle () {
		return !mLikePostFacebookTask.isWorking ();
	}
	
	public boolean isLikingCompleted () {
		return mLikePostFacebookTask.isCompleted ();
	}
	
	public boolean isLikingCompletedSuccessfully () {
		// The POST response body must be exactly the text true; a failed or cancelled like leaves
		// the result null, so this returns false.
		return isLikingCompleted () && "true".equals (mLikePostFacebookTask.getResult ());
	}
	
	public boolean isLikesCountRequestCompleted () {
		return mLikesCountFacebookTask.isCompleted ();
	}

	public String getLikesCountRequestResult () {
		String result = null;

		if (mLikesCountFacebookTask.isCompleted () == true) {
			result = mLikesCountFacebookTask.getResult (); 
		}
		
		return result;
	}

	public void getPostLikesCount (String shortenObjectId) {
		// While a request is in flight, further calls are dropped, not queued.
		if (mLikesCountFacebookTask.isWorking () == false) {
			mLikesCountFacebookTask.clear ();
			
			// For an id of 123_456 the path becomes /123_456/likes; the requestType entry travels
			// in the same bundle as a request parameter.
			String graphPath = String.format ("/%s/likes", shortenObjectId);
			Bundle params = new Bundle ();
			params.putString("requestType", "getLikesCount");
			mLikesCountFacebookTask.setGraphPath (graphPath);
			mLikesCountFacebookTask.setParams (params);
			mActivity.runOnUiThread (new BaseFacebookRunner (this, mLikesCountFacebookTask));
		}
	}

	public void postOnWall (String name, String caption, String description, String picture, String link) {
		// Each argument is stored under its feed dialog key; PostFacebookTask.doJob passes the
		// bundle to the dialog.
		if (mPostFacebookTask.isWorking () == false) {
			mPostFacebookTask.clear ();

			Bundle params = new Bundle ();
			params.putString("picture", picture);
			params.putString("link", link);
			params.putString("description", description);
			params.putString("name", name);
			params.putString ("caption", caption);
			mPostFacebookTask.setParams (params);
			mActivity.runOnUiThread (new BaseFacebookRunner (this, mPostFacebookTask));
		}
	}

	public void likeFacebookPost (String shortenObjectId) {
		if (mLikePostFacebookTask.isWorking () == false) {
			mLikePostFacebookTask.clear ();
			// Same path as the count request, but doJob sends it as POST.
			String graphPath = String.format ("/%s/likes", shortenObjectId);  
			Bundle params = new Bundle ();
			params.putString("requestType", "likePost");
			mLikePostFacebookTask.setGraphPath (graphPath);
			mLikePostFacebookTask.setParams (params);
			mActivity.runOnUiThread (new BaseFacebookRunner (this, mLikePostFacebookTask));
		}
	}
	
	/**
	 * A task is idle with both flags false, working once doJob starts a call, and completed once
	 * any callback fires. It implements both the dialog and the request listener so one object
	 * serves either SDK path. Every error or cancel callback goes through setCancelled, and every
	 * terminal callback resumes the activity when mPausing is set.
	 */
	private abstract class FacebookTask implements AsyncFacebookRunner.RequestListener, Facebook.DialogListener {
		FacebookHelper mHelper;
		Facebook mFacebook;
		AsyncFacebookRunner mAsyncFacebook;
		
		String mResult;
		Bundle mParams;
		boolean isWorking; // means that the task was started, but not completed
		boolean isCompleted;
		/**
		 * Set only by PostFacebookTask, whose doJob pauses the activity before opening its dialog.
		 */
		boolean mPausing;
		
		public FacebookTask (FacebookHelper helper) {
			mHelper = helper;
			mFacebook = mHelper.getFacebook (); 
			mAsyncFacebook = mHelper.GetAsyncFacebook ();
			mResult = null;
			mParams = null;
			isWorking = false;
			isCompleted = false;
			mPausing = false;
		}
		
		/**
		 * Back to idle; the helper checks isWorking first so a live request is not reset.
		 */
		public void clear () {
			mParams = null;
			mResult = null;
			isCompleted = false;
			isWorking = false;
		}
		
		public boolean isCompleted () {
			return isCompleted;
		}
		public boolean isWorking () {
			return isWorking;
		}
		public String getResult () {
			return mResult;
		}

		public abstract void doJob ();
		
		public void setParams (Bundle params) {
			mParams = params;
		}
		
		/**
		 * A failure counts as completion so pollers stop waiting; the null result is the only sign
		 * that it failed.
		 */
		public void setCancelled () {
			isCompleted = true;
			isWorking = false;
			mResult = null;
		}

		@Override
		public void onComplete (Bundle values) {
			// The dialog path stores no result here; PostFacebookTask sets mResult before calling
			// this.
			isWorking = false;
			isCompleted = true;
			Log.w ("FACEBOOK", "OnComplete");
			if (mPausing == true) {
				mHelper.resumeActivity ();
			}
		}

		@Override
		public void onFacebookError (FacebookError e) {
			setCancelled ();
			Log.w ("FACEBOOK", "OnFacebookError");
			if (mPausing == true) {
				mHelper.resumeActivity ();
			}
		}

		@Override
		public void onError (DialogError e) {
			setCancelled ();
			Log.w ("FACEBOOK", "OnDialogError");
			if (mPausing == true) {
				mHelper.resumeActivity ();
			}
		}

		@Override
		public void onCancel () {
			setCancelled ();
			Log.w ("FACEBOOK", "onCancel");
			if (mPausing == true) {
				mHelper.resumeActivity ();
			}
		}

		// ==============================  RequestListener ==============================
		@Override
		public void onComplete (String response, Object state)  {
			isWorking = false;
			isCompleted = true;
			// The raw response text becomes the result unparsed, so the like count is returned to
			// callers as the response body.
			mResult = response;
			Log.w ("FACEBOOK:REQUEST", "onComplete");
			if (mPausing == true) {
				mHelper.resumeActivity ();
			}
		}

		@Override
		public void onFacebookError (FacebookError e,Object state) {
			setCancelled ();
			Log.w ("FACEBOOK:REQUEST", "onFacebookError");
			if (mPausing == true) {
				mHelper.resumeActivity ();
			}
		}

		@Override
		public void onFileNotFoundException (FileNotFoundException e,Object state) {
			setCancelled ();
			Log.w ("FACEBOOK:REQUEST", "onFileNotFoundException");
			if (mPausing == true) {
				mHelper.resumeActivity ();
			}
		}

		@Override
		public void onIOException (IOException e,Object state) {							
			setCancelled ();
			Log.w ("FACEBOOK:REQUEST", "onIOException");
			if (mPausing == true) {
				mHelper.resumeActivity ();
			}
		}

		@Override
		public void onMalformedURLException (MalformedURLException e,Object state) {
			setCancelled ();
			Log.w ("FACEBOOK:REQUEST", "onMalformedURLException");
			if (mPausing == true) {
				mHelper.resumeActivity ();
			}	
		}
		// ==============================  RequestListener ==============================
	}
	
	PostFacebookTask	mPostFacebookTask;
	
	private class PostFacebookTask extends FacebookTask {

		public PostFacebookTask (FacebookHelper helper) {
			super (helper);
			mPausing = true;
		}
		
		/**
		 * Synchronized on the task instance. With an invalid session nothing is sent and the task
		 * completes as cancelled at once; otherwise the activity stays paused until a dialog
		 * callback resumes it.
		 */
		public synchronized void doJob () {
			if (mFacebook.isSessionValid () == true) {
				mHelper.pauseActivity ();
				isWorking = true;
				Log.w ("FACEBOOK", "POSTING");
				mFacebook.dialog (mActivity, "feed", mParams, this);
			}
			else {
				setCancelled ();
			}
		}
		
		@Override
		public void onComplete (Bundle values) {
			// A bundle without post_id leaves mResult null even though the dialog completed.
			mResult = values.getString("post_id");
			super.onComplete (values);
		}
	}
	
	LikesCountFacebookTask	mLikesCountFacebookTask;

	private class LikesCountFacebookTask extends FacebookTask {
		String	mGraphPath;

		public LikesCountFacebookTask (FacebookHelper helper) {
			super (helper);
		}
		
		public void setGraphPath (String graphPath) {
			mGraphPath = graphPath;
		}
		
		public synchronized void  doJob () {
			if (mFacebook.isSessionValid () == true) {
				isWorking = true;
				// The task is passed as both listener and state object; the callbacks here ignore
				// state.
				mAsyncFacebook.request (mGraphPath, mParams, "GET", this, this);
			}
			else {
				setCancelled ();
			}
		}
	}
	
	LikePostFacebookTask	mLikePostFacebookTask;

	private class LikePostFacebookTask extends FacebookTask {
		String	mGraphPath;

		public LikePostFacebookTask (FacebookHelper helper) {
			super (helper);
		}
		
		public void setGraphPath (String graphPath) {
			mGraphPath = graphPath;
		}

		public synchronized void  doJob () {
			if (mFacebook.isSessionValid () == true) {
				isWorking = true;
				mAsyncFacebook.request (mGraphPath, mParams, "POST", this, this);
			}
			else {
				setCancelled ();
			}
		}
	}
	
	
	// This class handles the authorization services of the Facebook framework that need to run on the UI thread.
	private class BaseFacebookRunner implements Runnable {

		FacebookHelper	mHelper;
		Facebook mFacebook;
		GameActivity mActivity;
		SharedPreferences mPrefs;
		FacebookTask mTask;

		public BaseFacebookRunner (FacebookHelper helper, FacebookTask	task) {
			mHelper = helper;
			mFacebook = mHelper.getFacebook ();
			mActivity = mHelper.getActivity (); 
			mTask = task;
		}
		
		protected void pauseActivity () {
			mActivity.pause ();
		}
		
		protected void resumeActivity () {
			mActivity.resume ();
		}

		@Override
		public void run() {
			if (mFacebook != null) {
				// doJob checks the session again, so a session that lapses in between ends the
				// task as cancelled.
				if (mFacebook.isSessionValid () == true) {
					if (mTask != null) {
						mTask.doJob ();
					}
				}
				else {
					Log.w ("FACEBOOK", "Login");
					pauseActivity ();
					// FORCE_DIALOG_AUTH makes the SDK log in through its web dialog; the activity
					// stays paused until one of the four callbacks below resumes it.
					mFacebook.authorize (mActivity, new String[] {"publish_stream", "read_stream"}, Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener() {
						@Override
						public void onComplete (Bundle values) {
							// Cache the token for future application runs
							SharedPreferences prefs = mActivity.getPreferences (Context.MODE_PRIVATE) ;
							SharedPreferences.Editor editor = prefs.edit () ;
							// Stored under the same keys the constructor reads, so the next
							// FacebookHelper starts with this session.
							editor.putString ("access_token", mFacebook.getAccessToken ()) ;
							editor.putLong ("access_expires", mFacebook.getAccessExpires ()) ;
							editor.commit () ;
							Log.w ("FACEBOOK:Login", "OnComplete");
							resumeActivity ();
							// The task runs only after resuming; PostFacebookTask.doJob then
							// pauses again for its own dialog.
							if (mTask != null) {
								mTask.doJob ();
							}
						}

						@Override
						public void onFacebookError (FacebookError e) {
							Log.w ("FACEBOOK:Login", "OnFacebookError " + e.getErrorType () + " " + e.getErrorCode ());
							if (mTask != null) {
								// Cancelling marks the task completed with a null result, so
								// pollers do not wait forever on a failed login.
								mTask.setCancelled ();
							}
							resumeActivity ();
						}

						@Override
						public void onError (DialogError e) {
							Log.w ("FACEBOOK:Login", "OnDialogError");
							if (mTask != null) {
								mTask.setCancelled ();
							}
							resumeActivity ();
						}

						@Override
						public void onCancel () {
							Log.w ("FACEBOOK:Login", "onCancel");
							if (mTask != null) {
								mTask.setCancelled ();
							}
							resumeActivity ();
						}
					});
				}
			}
		}
	}
}
