package com.android.Game11Bits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric and prints its log: MainActivity, the loader fetching the OBB
 * from the download server on this machine, the movies, and the game with the engine's init.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        StartTest.playThrough();
        Host.runStartedServices();
        Thread.sleep(500);
        Host.idle();
    }
}
