/*
 * Feeds readings to the listener registered by the started activity through Robolectric's sensor
 * manager, and checks the arguments of the native calls they cause. Because that work is queued,
 * each read first drains the engine thread. The tests cover the axis remap by display rotation,
 * the discrete orientation and how the requested orientation turns it, the attitude quaternion,
 * and compass headings, including true north from a recent location fix.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSystem;

import engine.ShadowUnityPlayer;

import java.util.Arrays;
import java.util.List;

/** Motion sensors to the engine, through the started activity. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    /**
     * Standard gravity in m/s²; accelerometer and gravity readings arrive at the engine divided by
     * it, so a reading of G becomes 1.
     */
    private static final float G = 9.80665f;
    /**
     * These are the types UnityPlayer.resume registers for; each is added before start so that a
     * listener is registered for it.
     */
    private static final int[] TYPES = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ROTATION_VECTOR};

    private UnityPlayerActivity mActivity;

    @Before
    public void start() {
        for (int type : TYPES) {
            Device.addSensor(type);
        }
        mActivity = Device.start().get();
    }

    private void send(int type, long timestamp, float... values) {
        SensorManager sm = Device.sensorManager();
        Sensor sensor = sm.getDefaultSensor(type);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(timestamp).build(), sensor);
    }

    private void rotate(int rotation) {
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        shadowOf(wm.getDefaultDisplay()).setRotation(rotation);
    }

    /** The arguments of the engine's latest call of the named method, once the engine thread is idle. */
    private Object[] last(String name) throws InterruptedException {
        // Draining first makes sure the calls queued by the reading just sent are already in the
        // record.
        Device.drainEngine(mActivity.mUnityPlayer);
        List<Object[]> calls = ShadowUnityPlayer.calls(name);
        assertTrue(name, !calls.isEmpty());
        return calls.get(calls.size() - 1);
    }

    private int orientation(float... values) throws InterruptedException {
        // The orientation comes from an accelerometer reading, and the timestamp does not matter
        // for it.
        send(Sensor.TYPE_ACCELEROMETER, 1, values);
        return (Integer) last("nativeDeviceOrientation")[0];
    }

    @Test
    public void motionSensorsReachTheEngine() throws InterruptedException {
        send(Sensor.TYPE_ACCELEROMETER, 10, 0, G, 0);
        // At rotation 0 the engine's x is minus the device y over G, its y is the device x over G,
        // and z is negated, so (0, G, 0) gives (-1, 0, -0); assertArrayEquals on boxed floats
        // tells -0f apart from 0f.
        assertArrayEquals(new Object[] {-1f, 0f, -0f, 10L}, last("nativeSensor"));
        assertEquals(1, last("nativeDeviceOrientation")[0]);
        send(Sensor.TYPE_GYROSCOPE, 11, 1, 2, 3);
        // The gyroscope is remapped without scaling: x becomes y, y becomes minus x, and z is
        // unchanged, so (1, 2, 3) gives (2, -1, 3).
        assertArrayEquals(new Object[] {2f, -1f, 3f, 11L}, last("nativeGyro"));
        send(Sensor.TYPE_GRAVITY, 12, G, 2 * G, 3 * G);
        // Gravity and linear acceleration are remapped and scaled like the accelerometer: (G, 2G,
        // 3G) gives (-2, 1, -3).
        assertArrayEquals(new Object[] {-2f, 1f, -3f, 12L}, last("nativeGravity"));
        send(Sensor.TYPE_LINEAR_ACCELERATION, 13, G, 2 * G, 3 * G);
        assertArrayEquals(new Object[] {-2f, 1f, -3f, 13L}, last("nativeLinearAcc"));
        send(Sensor.TYPE_ROTATION_VECTOR, 14, 0.1f, 0.2f, 0.3f, 0.9f);
        // The rotation vector (x, y, z, w) reaches the engine as (w, x, y, z).
        assertArrayEquals(new Object[] {0.9f, 0.1f, 0.2f, 0.3f, 14L}, last("nativeAttitude"));
        // An accelerometer reading must come before the magnetic one for a heading; with the
        // device lying flat and this field, both headings are 0.
        send(Sensor.TYPE_ACCELEROMETER, 15, 0, 0, G);
        send(Sensor.TYPE_MAGNETIC_FIELD, 16, 0, 30, -40);
        Object[] compass = last("nativeCompass");
        // The raw field values pass through unchanged.
        assertArrayEquals(new Object[] {0f, 30f, -40f}, Arrays.copyOf(compass, 3));
        assertEquals(0f, (Float) compass[3], 0.001f);
        assertEquals(0f, (Float) compass[4], 0.001f);
    }

    @Test
    public void readingsAreRemappedByTheDisplayRotation() throws InterruptedException {
        // For each rotation, the accelerometer's (x, y) from the reading (G, 2G, 3G), and the
        // gyroscope's from (1, 2, 3); z is never remapped.
        float[][] expected = {{-2, 1, 2, -1}, {-1, -2, 1, 2}, {2, -1, -2, 1}, {1, 2, -1, -2}};
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        // Each row is a quarter turn of the one before: for rotation 90 the accelerometer (x, y)
        // becomes (-1, -2) and the gyroscope (x, y) becomes (1, 2).
        for (int r = 0; r < 4; r++) {
            rotate(rotations[r]);
            send(Sensor.TYPE_ACCELEROMETER, r, G, 2 * G, 3 * G);
            // The loop index doubles as the timestamp, so every call carries its own r.
            assertArrayEquals("rotation " + r, new Object[] {expected[r][0], expected[r][1], -3f, (long) r}, last("nativeSensor"));
            send(Sensor.TYPE_GYROSCOPE, r, 1, 2, 3);
            assertArrayEquals("rotation " + r, new Object[] {expected[r][2], expected[r][3], 3f, (long) r}, last("nativeGyro"));
        }
    }

    @Test
    public void discreteOrientationIsTheAxisWithin30Degrees() throws InterruptedException {
        // Each of the six axis directions maps to its own value, 1 to 6.
        assertEquals(1, orientation(0, G, 0));
        assertEquals(2, orientation(0, -G, 0));
        assertEquals(3, orientation(G, 0, 0));
        assertEquals(4, orientation(-G, 0, 0));
        assertEquals(5, orientation(0, 0, G));
        assertEquals(6, orientation(0, 0, -G));
        double in = Math.toRadians(29);
        double out = Math.toRadians(31);
        // These vectors have length 1, not G, so the choice rests on direction alone: 29 degrees
        // off the y axis still gives 1, while 31 degrees and the zero vector give 0.
        assertEquals(1, orientation((float) Math.sin(in), (float) Math.cos(in), 0));
        assertEquals(0, orientation((float) Math.sin(out), (float) Math.cos(out), 0));
        assertEquals(0, orientation(0, 0, 0));
    }

    @Test
    public void discreteOrientationTurnsWithTheDisplayAgainstTheRequestedOrientation() throws InterruptedException {
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        rotate(Surface.ROTATION_90);
        // With portrait requested, rotation 90 turns 1 into 4, 270 turns it into 3, and 180 leaves
        // it at 1; with landscape requested, rotation 90 leaves it at 1.
        assertEquals(4, orientation(0, G, 0));
        rotate(Surface.ROTATION_270);
        assertEquals(3, orientation(0, G, 0));
        rotate(Surface.ROTATION_180);
        assertEquals(1, orientation(0, G, 0));
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        rotate(Surface.ROTATION_90);
        assertEquals(1, orientation(0, G, 0));
    }

    @Test
    public void rotationVectorGivesTheAttitudeWithItsTimestamp() throws InterruptedException {
        send(Sensor.TYPE_ROTATION_VECTOR, 21, 0.5f, 0.5f, 0.5f);
        // Three values give a fourth that completes the unit length: 1 - 3 * 0.25 leaves 0.25, so
        // it is 0.5, while 3 * 0.36 = 1.08 leaves nothing, so it is 0.
        assertArrayEquals(new Object[] {0.5f, 0.5f, 0.5f, 0.5f, 21L}, last("nativeAttitude"));
        send(Sensor.TYPE_ROTATION_VECTOR, 22, 0.6f, 0.6f, 0.6f);
        assertArrayEquals(new Object[] {0f, 0.6f, 0.6f, 0.6f, 22L}, last("nativeAttitude"));
    }

    @Test
    public void compassGivesMagneticAndTrueNorthHeadings() throws InterruptedException {
        send(Sensor.TYPE_MAGNETIC_FIELD, 1, 0, 30, -40);
        Device.drainEngine(mActivity.mUnityPlayer);
        // A magnetic reading before any accelerometer reading produces no compass call.
        assertTrue("no heading without a gravity reading", ShadowUnityPlayer.calls("nativeCompass").isEmpty());

        send(Sensor.TYPE_ACCELEROMETER, 2, 0, 0, G);
        rotate(Surface.ROTATION_90);
        send(Sensor.TYPE_MAGNETIC_FIELD, 3, 0, 30, -40);
        Object[] compass = last("nativeCompass");
        // The same flat reading at rotation 90 gives 90 for both headings, since there is no fix
        // to correct true north.
        assertEquals(90f, compass[3]);
        assertEquals(90f, compass[4]);
        // Sensors reads Robolectric's clock, which stands still while the test runs.
        long now = ShadowSystem.currentTimeMillis();
        // The compass timestamp is the current time in seconds, as a double.
        assertEquals(now / 1000.0, (Double) compass[5], 0.001);

        LocationManager lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        Sensors sensors = mActivity.mUnityPlayer.mSensors;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.6);
        fix.setLongitude(-122.3);
        // A fix 21 minutes old is delivered once location updates have started.
        fix.setTime(now - 21 * 60 * 1000);
        sensors.startUpdatingLocation();
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        send(Sensor.TYPE_MAGNETIC_FIELD, 4, 0, 30, -40);
        assertEquals("a fix over 20 minutes old is not used", 90f, last("nativeCompass")[4]);

        fix = new Location(fix);
        // A copy of the same fix stamped now is recent enough to be used.
        fix.setTime(now);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        send(Sensor.TYPE_MAGNETIC_FIELD, 5, 0, 30, -40);
        float declination = new GeomagneticField(47.6f, -122.3f, 0, fix.getTime()).getDeclination();
        // The declination at this place, for altitude 0 and the fix time, is checked to exceed 5
        // degrees so that the correction clearly shows.
        assertTrue(Math.abs(declination) > 5);
        compass = last("nativeCompass");
        assertEquals(90f, compass[3]);
        // True heading is the magnetic heading plus that declination, while the magnetic heading
        // stays 90.
        assertEquals(90f + declination, (Float) compass[4], 0.001f);
    }
}
