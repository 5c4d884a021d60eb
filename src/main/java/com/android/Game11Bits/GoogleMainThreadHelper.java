/*
 * Moves Google service requests from other threads onto the UI thread. Setup code registers the
 * activity and the multiplayer, cloud and Plus objects in static fields. A caller stages arguments
 * with setTaskParam, then a call*Task method copies them into a new instance, clears the staging
 * fields and posts the instance with runOnUiThread. On the UI thread, run dispatches on whichever
 * of the three call types is set. It skips the task unless it is a sign-in or the Google account
 * check passes.
 */
package com.android.Game11Bits;

import android.app.Activity;
import android.util.Log;

public class GoogleMainThreadHelper implements Runnable {
    public enum eCloudCallType {
        NONE,
        PULLDATA
    }

    public enum ePlusCallType {
        NONE,
        SIGNIN,
        SIGNOUT
    }
    
    public enum eMultiplayerCallType {
        NONE,
        SIGNIN,
        SIGNOUT,
        STARTAUTOMATCH,
        STOPAUTOMATCH,
        STARTPLAYWITHFRIEND,
        SHOWACHIEVEMENTS,
        SHOWSNAPSHOTS,
        SHOWLEADERBOARDS,
        SHOWALLLEADERBOARDS,
        REPORTSCORE,
        UNLOCKACHIEVEMENT,
        INCREMENTACHIEVEMENT
    }
    
    private static final String GAME_TAG = "GoogleMultiplayer";
    
    /**
     * These are written under the class lock by the setters below. A call*Task method posts
     * nothing while the activity or its target service is still null.
     */
    private static Activity           sMainActivity = null;
    private static GoogleMultiplayer  sMultiplayer  = null;
    private static GoogleCloud        sCloud        = null;
    private static GooglePlus         sPlus         = null;

    /**
     * Staging area shared by all callers. The fields start at 0 and null, but resetParams sets -1
     * and null. Holding the class lock across setTaskParam and the call*Task call, as GoogleCloud
     * does, keeps values from two threads apart.
     */
    private static int  sIntParam       = 0;
    private static long sLongParam      = 0;
    private static byte[] sByteArrParam = null;
    private static String sStringParam  = null;

    /**
     * Each instance is built by one constructor that sets exactly one of these fields, leaving the
     * other two as NONE.
     */
    private eMultiplayerCallType mMultiplayerCallType = eMultiplayerCallType.NONE;
    private eCloudCallType       mCloudCallType       = eCloudCallType.NONE;
    private ePlusCallType       mPlusCallType         = ePlusCallType.NONE;

    private int  mIntParam         = -1;
    private byte[] mByteArrParam   = null;
    private long mLongParam        = -1;
    private String mStringParam    = null;

    public static void setMainActivity( Activity act ) {
        synchronized( GoogleMainThreadHelper.class ) {
            sMainActivity = act;
        }
    }
    
    public static void setMultiplayer( GoogleMultiplayer multiplayer ) {
        synchronized( GoogleMainThreadHelper.class ) {
            sMultiplayer = multiplayer;
        }
    }
    
    public static void setCloud( GoogleCloud cloud ) {
        synchronized( GoogleMainThreadHelper.class ) {
            sCloud = cloud;
        }
    }
    
    public static void setPlus( GooglePlus plus ) {
        synchronized( GoogleMainThreadHelper.class ) {
            sPlus = plus;
        }
    }
    
    /**
     * Uses the staged long and string. When it returns false, the staged values are left in place
     * rather than reset, and the next call will see them.
     */
    public static boolean callMultiplayerTask( eMultiplayerCallType call_type ) {
        Log.w(GAME_TAG, "callMultiplayerTask 1");
        boolean action_executed = false;
        if( sMainActivity != null && sMultiplayer != null && call_type != eMultiplayerCallType.NONE ) {
            Log.w(GAME_TAG, "callMultiplayerTask 2");
            GoogleMainThreadHelper new_action = new GoogleMainThreadHelper( call_type, sLongParam, sStringParam );
            resetParams();
            sMainActivity.runOnUiThread( new_action );
            action_executed = true;
        }
        return action_executed;
    }
    
    public static boolean callCloudTask( eCloudCallType call_type ) {
        Log.w(GAME_TAG, "callCloudTask 1");
        boolean action_executed = false;
        if( sMainActivity != null && sCloud != null && call_type != eCloudCallType.NONE ) {
            Log.w(GAME_TAG, "callCloudTask 2");
            // Takes the staged key and buffer, for example the values readFromCloud set just
            // before this call.
            GoogleMainThreadHelper new_action = new GoogleMainThreadHelper( call_type, sStringParam, sByteArrParam );
            resetParams();
            sMainActivity.runOnUiThread( new_action );
            action_executed = true;
        }
        return action_executed;
    }
    
    public static boolean callPlusTask( ePlusCallType call_type ) {
        Log.w(GAME_TAG, "callPlusTask 1");
        boolean action_executed = false;
        if( sMainActivity != null && sPlus != null && call_type != ePlusCallType.NONE ) {
            Log.w(GAME_TAG, "callPlusTask 2");
            // Plus tasks carry no arguments, but the staging fields are still cleared.
            GoogleMainThreadHelper new_action = new GoogleMainThreadHelper( call_type );
            resetParams();
            sMainActivity.runOnUiThread( new_action );
            action_executed = true;
        }
        return action_executed;
    }
    
    
    /**
     * Each overload overwrites one staging field. Nothing is copied until a call*Task method runs.
     */
    public static void setTaskParam( int param ) {
        sIntParam = param;
    }
    
    public static void setTaskParam( long param ) {
        sLongParam = param;
    }
    
    public static void setTaskParam( String param ) {
        sStringParam = param;
    }
    
    public static void setTaskParam( byte[] param ) {
        sByteArrParam = param;
    }
    
    public static void resetParams() {
        sIntParam       = -1;
        sLongParam      = -1;
        sByteArrParam   = null;
        sStringParam    = null;
    }
    
    
    private GoogleMainThreadHelper( ePlusCallType call_type ) {
        mPlusCallType = call_type;
    }
    
    /**
     * Copies sStringParam itself, which is the same value callMultiplayerTask passes as str_param.
     * The copy is made before resetParams clears the static field.
     */
    private GoogleMainThreadHelper( eMultiplayerCallType multi_call, long param, String str_param ) {
        mMultiplayerCallType = multi_call;
        mLongParam        = param;
        if( sStringParam != null ) {
            mStringParam = new String( sStringParam );
        }
    }
    
    private GoogleMainThreadHelper( eCloudCallType cloud_call, String param2, byte[] param3 ) {
        mCloudCallType  = cloud_call;
        mStringParam    = param2;
        // The buffer is copied so later changes to the caller's array do not reach the task. A
        // null buffer stays null.
        if( param3 != null ) {
            mByteArrParam   = new byte[ param3.length ];
            System.arraycopy( param3, 0, mByteArrParam, 0, param3.length );
        }
    }
    
   
    @Override
    public void run() {
        // A sign-in request always runs. Any other task, including a Plus sign-out, runs only when
        // GLHelperGoogle reports the account as logged in. Multiplayer is checked before cloud and
        // Plus, but since only one type is set per instance, the order does not change which
        // branch runs.
        if( mPlusCallType == ePlusCallType.SIGNIN || mMultiplayerCallType == eMultiplayerCallType.SIGNIN || GLHelperGoogle.isGoogleAccountLoggedIn() ) {
            if( mMultiplayerCallType != eMultiplayerCallType.NONE ) {// multiplayer service task
            switch( mMultiplayerCallType ) {
            case SIGNIN:
                Log.w(GAME_TAG, "MULTI TASK: sign in");
                sMultiplayer.MT_googleServicesSignIn();
                break;

            case SIGNOUT:
                Log.w(GAME_TAG, "MULTI TASK: sign out");
                sMultiplayer.MT_googleServicesSignOut();
                break;

            case STARTAUTOMATCH:
                Log.w(GAME_TAG, "MULTI TASK: start automatch");
                sMultiplayer.startAutomatch();
                break;

            case STOPAUTOMATCH:
                Log.w(GAME_TAG, "MULTI TASK: stop automatch");
                sMultiplayer.stopAutomatch();
                break;

            case STARTPLAYWITHFRIEND:
                Log.w(GAME_TAG, "MULTI TASK: start playWithFriend");
                sMultiplayer.startPlayWithFriend();
                break;

            case SHOWACHIEVEMENTS:
                Log.w(GAME_TAG, "MULTI TASK: show achievements");
                sMultiplayer.MT_displayAchievements();
                break;

            case SHOWSNAPSHOTS:
                Log.w(GAME_TAG, "MULTI TASK: show snapshots");
                sMultiplayer.MT_displaySnapshots();
                break;

            case SHOWLEADERBOARDS:
                Log.w(GAME_TAG, "MULTI TASK: show leaderboards");
                sMultiplayer.MT_displayLeaderboards( mStringParam );
                break;

            case SHOWALLLEADERBOARDS:
                Log.w(GAME_TAG, "MULTI TASK: show all leaderboards");
                sMultiplayer.MT_displayAllLeaderboards();
                break;

            case REPORTSCORE:
                // Passes the staged string and long, so staging "x" and 1200 calls
                // MT_reportScore("x", 1200).
                Log.w(GAME_TAG, "MULTI TASK: report score (" + mStringParam + ", " + mLongParam + ")");
                sMultiplayer.MT_reportScore( mStringParam, mLongParam );
                break;
                
            case UNLOCKACHIEVEMENT:
                Log.w(GAME_TAG, "MULTI TASK: unlock achievement (" + mStringParam  + ")");
                sMultiplayer.MT_unlockAchievement( mStringParam );
                break;
                
            case INCREMENTACHIEVEMENT:
                Log.w(GAME_TAG, "MULTI TASK: increment achievement (" + mStringParam  + ")");
                sMultiplayer.MT_incrementAchievement( mStringParam );
                break;

            default:
                Log.w(GAME_TAG, "MULTI TASK: unknown...");
                break;
            }
            } else if( mCloudCallType != eCloudCallType.NONE ) {// cloud service task
                switch( mCloudCallType ) {
                case PULLDATA:
                    Log.w(GAME_TAG, "CLOUD TASK: request data pull " + mStringParam );
                    // Hands the copied key and buffer to GoogleCloud, which forwards the bytes to
                    // native code.
                    sCloud.MT_requestReadFromCloud( mStringParam, mByteArrParam );
                    break;
                default:
                    Log.w(GAME_TAG, "CLOUD TASK: unknown...");
                    break;
                }
            } else if( mPlusCallType != ePlusCallType.NONE ) {// plus service task
            switch( mPlusCallType ) {
            case SIGNIN:
                Log.w(GAME_TAG, "PLUS TASK: sign in");
                sPlus.MT_googleServicesSignIn();
                break;
            case SIGNOUT:
                Log.w(GAME_TAG, "PLUS TASK: sign out");
                sPlus.MT_googleServicesSignOut();
                break;
            default:
                Log.w(GAME_TAG, "PLUS TASK: unknown...");
                break;
            }
            }

            Log.w(GAME_TAG, "END OF TASK");
        } else {
            Log.w(GAME_TAG, "MULTI/CLOUD TASK: Not signed in! Skipping...");
        }
    }
}
