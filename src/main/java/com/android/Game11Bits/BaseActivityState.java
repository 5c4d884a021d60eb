/*
 * Launcher states that BaseActivity maps to child activities; None starts nothing.
 */
package com.android.Game11Bits;

public enum BaseActivityState {
	None,
	Loading,
	Video, 
	Game
}
