/*
 * Drives FacebookHelper through GameActivity's static calls, using the real SDK under Robolectric.
 * Each test starts a fresh game with a 1920x1080 surface and lets the helper open the SDK's login
 * screen. It answers that screen by passing onActivityResult the result that completedLogin builds
 * through reflection on the SDK's private token and result classes. Private tasks of the helper
 * are read with Host.get, and their listener methods are called directly with chosen answers.
 */
package com.android.Game11Bits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Facebook over the real SDK. No Facebook server is reached here: the tests stop where the
 * SDK hands over (its login screen, its feed dialog, its graph requests) and feed the SDK's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    GameActivity game;

    @Before
    public void setUp() throws Exception {
        Host.device();
        game = Host.game().get();
        Host.surface(game.mView, 1920, 1080);
    }

    /** The SDK's login screen, which the helper started after pausing the game. */
    ShadowActivity.IntentForResult loginScreen() {
        // Runs queued work first so the start request has been recorded before it is read.
        Host.idle();
        ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
        return login;
    }

    /** What the SDK's login screen returns after a login, built as the SDK builds it. */
    static Intent completedLogin(Intent loginIntent, String token, Date expires) throws Exception {
        // Reads the request from the nested bundle when there is one, otherwise from the top-level
        // extras.
        Serializable request = loginIntent.getBundleExtra("com.facebook.LoginActivity:Request") != null
                ? loginIntent.getBundleExtra("com.facebook.LoginActivity:Request").getSerializable("request")
                : loginIntent.getExtras().getSerializable("request");
        Class<?> source = Class.forName("com.facebook.AccessTokenSource");
        // The constructor is private. Its parameters, in order, are token, expiry, granted and
        // declined permissions, source, and last refresh time.
        Constructor<?> tokenMaker = Class.forName("com.facebook.AccessToken").getDeclaredConstructor(String.class, Date.class,
                List.class, List.class, source, Date.class);
        tokenMaker.setAccessible(true);
        // Grants publish_stream and read_stream, declines none, uses source WEB_VIEW, and sets the
        // refresh time to now.
        Object accessToken = tokenMaker.newInstance(token, expires, Arrays.asList("publish_stream", "read_stream"),
                Collections.emptyList(), Enum.valueOf((Class) source, "WEB_VIEW"), new Date());
        // createTokenResult is private and static, so it is made accessible and invoked with a
        // null receiver. Its Serializable Result goes under the key that the login screen's caller
        // reads.
        Method result = Class.forName("com.facebook.AuthorizationClient$Result").getDeclaredMethod("createTokenResult",
                request.getClass(), accessToken.getClass());
        result.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginActivity:Result", (Serializable) result.invoke(null, request, accessToken));
    }

    static Object task(FacebookHelper helper, String name) throws Exception {
        return Host.get(helper, name);
    }

    @Test
    public void aCompletedLoginStoresTheTokenThatANewHelperReadsBack() throws Exception {
        // The baseline is taken first because setUp may already have caused resumes.
        int resumes = Host.count("resume()");
        assertTrue(GameActivity.loginFacebook());
        ShadowActivity.IntentForResult login = loginScreen();
        // Opening the login screen pauses the game exactly once.
        assertEquals(1, Host.count("pause(false)"));

        Date expires = new Date(System.currentTimeMillis() + 3600000);
        game.onActivityResult(login.requestCode, Activity.RESULT_OK, completedLogin(login.intent, "token-1", expires));
        Host.idle();
        SharedPreferences prefs = game.getPreferences(Context.MODE_PRIVATE);
        assertEquals("token-1", prefs.getString("access_token", null));
        // The expiry is stored as epoch milliseconds.
        assertEquals(expires.getTime(), prefs.getLong("access_expires", 0));
        assertEquals(resumes + 1, Host.count("resume()"));

        // A new helper built over the same preferences reads the stored token back, and its
        // session is valid because the expiry is an hour ahead.
        Facebook again = new FacebookHelper("YOUR_FACEBOOK_APP_ID", game).getFacebook();
        assertEquals("token-1", again.getAccessToken());
        assertTrue(again.isSessionValid());
    }

    @Test
    public void postingWithoutASessionLogsInFirstAndACancelResumesAndCancelsThePost() throws Exception {
        int resumes = Host.count("resume()");
        GameActivity.postOnWall("App", "http://app.example", "http://app.example/p.png", "Caption", "Description");
        ShadowActivity.IntentForResult login = loginScreen();
        // A canceled login with no data must resume the game and end the pending post as completed
        // and idle, with no result.
        game.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
        Host.idle();
        assertEquals(resumes + 1, Host.count("resume()"));
        assertTrue(GameActivity.isPostingCompleted());
        assertTrue(GameActivity.isPostingIdle());
        assertNull(GameActivity.getCallForSupportResult());
    }

    @Test
    public void thePostsValuesReachTheFeedDialogUnderTheirKeysAndItsPostIdIsTheResult() throws Exception {
        GameActivity.loginFacebook();
        ShadowActivity.IntentForResult login = loginScreen();
        game.onActivityResult(login.requestCode, Activity.RESULT_OK,
                completedLogin(login.intent, "token-2", new Date(System.currentTimeMillis() + 3600000)));
        Host.idle();

        GameActivity.postOnWall("App", "http://app.example", "http://app.example/p.png", "Caption", "Description");
        Host.idle();
        // mPostFacebookTask is the feed dialog's listener, and its mParams hold what the dialog
        // would be given.
        Object post = task(game.mFacebookHelper, "mPostFacebookTask");
        Bundle params = (Bundle) Host.get(post, "mParams");
        assertEquals("App", params.getString("name"));
        assertEquals("Caption", params.getString("caption"));
        assertEquals("Description", params.getString("description"));
        assertEquals("http://app.example/p.png", params.getString("picture"));
        assertEquals("http://app.example", params.getString("link"));
        // Until the dialog answers, posting is not idle, and resetPosting does not change that.
        assertFalse(GameActivity.isPostingIdle());
        assertNull(GameActivity.getCallForSupportResult());
        GameActivity.resetPosting();
        assertFalse(GameActivity.isPostingIdle());

        Bundle values = new Bundle();
        // The post_id of a completed dialog becomes the result. resetPosting then clears both the
        // result and the completed flag.
        values.putString("post_id", "123_456");
        ((Facebook.DialogListener) post).onComplete(values);
        assertEquals("123_456", GameActivity.getCallForSupportResult());
        GameActivity.resetPosting();
        assertNull(GameActivity.getCallForSupportResult());
        assertFalse(GameActivity.isPostingCompleted());
    }

    @Test
    public void likesCountAndLikeUseTheGraphAndANetworkFailureGivesNoResult() throws Exception {
        SharedPreferences.Editor prefs = game.getPreferences(Context.MODE_PRIVATE).edit();
        // A token stored with an expiry an hour ahead lets the new helper start with a valid
        // session, so no login screen opens.
        prefs.putString("access_token", "token-3").putLong("access_expires", System.currentTimeMillis() + 3600000).commit();
        game.mFacebookHelper = new FacebookHelper("YOUR_FACEBOOK_APP_ID", game);

        GameActivity.requestLikesCountForPost("123_456");
        GameActivity.likeFacebookPost("123_456");
        Object count = task(game.mFacebookHelper, "mLikesCountFacebookTask");
        Object like = task(game.mFacebookHelper, "mLikePostFacebookTask");
        // Both tasks use the same likes path for the post.
        assertEquals("/123_456/likes", Host.get(count, "mGraphPath"));
        assertEquals("/123_456/likes", Host.get(like, "mGraphPath"));
        // No server is reachable, so both requests complete without a result: the count is null
        // and the like is not successful.
        Host.await(() -> GameActivity.isLikesCountRequestCompleted() && GameActivity.isLikingCompleted());
        assertNull(GameActivity.getLikesCountRequestResult());
        assertFalse(GameActivity.isLikingCompletedSuccessfully());

        // After resetLiking, the listeners get chosen bodies: "42" is returned as the count
        // unchanged, and "true" marks the like as successful.
        GameActivity.resetLiking();
        ((AsyncFacebookRunner.RequestListener) count).onComplete("42", null);
        ((AsyncFacebookRunner.RequestListener) like).onComplete("true", null);
        assertEquals("42", GameActivity.getLikesCountRequestResult());
        assertTrue(GameActivity.isLikingCompletedSuccessfully());
    }
}
