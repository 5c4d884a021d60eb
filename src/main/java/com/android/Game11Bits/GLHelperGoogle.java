/*
 * Static bridge from game code to Google sign-in, multiplayer, leaderboards, achievements, cloud
 * saves and a user-data HTTP request. Each public method returns whether it acted. Service objects
 * are installed through the setters. Sign-in and sign-out go to the multiplayer object when it is
 * set, otherwise to the Plus object. Leaderboard, achievement, snapshot and lobby commands are not
 * run here: they are handed to GoogleMainThreadHelper, with any arguments staged through
 * setTaskParam first. Packets, avatars, cloud reads/writes and lobby queries call the service
 * objects directly on the caller's thread.
 */
package com.android.Game11Bits;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class GLHelperGoogle extends GLHelper
{
    /**
     * Stays null until setGooglePlus runs. Used for sign-in/out only when googleMultiplayer is
     * null, and required by sendHttpRequestWithUserData.
     */
    private static GooglePlus googlePlus = null;
    private static GoogleCloud googleCloud = null;
    /**
     * Most methods do nothing and return false or an empty value while this is null, so its
     * presence decides which features work.
     */
    private static GoogleMultiplayer googleMultiplayer = null;
    /**
     * Read only by sendHttpRequestWithUserData, to get the signed-in account name.
     */
    private static GoogleApiClient mGoogleApiClient = null;

    /**
     * Stores the activity in the static gameActivity field reached through this class, so it is
     * shared by every caller.
     */
    public static void setGameActivity(GameActivity gameActivity)
    {
        GLHelperGoogle.gameActivity = gameActivity;
    }

    public static void setGoogleMultiplayer(GoogleMultiplayer gm)
    {
        googleMultiplayer = gm;
    }

    public static void setGoogleCloud(GoogleCloud gc)
    {
        googleCloud = gc;
    }

    public static void setGooglePlus(GooglePlus gp)
    {
        googlePlus = gp;
    }

    public static void setGoogleApiClient(GoogleApiClient c)
    {
        mGoogleApiClient = c;
    }

    /**
     * Returns true as soon as a sign-in task is handed off, not when sign-in succeeds. It returns
     * false only when neither service object is set. If both are set, the Plus sign-in is never
     * requested.
     */
    public static boolean googleServicesSignIn()
    {
        boolean res = true;

        Log.w("GoogleMultiplayer", "sign in 1...");

        if(googleMultiplayer != null)
        {
            Log.w("GoogleMultiplayer", "sign in 2... GAMES + CLOUD");
            // Every hand-off in this class locks GoogleMainThreadHelper.class, so calls from
            // different threads reach the helper one at a time.
            synchronized(GoogleMainThreadHelper.class)
            {
                GoogleMainThreadHelper.callMultiplayerTask(GoogleMainThreadHelper.eMultiplayerCallType.SIGNIN);
            }
        }
        else if(googlePlus != null)
        {
            Log.w("GoogleMultiplayer", "sign in 2... PLUS");
            synchronized(GoogleMainThreadHelper.class)
            {
                GoogleMainThreadHelper.callPlusTask(GoogleMainThreadHelper.ePlusCallType.SIGNIN);
            }
        }
        else
        {
            res = false;
        }

        return res;
    }

    /**
     * Mirrors googleServicesSignIn: the multiplayer object wins over Plus, and true means only
     * that the request was passed on.
     */
    public static boolean googleServicesSignOut()
    {
        boolean res = true;

        Log.w("GoogleMultiplayer", "sign out 1...");

        if(googleMultiplayer != null)
        {
            Log.w("GoogleMultiplayer", "sign out 2... GAMES + CLOUD");
            synchronized(GoogleMainThreadHelper.class)
            {
                GoogleMainThreadHelper.callMultiplayerTask(GoogleMainThreadHelper.eMultiplayerCallType.SIGNOUT);
            }
        }
        else if(googlePlus != null)
        {
            Log.w("GoogleMultiplayer", "sign out 2... PLUS");
            synchronized(GoogleMainThreadHelper.class)
            {
                GoogleMainThreadHelper.callPlusTask(GoogleMainThreadHelper.ePlusCallType.SIGNOUT);
            }
        }
        else
        {
            res = false;
        }

        return res;
    }

    /**
     * Unlike the lobby and packet methods below, this does not check sign-in state. It needs only
     * a multiplayer object.
     */
    public static boolean startAutomatch()
    {
        Log.w("GoogleMultiplayer", "start automatch 1");
        boolean res = false;

        if(googleMultiplayer != null)
        {
            Log.w("GoogleMultiplayer", "start automatch 2");

            synchronized(GoogleMainThreadHelper.class)
            {
                GoogleMainThreadHelper.callMultiplayerTask(GoogleMainThreadHelper.eMultiplayerCallType.STARTAUTOMATCH);
                res = true;
            }
        }

        return res;
    }

    public static boolean stopAutomatch()
    {
        Log.w("GoogleMultiplayer", "stop automatch 1");
        boolean res = false;

        if(googleMultiplayer != null)
        {
            Log.w("GoogleMultiplayer", "stop automatch 2");

            synchronized(GoogleMainThreadHelper.class)
            {
                GoogleMainThreadHelper.callMultiplayerTask(GoogleMainThreadHelper.eMultiplayerCallType.STOPAUTOMATCH);
                res = true;
            }
        }

        return res;
    }

    public static boolean startPlayWithFriend()
    {
        Log.w("GoogleMultiplayer", "start playWithFriend 1");
        boolean res = false;

        if(googleMultiplayer != null)
        {
            Log.w("GoogleMultiplayer", "start playWithFriend 2");

            synchronized(GoogleMainThreadHelper.class)
            {
                GoogleMainThreadHelper.callMultiplayerTask(GoogleMainThreadHelper.eMultiplayerCallType.STARTPLAYWITHFRIEND);
                res = true;
            }
        }

        return res;
    }

    public static boolean isMultiplayerAvailable()
    {
        return googleMultiplayer != null;
    }

    public static boolean isGooglePlusAvailable()
    {
        return googlePlus != null;
    }

    /**
     * True if either service reports being signed in. A Plus-only sign-in therefore passes this
     * check, which is why the multiplayer methods also test googleMultiplayer for null themselves.
     */
    public static boolean isGoogleAccountLoggedIn()
    {
        return (googleMultiplayer != null && googleMultiplayer.isSignedIn()) || (googlePlus != null && googlePlus.isSignedIn());
    }

    /**
     * Sends directly rather than through GoogleMainThreadHelper. False covers both "no service or
     * not signed in" and a send that googleMultiplayer reports as failed.
     */
    public static boolean sendPacket(byte packetType, int peerId, byte[] bytes, int length, boolean isReliable)
    {
        boolean res = false;

        if(googleMultiplayer != null && isGoogleAccountLoggedIn())
        {
            res = googleMultiplayer.sendPacket(packetType, peerId, bytes, length, isReliable);
        }

        return res;
    }

    /**
     * Returns an empty string, never a null, from this method when multiplayer is unavailable.
     */
    public static String getPlayerNameByPeerId(int peerId)
    {
        String res = "";

        if(googleMultiplayer != null && isGoogleAccountLoggedIn())
        {
            res = googleMultiplayer.getPlayerNameByPeerId(peerId);
        }

        return res;
    }

    public static boolean isPlayerConnected(int peerId)
    {
        boolean res = false;

        if(googleMultiplayer != null && isGoogleAccountLoggedIn())
        {
            res = googleMultiplayer.isPlayerConnected(peerId);
        }

        return res;
    }

    /**
     * Returns 0 when unavailable, so a caller sizing a buffer from this gets an empty buffer.
     */
    public static int getPlayerAvatarSizeInBytes(int peerId)
    {
        int res = 0;

        if(googleMultiplayer != null && isGoogleAccountLoggedIn())
        {
            res = googleMultiplayer.getPlayerAvatarSizeInBytes(peerId);
        }

        return res;
    }

    /**
     * Fills a fresh heap buffer of numBytes through googleMultiplayer, passing width and height
     * straight through. Only on success are exactly numBytes copied into bytes, so bytes must be
     * at least numBytes long, or System.arraycopy throws IndexOutOfBoundsException. On failure
     * bytes is left untouched.
     */
    public static boolean getPlayerAvatar(int peerId, byte[] bytes, int numBytes, int[] width, int[] height)
    {
        boolean res = false;

        if(googleMultiplayer != null && isGoogleAccountLoggedIn())
        {
            ByteBuffer byteBuffer = ByteBuffer.allocate(numBytes);

            res = googleMultiplayer.getPlayerAvatar(peerId, byteBuffer, width, height);

            if(res)
            {
                System.arraycopy(byteBuffer.array(), 0, bytes, 0, numBytes);
            }
        }

        return res;
    }

    public static boolean lobbyIsLocalPlayerOwner()
    {
        boolean res = false;

        if(googleMultiplayer != null && isGoogleAccountLoggedIn())
        {
            res = googleMultiplayer.isLocalPlayerOwner();
        }

        return res;
    }

    /**
     * True means the reset call was made; it does not mean the reset succeeded.
     */
    public static boolean resetMultiplayer()
    {
        boolean res = false;

        if(googleMultiplayer != null && isGoogleAccountLoggedIn())
        {
            googleMultiplayer.resetMultiplayer();
            res = true;
        }

        return res;
    }

    /**
     * Leaderboard, achievement and snapshot methods are skipped in benchmark builds.
     */
    public static boolean reportScore(String id, long score)
    {
        boolean res = false;

        if(googleMultiplayer != null && isGoogleAccountLoggedIn() && !isBenchmarkBuild())
        {
            // The id is staged first, then the score, then the task is triggered. Keeping all
            // three inside one lock stops another locked call here from staging its own parameters
            // between them.
            synchronized(GoogleMainThreadHelper.class)
            {
                GoogleMainThreadHelper.setTaskParam(id);
                GoogleMainThreadHelper.setTaskParam(score);
                GoogleMainThreadHelper.callMultiplayerTask(GoogleMainThreadHelper.eMultiplayerCallType.REPORTSCORE);
                res = true;
            }
        }

        return res;
    }

    /**
     * Stages a single id before triggering the task, within the same lock as reportScore.
     */
    public static boolean displayLeaderboards(String id)
    {
        boolean res = false;

        if(googleMultiplayer != null && isGoogleAccountLoggedIn() && !isBenchmarkBuild())
        {
            synchronized(GoogleMainThreadHelper.class)
            {
                GoogleMainThreadHelper.setTaskParam(id);
                GoogleMainThreadHelper.callMultiplayerTask(GoogleMainThreadHelper.eMultiplayerCallType.SHOWLEADERBOARDS);
                res = true;
            }
        }

        return res;
    }

    public static boolean displayAllLeaderboards()
    {
        boolean res = false;

        if(googleMultiplayer != null && isGoogleAccountLoggedIn() && !isBenchmarkBuild())
        {
            synchronized(GoogleMainThreadHelper.class)
            {
                GoogleMainThreadHelper.callMultiplayerTask(GoogleMainThreadHelper.eMultiplayerCallType.SHOWALLLEADERBOARDS);
                res = true;
            }
        }

        return res;
    }

    public static boolean unlockAchievement(String id)
    {
        boolean res = false;

        if(googleMultiplayer != null && isGoogleAccountLoggedIn() && !isBenchmarkBuild())
        {
            synchronized(GoogleMainThreadHelper.class)
            {
                GoogleMainThreadHelper.setTaskParam(id);
                GoogleMainThreadHelper.callMultiplayerTask(GoogleMainThreadHelper.eMultiplayerCallType.UNLOCKACHIEVEMENT);
                res = true;
            }
        }

        return res;
    }

    /**
     * Passes only the id; no increment amount is staged.
     */
    public static boolean incrementAchievement(String id)
    {
        boolean res = false;

        if(googleMultiplayer != null && isGoogleAccountLoggedIn() && !isBenchmarkBuild())
        {
            synchronized(GoogleMainThreadHelper.class)
            {
                GoogleMainThreadHelper.setTaskParam(id);
                GoogleMainThreadHelper.callMultiplayerTask(GoogleMainThreadHelper.eMultiplayerCallType.INCREMENTACHIEVEMENT);
                res = true;
            }
        }

        return res;
    }

    public static boolean displayAchievements()
    {
        boolean res = false;

        if(googleMultiplayer != null && isGoogleAccountLoggedIn() && !isBenchmarkBuild())
        {
            synchronized(GoogleMainThreadHelper.class)
            {
                GoogleMainThreadHelper.callMultiplayerTask(GoogleMainThreadHelper.eMultiplayerCallType.SHOWACHIEVEMENTS);
                res = true;
            }
        }

        return res;
    }

    public static boolean displaySnapshots()
    {
        boolean res = false;

        if(googleMultiplayer != null && isGoogleAccountLoggedIn() && !isBenchmarkBuild())
        {
            synchronized(GoogleMainThreadHelper.class)
            {
                GoogleMainThreadHelper.callMultiplayerTask(GoogleMainThreadHelper.eMultiplayerCallType.SHOWSNAPSHOTS);
                res = true;
            }
        }

        return res;
    }

    /**
     * Calls googleCloud directly. True means the save was requested, not that it finished. Sign-in
     * through either service satisfies the check.
     */
    public static boolean saveToCloud(String fileName, byte[] byteArray, int coverResIndex, String description)
    {
        boolean res = false;

        if(googleCloud != null && isGoogleAccountLoggedIn() && !isBenchmarkBuild())
        {
            googleCloud.saveToCloud(fileName, byteArray, coverResIndex, description);
            res = true;
        }

        return res;
    }

    /**
     * Nothing read is returned here: true only means the read was started.
     */
    public static boolean readFromCloud(String fileName)
    {
        boolean res = false;

        if(googleCloud != null && isGoogleAccountLoggedIn() && !isBenchmarkBuild())
        {
            googleCloud.readFromCloud(fileName);
            res = true;
        }

        return res;
    }

    /**
     * The gate is the reverse of the cloud and leaderboard methods: this runs only in benchmark
     * builds, and only with both the Plus object and the API client set. It adds "email" and
     * "name" to the request's "stringValues" object, creating that object if it is absent.
     * Example: {"k":1} becomes {"k":1,"stringValues":{"email":…,"name":…}} followed by a newline.
     * Existing email or name entries are overwritten.
     */
    public static boolean sendHttpRequestWithUserData(String jsonRequest, String urlString)
    {
        Log.w("AndroidNetworking", "sendHttpRequestWithUserData");
        boolean res = false;

        if(isBenchmarkBuild() && googlePlus != null && mGoogleApiClient != null)
        {
            String email = Plus.AccountApi.getAccountName(mGoogleApiClient);

            Log.w("AndroidNetworking", "sendHttpRequestWithUserData email = " + (email == null ? "null" : email));

            // With no account name, nothing is sent and the method returns false.
            if(email != null && !email.isEmpty())
            {
                String name = googlePlus.getProfileName();
                // A null profile name becomes "", because JSONObject.put with a null value removes
                // the key instead of storing it.
                if(name == null)
                {
                    name = "";
                }

                Log.w("AndroidNetworking", "sendHttpRequestWithUserData name = " + name);

                JSONObject jsonObject = null;
                try
                {
                    jsonObject = new JSONObject(jsonRequest);

                    JSONObject jsonSubobject = null;

                    // isNull is true both when the key is missing and when it holds JSON null, so
                    // both cases get a new object. A non-object value makes getJSONObject throw,
                    // which falls into the catch below.
                    if(jsonObject.isNull("stringValues"))
                    {
                        jsonSubobject = new JSONObject();
                        jsonObject.put("stringValues", jsonSubobject);
                    }
                    else
                    {
                        jsonSubobject = jsonObject.getJSONObject("stringValues");
                    }

                    jsonSubobject.put("email", email);
                    jsonSubobject.put("name", name);
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                    return false;
                }

                jsonRequest = jsonObject.toString();
                // A newline is appended after serialization, so it is part of the request body
                // passed on.
                jsonRequest += "\n";
                Log.w("AndroidNetworking", "sendHttpRequestWithUserData json = " + jsonRequest);

                // The method's result is whatever sendHttpRequest returns.
                res = sendHttpRequest(jsonRequest, urlString);
            }
        }

        return res;
    }
}
