/*
 * Checks GLMainView and GameActivity by the engine calls that Host.engine lists and Host.count
 * counts. setUp adds a rotation-vector sensor before the game is built and keeps the controller so
 * tests can pause and resume the activity. The tests cover surface creation and orientation, the
 * rule that resuming waits for focus, multi-touch, key repeat, joystick axes and the rotation
 * sensor.
 */
package com.android.Game11Bits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

/** The game view's surface and lifecycle rules, and input. */
@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
    ActivityController<GameActivity> controller;
    GameActivity game;
    GLMainView view;

    @Before
    public void setUp() throws Exception {
        Host.device();
        SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        // Added here so the rotation test finds a default rotation-vector sensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        controller = Host.game();
        game = controller.get();
        view = game.mView;
    }

    @Test
    public void firstLandscapeSurfaceInitsOnceThenResizesOfThatOrientationOnly() throws Exception {
        Host.surface(view, 1920, 1080);
        // Destroying the surface twice pauses the engine with true only once.
        Host.destroySurface(view);
        Host.destroySurface(view);
        assertEquals(1, Host.count("pause(true)"));

        // Later surfaces do not init again. A landscape size becomes a resolution change, while a
        // portrait size is ignored because the first surface was landscape.
        Host.surface(view, 2400, 1080);
        Host.surface(view, 1080, 2400);
        List<String> calls = Host.engine();
        assertEquals(1, calls.stream().filter(c -> c.startsWith("init(")).count());
        assertTrue(calls.contains("changeScreenResolution(2400, 1080)"));
        assertFalse(calls.contains("changeScreenResolution(1080, 2400)"));
    }

    @Test
    public void resumeWaitsForFocusAndUnhandledBackMovesTheTaskBack() throws Exception {
        Host.surface(view, 1920, 1080);
        int resumes = Host.count("resume()");
        // With focus lost, pausing pauses the engine but resuming alone does not resume it; only
        // regaining focus does.
        game.onWindowFocusChanged(false);
        controller.pause();
        assertEquals(1, Host.count("pause(false)"));
        controller.resume();
        assertEquals(resumes, Host.count("resume()"));
        game.onWindowFocusChanged(true);
        assertEquals(resumes + 1, Host.count("resume()"));

        // The engine receives onBackPressed, and because it does not handle it here, the task
        // moves to the back.
        game.onBackPressed();
        assertTrue(Host.engine().contains("onBackPressed()"));
        assertTrue(shadowOf(game).isTaskMovedToBack());
    }

    @Test
    public void everyPointerOfATouchReachesTheEngine() {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // The second pointer gets id 5 rather than 1, which shows that ids are passed on, not
            // indexes.
            ids[i].id = i == 0 ? 0 : 5;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 10 + i * 100;
            at[i].y = 20 + i * 100;
        }
        long now = SystemClock.uptimeMillis();
        // Puts index 1 into the action's pointer-index bits, so POINTER_DOWN and POINTER_UP refer
        // to the second pointer.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[][] actions = { { MotionEvent.ACTION_DOWN, 1 }, { MotionEvent.ACTION_POINTER_DOWN | second, 2 },
                { MotionEvent.ACTION_MOVE, 2 }, { MotionEvent.ACTION_POINTER_UP | second, 2 }, { MotionEvent.ACTION_UP, 1 } };
        for (int[] a : actions)
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, a[0], a[1], ids, at, 0, 0, 1, 1, 0, 0, 0, 0));

        List<String> calls = Host.engine();
        // MOVE reports every pointer, while POINTER_UP reports only the pointer that was lifted.
        assertTrue(calls.contains("touchDown(0, 10, 20)"));
        assertTrue(calls.contains("touchDown(5, 110, 120)"));
        assertTrue(calls.contains("touchMove(0, 10, 20)"));
        assertTrue(calls.contains("touchMove(5, 110, 120)"));
        assertTrue(calls.contains("touchUp(5, 110, 120)"));
        assertTrue(calls.contains("touchUp(0, 10, 20)"));
    }

    @Test
    public void onlyTheFirstKeyPressIsSentThenItsRelease() {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        game.dispatchKeyEvent(down);
        // A repeat count of 1 marks a held key, and it must not send a second press.
        game.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, SystemClock.uptimeMillis(), 1));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        // 96 is KEYCODE_BUTTON_A.
        assertEquals(1, Host.count("keyEvent(96, true)"));
        assertEquals(1, Host.count("keyEvent(96, false)"));
    }

    @Test
    public void joystickAxesUseTheDeadZoneAndTheFurtherOfStickAndHat() {
        int source = InputDevice.SOURCE_JOYSTICK;
        InputDevice.Builder pad = new InputDevice.Builder().setId(7).setName("pad").setSources(source);
        // Axes X and Y (ids 0 and 1) get a flat of 0.1, and the hat axes get none.
        for (int axis : new int[] { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y })
            pad.addMotionRange(axis, source, -1, 1, axis < 2 ? 0.1f : 0, 0, 0);
        shadowOf(Host.app().getSystemService(InputManager.class)).addInputDevice(pad.build());
        assertTrue(GLHelper.IsJoystickPresent());

        MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords() };
        // X at 0.05 lies inside the 0.1 dead zone and becomes 0, but hat X at -1 is further from 0
        // and wins. Y at 0.55 is rescaled past the dead zone: (0.55 - 0.1) / (1 - 0.1) = 0.5.
        at[0].setAxisValue(MotionEvent.AXIS_X, 0.05f);
        at[0].setAxisValue(MotionEvent.AXIS_Y, 0.55f);
        at[0].setAxisValue(MotionEvent.AXIS_HAT_X, -1f);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, ids, at, 0, 0, 1, 1, 7, 0, source, 0);
        // The device is set on the event so its motion ranges, and with them the flat values, can
        // be looked up.
        shadowOf(event).setDevice(InputDevice.getDevice(7));
        game.onGenericMotionEvent(event);
        assertTrue(Host.engine().toString(), Host.engine().contains("joystickEvent(-1, 0.5, 0, 0, 0, 0)"));
    }

    @Test
    public void rotationInputRegistersTheSensorOnceAndFeedsTheEngineXyzw() {
        SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        GLHelper.EnableDeviceMotionInput(true);
        // A second enable must not register a second listener.
        GLHelper.EnableDeviceMotionInput(true);
        assertEquals(1, shadowOf(sensors).getListeners().size());

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)).setValues(new float[] { 0.6f, 0, 0 }).build());
        // Only x is given, and w is derived so the quaternion has unit length: sqrt(1 - 0.6²) =
        // 0.8.
        assertTrue(Host.engine().toString(), Host.engine().contains("injectDeviceRotation(0.6, 0, 0, 0.8)"));

        // Disabling must unregister the view as a listener.
        GLHelper.EnableDeviceMotionInput(false);
        assertFalse(shadowOf(sensors).hasListener(view));
    }
}
