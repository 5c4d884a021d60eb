/*
 * Plays the intro movies from an OBB built by Host.obb and checks how VideoActivity moves through
 * them. setUp writes the zip with Start.mp4, Start01.mp4 and Extra.mp4, registers it with the
 * engine and starts VideoActivity in the Video state. Tests give a view its surface, then move
 * time with Host.await, since each movie lasts 1000 ms of looper time. Each time the activity
 * ends, it logs OnChildActivityFinished, which endings() counts.
 */
package com.android.Game11Bits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/** The intro movies. */
@RunWith(RobolectricTestRunner.class)
public class MoviesTest {
    VideoActivity video;

    @Before
    public void setUp() throws Exception {
        Host.device();
        // The OBB must be on disk at mainOBBPath, with the engine told its size, before the
        // activity starts.
        File obb = new File(Host.app().getFilesDir(), "main.obb");
        byte[] bytes = Host.obb("Start.mp4", "Start01.mp4", "Extra.mp4");
        try (FileOutputStream out = new FileOutputStream(obb)) {
            out.write(bytes);
        }
        BaseActivity.mainOBBPath = obb.getPath();
        assertTrue(GameLib.initOBBFile(obb.getPath(), bytes.length));
        BaseActivity.state = BaseActivityState.Video;
        video = Robolectric.buildActivity(VideoActivity.class).setup().get();
    }

    static long endings() {
        // Counts log lines, so a second finish would show up as 2.
        return ShadowLog.getLogsForTag("BaseActivity").stream().filter(l -> l.msg.equals("OnChildActivityFinished")).count();
    }

    @Test
    public void startThenStart01ThenTheGameOnce() throws Exception {
        // A landscape surface starts Start.mp4, the OBB's first entry.
        Host.surface(video.videoView, 1920, 1080);
        assertTrue(Host.engine().contains("getOBBIndex(Start.mp4) = 0"));
        // After the first movie ends, the second view replaces the first.
        Host.await(() -> Host.content(video) == video.videoView2);

        Host.surface(video.videoView2, 1920, 1080);
        assertTrue(Host.engine().contains("getOBBIndex(Start01.mp4) = 1"));
        // The last movie ends the activity and switches the state to Game.
        Host.await(video::isFinishing);
        assertEquals(BaseActivityState.Game, BaseActivity.state);

        // Taps and back after finishing must not end the activity a second time.
        video.onVideoClick();
        video.onBackPressed();
        assertEquals(1, endings());
    }

    @Test
    public void tapUpBackAndGamepadButtonsSkipWhileVolumeAndOtherKeysDoNot() throws Exception {
        Host.surface(video.videoView, 1920, 1080);
        MediaPlayer first = (MediaPlayer) Host.get(video.videoView, "mediaPlayer");
        long now = SystemClock.uptimeMillis();
        // A press alone does not skip; the release does, and the first player is released.
        video.videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertSame(video.videoView, Host.content(video));
        video.videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertSame(video.videoView2, Host.content(video));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        Host.surface(video.videoView2, 1920, 1080);
        // Volume and letter keys neither skip nor end the activity.
        for (int key : new int[] { KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_A }) {
            video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertFalse(video.isFinishing());
        // A gamepad button ends the whole sequence on key down.
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y));
        assertTrue(video.isFinishing());
        assertEquals(1, endings());

        // In a fresh activity, back down and up skip to the second movie.
        VideoActivity other = Robolectric.buildActivity(VideoActivity.class).setup().get();
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertSame(other.videoView2, Host.content(other));
    }

    @Test
    public void aPortraitSurfaceWaitsAndAMovieThatCannotBePlayedIsSkipped() throws Exception {
        // With no media info, every source fails to play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        // A portrait surface starts nothing until a landscape size arrives.
        Host.surface(video.videoView, 1080, 1920);
        assertFalse(Host.logged("----------------------------------------VideoView", "Starting movie playback"));

        Host.surface(video.videoView, 1920, 1080);
        assertTrue(Host.logged("----------------------------------------VideoView", "Cannot start movie playback"));
        assertSame(video.videoView2, Host.content(video));
    }

    @Test
    public void aMovieIsFoundInTheAssetsInAJetAssetOrInTheObbAtTheEnginesOffset() throws Exception {
        Host.surface(video.videoView, 1920, 1080);
        VideoView view = video.videoView;
        // Intro is found without asking the OBB. Outro is missed first, logged with its reason,
        // then found another way.
        assertTrue(view.playVideo(view.getHolder(), "Intro"));
        assertTrue(view.playVideo(view.getHolder(), "Outro"));
        assertTrue(Host.logged("VideoView", "Reason: Outro.mp4. Trying"));
        assertFalse(Host.engine().stream().anyMatch(c -> c.startsWith("getOBBIndex(Intro") || c.startsWith("getOBBIndex(Outro")));

        assertTrue(view.playVideo(view.getHolder(), "Extra"));
        // Each earlier entry fills a 30-byte header, its name and its data: Start.mp4 takes 30 + 9
        // + 27 = 66 and Start01.mp4 takes 30 + 11 + 29 = 70. So Extra.mp4's data starts at 136 +
        // 30 + 9 = 175 and is 27 bytes long.
        int extraOffset = 0;
        for (String name : new String[] { "Start.mp4", "Start01.mp4" })
            extraOffset += 30 + name.length() + ("placeholder movie " + name).length();
        assertTrue(Host.engine().contains("getOBBOffset(2) = " + (extraOffset + 30 + "Extra.mp4".length())));
        assertTrue(Host.engine().contains("getOBBSize(2) = " + "placeholder movie Extra.mp4".length()));
        // A name that is not in the OBB gives -1.
        assertEquals(-1, GameLib.getOBBIndex("Missing.mp4"));
    }
}
