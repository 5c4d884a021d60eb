/*
 * Declares the Java side of the game's native library as static native methods, covering startup,
 * lifecycle, touch, key and joystick input, expansion-file lookup, purchase validation and Google
 * services callbacks. The static initializer loads both shared libraries when the class is first
 * used, so any call below triggers the loads first.
 */
package com.android.Game11Bits;

public class GameLib {
    static {
        // Runs once, on first use of the class. openal is loaded before AndroidGame, and a missing
        // library makes class initialization fail with UnsatisfiedLinkError.
        System.loadLibrary( "openal" );
        System.loadLibrary( "AndroidGame" );
    }
    
	public static native void init(String publicAppPath, String privateAppPath, String model, int screenWidth, int screenHeight, int native_dpi_mapping);
    public static native void changeScreenResolution( int width, int height );
	public static native void resume();
	public static native void pause(boolean in_window);
	public static native void touchDown( int idx, float x, float y );
	public static native void touchMove( int idx, float x, float y );
	public static native void touchUp( int idx, float x, float y );
    public static native void injectDeviceRotation( float x, float y, float z, float w );
	public static native boolean keyEvent(int code, boolean isDown);
    public static native void joystickEvent( float lx, float ly, float rx, float ry, float _lt, float rt );
    public static native void enableJoystick( boolean _newstate );
    public static native void initAnalytics();
        
	/**
	 * GoogleCloud.MT_requestReadFromCloud calls this on the UI thread with the bytes read from a
	 * saved-game snapshot.
	 */
	public static native void onReadCompleted( byte[] buffer );
    public static native void setLanguage( String langID );
    public static native boolean initOBBFile( String path, int size );
    public static native int  getOBBIndex( String fileName );
    public static native int  getOBBSize( int idx );
    public static native int  getOBBOffset( int idx );
    /**
     * GooglePlayPurchaseDelegate calls this only for a failed purchase response, with the product
     * id in both string arguments and purchased set to false.
     */
    public static native void addItemToInAppValidationQueue(String packageName, String productID, boolean purchased);
	public static native boolean onBackPressed();
    public static native boolean crcCheck( String codePath, long crc );
    public static native boolean isFinalBuild();
    
    public static native void requestRenderingFeatures( boolean tex_hq, boolean post_process, boolean multisample );
    
    // join/leave room callbacks
    public static native void onRoomConnected( boolean success );
    // opponent data receiving
    public static native void onDataReceived( int from, byte[] buffer, int size );
    public static native void onPeerLeft();
    public static native void onGoogleServicesSignedIn( boolean needsCloudSync );
    public static native void onGoogleServicesSignedOut();
    public static native void onMultiplayerRoomCreated();

    /**
     * GoogleCloud.openSnapshot passes in the contents of the opened snapshot and of the
     * conflicting snapshot. The returned bytes are written to the conflicting snapshot, and that
     * snapshot is then used to resolve the conflict.
     */
    public static native byte[] resolveCloudConflict( byte[] local_data, byte[] remote_data );
}
