/*
 * Reads and writes saved-game snapshots through the Google Play Games Snapshots API and hands data
 * that has been read to native code. Both paths block the calling thread on await(). A finished
 * read is staged in GoogleMainThreadHelper, which later calls MT_requestReadFromCloud on the UI
 * thread to deliver the bytes to GameLib. openSnapshot is shared by both paths and merges
 * conflicts through native code.
 */
package com.android.Game11Bits;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

public class GoogleCloud {
    private static final String 	GAME_TAG = "GoogleMultiplayer";
	private GoogleApiClient mGoogleApiClient = null;
	private Context	mContext = null;
    
    private static final int[] sStatusCodesToRetry = { 1, 4, 6 };
	
	public GoogleCloud( GoogleApiClient apiClient, Context context ) {
		mGoogleApiClient = apiClient;
		mContext = context;
	}
	
	/**
	 * Opens the snapshot named by key, or creates it if it does not exist. If openSnapshot yields
	 * null for a status other than OK or conflict, nothing is written. The data, cover image and
	 * description are sent together in commitAndClose.
	 */
	public void saveToCloud( String key, byte[] dataBuffer, int coverResIndex, String desiredDescription ) {
        Log.w(GAME_TAG, "saveToCloud 1 (" + key + ")");
        Snapshots.OpenSnapshotResult openResult = Games.Snapshots.open( mGoogleApiClient, key, true ).await();
        Snapshot snapshot = openSnapshot( openResult );
        if ( snapshot == null ) {
            return;
        }
        snapshot.writeBytes( dataBuffer );
        
        // The cover drawable is looked up by name, so coverResIndex 2 selects "snapshot_cover_2".
        // The log below reports when decoding produced no bitmap.
        Bitmap bitmap = BitmapFactory.decodeResource( mContext.getResources(), (Integer) GLHelper.getResource( mContext, "snapshot_cover_" + coverResIndex, "drawable" ) );
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setDescription( desiredDescription ).setCoverImage( bitmap ).build();
        Games.Snapshots.commitAndClose(mGoogleApiClient, snapshot, metadataChange);
        Log.w(GAME_TAG, "saveToCloud 2 (" + (( bitmap == null ) ? "bitmap is null" : "bitmap w: " + bitmap.getWidth() + " h: " + bitmap.getHeight()) + ")");
    }
    
    /**
     * A null snapshot from openSnapshot fails at getMetadata with a NullPointerException. That is
     * caught like any other exception and retried once with the same steps. A second failure is
     * only logged, and nothing reaches native code.
     */
    public void readFromCloud( String key ) {
        Log.w(GAME_TAG, "readFromCloud 1 (" + key + ")");
        try {
            Snapshots.OpenSnapshotResult openResult = Games.Snapshots.open( mGoogleApiClient, key, true ).await();
            Snapshot snapshot = openSnapshot( openResult );
            Uri URI = snapshot.getMetadata().getCoverImageUri();
            Log.e( "GoogleCloud", "[][][][][][] URI: " + (URI == null ? "NONE :<" : URI.toString()) );
            byte[] dataBuffer = snapshot.readFully();
            // The snapshot was only read, so it is discarded rather than committed.
            Games.Snapshots.discardAndClose( mGoogleApiClient, snapshot );

            // Holding the class lock keeps another thread's staged parameters from mixing with
            // this key and buffer before callCloudTask copies them and clears the staging fields.
            synchronized( GoogleMainThreadHelper.class ) {
                GoogleMainThreadHelper.setTaskParam( key );
                GoogleMainThreadHelper.setTaskParam( dataBuffer );
                GoogleMainThreadHelper.callCloudTask( GoogleMainThreadHelper.eCloudCallType.PULLDATA );
            }
        } catch ( Exception e ) {
            Log.e( "GoogleCloud", "readFromCloud failed (" + key + ") with controlled exception:" );
            e.printStackTrace();
            
            Log.e( "GoogleCloud", "retrying..." );
            try {
                Snapshots.OpenSnapshotResult openResult = Games.Snapshots.open( mGoogleApiClient, key, true ).await();
                Snapshot snapshot = openSnapshot( openResult );
                byte[] dataBuffer = snapshot.readFully();
                Uri URI = snapshot.getMetadata().getCoverImageUri();
                Log.e( "GoogleCloud", "[][][][][][] URI: " + (URI == null ? "NONE :<" : URI.toString()) );
                Games.Snapshots.discardAndClose( mGoogleApiClient, snapshot );
                
                synchronized( GoogleMainThreadHelper.class ) {
                    GoogleMainThreadHelper.setTaskParam( key );
                    GoogleMainThreadHelper.setTaskParam( dataBuffer );
                    GoogleMainThreadHelper.callCloudTask( GoogleMainThreadHelper.eCloudCallType.PULLDATA );
                }
            } catch ( Exception ee ) {
                Log.e( "GoogleCloud", "readFromCloud failed AGAIN (" + key + ") with controlled exception:" );
                ee.printStackTrace();
                Log.e( "GoogleCloud", "NOT RETRYING" );
            }
        }
        Log.w(GAME_TAG, "readFromCloud 2");
    }
	
    public void MT_requestReadFromCloud( String key, byte[] dataBuffer ) {
        Log.w(GAME_TAG, "MT_requestReadFromCloud (" + key + ")");
        GameLib.onReadCompleted(dataBuffer);
        Log.w(GAME_TAG, "MT_requestReadFromCloud");
    }
	
	
    /**
     * Returns the snapshot on STATUS_OK, and null for any other status except a conflict. On a
     * conflict, native code merges both contents and the merge is written into the conflicting
     * snapshot. The conflict is resolved with that snapshot, and the new result goes through this
     * method again, so chained conflicts repeat until one of the other cases is reached.
     */
    public Snapshot openSnapshot( Snapshots.OpenSnapshotResult openResult ) {
        Snapshot snapshot = null;

        int status = openResult.getStatus().getStatusCode();
        if ( status == GamesStatusCodes.STATUS_OK ) {
			snapshot = openResult.getSnapshot();
		} else if ( status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT ) {
			Snapshot mediaSnapshot = openResult.getSnapshot();
			Snapshot conflictSnapshot = openResult.getConflictingSnapshot();
			byte[] merged_data = GameLib.resolveCloudConflict( mediaSnapshot.readFully(), conflictSnapshot.readFully() );
			conflictSnapshot.writeBytes( merged_data );
			Snapshots.OpenSnapshotResult openResult2 = Games.Snapshots.resolveConflict( mGoogleApiClient, openResult.getConflictId(), conflictSnapshot ).await();
			snapshot = openSnapshot(openResult2);
		}
        
        return snapshot;
    }
}
