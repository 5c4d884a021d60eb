/*
 * Application subclass whose only addition is logging a warning when the system reports low
 * memory.
 */
package com.android.Game11Bits;

import android.app.Application;
import android.util.Log;

public class BaseApplication extends Application{
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.w("BaseApplication", "BaseApplication::onLowMemory");
	}
}
