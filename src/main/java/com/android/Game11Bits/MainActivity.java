/*
 * Sets the rendering features, the expansion file path, the initial state and the notification
 * settings, all before BaseActivity.onCreate runs.
 */
package com.android.Game11Bits;

import android.os.Bundle;
import android.os.Environment;

public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GameLib.requestRenderingFeatures( true, true, true );
		String _packageName = getPackageName();

		// For package p and version 3, this gives <external storage>/Android/obb/p/main.3.p.obb.
		mainOBBPath = Environment.getExternalStorageDirectory() + "/Android/obb/" + _packageName + "/main." + getVersion() + "." + _packageName + ".obb";
		initialState = BaseActivityState.Loading;
		
        if ( _packageName.equalsIgnoreCase("com.landevel.anomalydefenders") ) {
            GCMSenderId = "YOUR_GCM_SENDER_ID";
            GCMGameTag = "ad";
            GCMGameVersion = "0";
        }

		super.onCreate( savedInstanceState );
	}
}
