/*
 * Plays the start sequence one activity at a time, since Robolectric starts no activity on its
 * own. MainActivity leads to LoaderActivity, which downloads the OBB from a local server, then to
 * VideoActivity and its two movies, then to GameActivity, and finally to quit. Each time a child
 * finishes, resuming MainActivity makes it start the next step, so every child is set up between a
 * pause and a resume of main. The second test checks that a failed download ends the app instead
 * of starting the loader again.
 */
package com.android.Game11Bits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The start, through the loader and the movies to the game, and quit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The whole start as the app joins it; the host starts each activity that the app asks for. */
    static void playThrough() throws Exception {
        Host.device();
        // The server serves OBB bytes that Host.obb builds from the two movie names; finally stops
        // it even when an assertion fails.
        HttpServer server = Host.downloadServer(Host.obb("Start.mp4", "Start01.mp4"));
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            Intent next = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(LoaderActivity.class.getName(), next.getComponent().getClassName());
            main.pause();
            LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class, next).setup().get();
            // The loader works off the test thread; once it finishes, the OBB file must have the
            // served length.
            Host.await(loader::isFinishing);
            assertEquals(Host.obb("Start.mp4", "Start01.mp4").length, new File(BaseActivity.getMainOBBPath()).length());

            main.resume();
            next = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
            main.pause();
            VideoActivity video = Robolectric.buildActivity(VideoActivity.class, next).setup().get();
            // Once the first VideoView has a 1920x1080 surface, the activity moves on to
            // videoView2, which gets its own surface before the activity finishes.
            Host.surface((VideoView) Host.content(video), 1920, 1080);
            Host.await(() -> Host.content(video) == video.videoView2);
            Host.surface(video.videoView2, 1920, 1080);
            Host.await(video::isFinishing);

            main.resume();
            next = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
            main.pause();
            GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
            Host.surface((GLMainView) Host.content(game), 1920, 1080);
            // The engine's init call must end with the surface size 1920, 1080 followed by 35; on
            // failure the message lists every recorded engine call.
            assertTrue(Host.engine().toString(), Host.engine().stream().anyMatch(c -> c.startsWith("init(") && c.endsWith(", 1920, 1080, 35)")));

            // Quit finishes the game, and MainActivity finishes on its next resume instead of
            // starting anything.
            GameActivity.Quit();
            assertTrue(game.isFinishing());
            main.resume();
            assertTrue(main.get().isFinishing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void mainGoesThroughLoaderAndMoviesToTheGameAndQuits() throws Exception {
        playThrough();
    }

    @Test
    public void withTheDownloadServerDownTheAppQuitsInsteadOfLooping() throws Exception {
        Host.device();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class, next).setup().get();
        Host.await(loader::isFinishing);
        // With no server running, the download fails and no OBB file is written.
        assertFalse(new File(BaseActivity.getMainOBBPath()).exists());

        main.resume();
        // MainActivity then finishes and starts nothing, rather than starting the loader again.
        assertTrue(main.get().isFinishing());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }
}
