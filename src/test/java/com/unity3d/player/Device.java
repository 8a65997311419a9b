/*
 * Helpers shared by the test classes. They fetch the application's SensorManager, add shadow
 * sensors (which must happen before start so that resume finds them), start the activity with the
 * native-call record cleared, and wait until the engine thread has caught up with everything
 * queued so far.
 */
package com.unity3d.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import engine.ShadowUnityPlayer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The device's part in the tests: its sensors, the start, and the engine thread's progress. */
final class Device {
    private Device() {
    }

    static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager()).addSensor(sensor);
        return sensor;
    }

    /** Launches the activity through create, start and resume, with a clean engine record. */
    static ActivityController<UnityPlayerActivity> start() {
        // Clearing the record first means a test sees only the native calls made since its own
        // start.
        ShadowUnityPlayer.clear();
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    /** Returns once the engine thread has run every event queued before this call. */
    static void drainEngine(UnityPlayer player) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch event is queued behind every earlier event on the one consumer thread, so its
        // countdown proves they ran; the five-second limit fails the test instead of letting it
        // hang.
        player.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
