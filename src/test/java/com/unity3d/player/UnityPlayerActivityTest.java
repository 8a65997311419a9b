/*
 * Checks under Robolectric that starting UnityPlayerActivity makes its UnityPlayer the first child
 * of the content view. It also checks that the player's mSensors listener is registered for the
 * added accelerometer while the activity is resumed, and is gone once the activity is paused.
 */
package com.unity3d.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    @Test
    public void startShowsThePlayerAndListensWhileResumed() {
        Sensor accelerometer = Device.addSensor(Sensor.TYPE_ACCELEROMETER);
        ActivityController<UnityPlayerActivity> app = Device.start();
        UnityPlayer player = app.get().mUnityPlayer;
        ShadowSensorManager sensors = shadowOf(Device.sensorManager());

        assertSame(player, ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0));
        // hasListener matches this exact listener object with this exact sensor, so the assertion
        // fails if the player registered some other listener.
        assertTrue(sensors.hasListener(player.mSensors, accelerometer));
        app.pause();
        assertFalse(sensors.hasListener(player.mSensors, accelerometer));
    }
}
