/*
 * Drives the location side of Sensors through the started activity and reads what reached the
 * engine from the native-call record. It checks the status sequence, which provider is chosen for
 * a desired accuracy, the values passed to nativeSetLocation, and the rules for replacing the
 * current fix. Fixes are pushed through Robolectric's location manager shadow and delivered by
 * idling the main looper, so each check sees exactly the engine calls one fix caused.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import engine.ShadowUnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Location to the engine, through the started activity. The device has gps (fine) and passive
 * (coarse) enabled, and network (coarse) off.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static final String GPS = LocationManager.GPS_PROVIDER;
    private static final String PASSIVE = LocationManager.PASSIVE_PROVIDER;

    private ActivityController<UnityPlayerActivity> mApp;
    private Sensors mSensors;
    private ShadowLocationManager mLocationManager;

    @Before
    public void start() {
        mApp = Device.start();
        mSensors = mApp.get().mUnityPlayer.mSensors;
        mLocationManager = shadowOf((LocationManager) mApp.get().getSystemService(Context.LOCATION_SERVICE));
    }

    private List<Integer> statuses() {
        List<Integer> statuses = new ArrayList<>();
        // The only argument of each recorded status call is the status int.
        for (Object[] call : ShadowUnityPlayer.calls("nativeSetLocationStatus")) {
            statuses.add((Integer) call[0]);
        }
        return statuses;
    }

    private int status() {
        List<Integer> statuses = statuses();
        // Throws if no status has been reported yet, since get(-1) fails on an empty list.
        return statuses.get(statuses.size() - 1);
    }

    private static Location location(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(59.33);
        location.setLongitude(18.07);
        location.setAltitude(28);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    /** The device reports a fix from gps; true when the engine took it as the new best one. */
    private boolean fix(String provider, long time, float accuracy) {
        int before = ShadowUnityPlayer.calls("nativeSetLocation").size();
        // Every fix is delivered to gps listeners; the provider argument only names the Location's
        // own provider, which the replacement rules compare.
        mLocationManager.simulateLocation(GPS, location(provider, time, accuracy));
        shadowOf(Looper.getMainLooper()).idle();
        // A new nativeSetLocation call is how the test tells that the fix was taken.
        return ShadowUnityPlayer.calls("nativeSetLocation").size() > before;
    }

    @Test
    public void locationReachesTheEngine() {
        assertTrue(mSensors.isLocationServiceEnabledByUser());
        mSensors.setDesiredAccuracy(10);
        mSensors.setDistanceFilter(5);
        mSensors.startUpdatingLocation();
        // Starting reports status 1 once, before any fix arrives.
        assertEquals(List.of(1), statuses());
        // A distance filter of 5 becomes the gps request's minimum update distance in metres.
        assertEquals(5f, mLocationManager.getLocationRequests(GPS).get(0).getMinUpdateDistanceMeters(), 0f);

        assertTrue(fix(GPS, 90_000, 12));
        assertEquals(2, status());
        // A fix time of 90000 ms reaches the engine as 90.0 seconds, the position and accuracy
        // arrive as floats, and the first fix moves the status to 2.
        assertArrayEquals(new Object[] {59.33f, 18.07f, 28f, 12f, 90.0}, ShadowUnityPlayer.calls("nativeSetLocation").get(0));
    }

    @Test
    public void startFailsWithEveryProviderOff() {
        // With both enabled providers off, start reports 3 and registers no listener.
        mLocationManager.setProviderEnabled(GPS, false);
        mLocationManager.setProviderEnabled(PASSIVE, false);
        assertFalse(mSensors.isLocationServiceEnabledByUser());
        mSensors.startUpdatingLocation();
        assertEquals(List.of(3), statuses());
        assertTrue(mLocationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void coarseAccuracySkipsFineProvidersWhereACoarseOneIsOn() {
        // 500 m counts as coarse and listens only on passive, 499 registers on gps, and with
        // passive off even 500 falls back to gps.
        mSensors.setDesiredAccuracy(500);
        mSensors.startUpdatingLocation();
        assertTrue(mLocationManager.getLocationUpdateListeners(GPS).isEmpty());
        assertFalse(mLocationManager.getLocationUpdateListeners(PASSIVE).isEmpty());
        mSensors.stopUpdatingLocation();

        mSensors.setDesiredAccuracy(499);
        mSensors.startUpdatingLocation();
        assertFalse(mLocationManager.getLocationUpdateListeners(GPS).isEmpty());
        mSensors.stopUpdatingLocation();

        mLocationManager.setProviderEnabled(PASSIVE, false);
        mSensors.setDesiredAccuracy(500);
        mSensors.startUpdatingLocation();
        assertFalse("no coarse provider is on", mLocationManager.getLocationUpdateListeners(GPS).isEmpty());
    }

    @Test
    public void onlyABetterFixReplacesTheCurrentOne() {
        mSensors.startUpdatingLocation();
        // t is in milliseconds, so t + 30_000 is 30 s later.
        long t = 1_000_000;
        assertTrue("the first fix", fix(GPS, t, 20));
        // Compared with the first fix (t, 20), a fix 30 s newer but 230 m less accurate is
        // rejected, while 130 m less accurate from the same provider is taken.
        assertFalse("significantly less accurate", fix(GPS, t + 30_000, 250));
        assertTrue("newer, a little less accurate, same provider", fix(GPS, t + 30_000, 150));
        // Against (gps, t + 30 s, 150), a fix 30 s newer from another provider that is 50 m worse
        // is rejected, and one 30 s older that is 50 m better is taken.
        assertFalse("newer, a little less accurate, other provider", fix("network", t + 60_000, 200));
        assertTrue("older but more accurate", fix("network", t, 100));
        // An equal time and equal accuracy leave the current fix in place.
        assertFalse("neither newer nor more accurate", fix(GPS, t, 100));
        // A fix 200 s newer is taken whatever its accuracy, and one 200 s older is rejected even
        // at 1 m.
        assertTrue("significantly newer", fix(GPS, t + 200_000, 1000));
        assertFalse("significantly older", fix(GPS, t, 1));
        // A fix only 1 s older with accuracy 0 replaces the current one, whose accuracy is 1000.
        assertTrue("accuracy 0", fix("network", t + 199_000, 0));

        mSensors.onProviderDisabled(GPS);
        // After gps is reported disabled, a fix 199 s older with accuracy 500 is still taken.
        assertTrue("any fix once the provider is gone", fix(GPS, t, 500));
    }

    @Test
    public void statusFollowsStartFixPauseResumeAndStop() {
        mSensors.startUpdatingLocation();
        mSensors.startUpdatingLocation();
        // The second start adds no status report.
        assertEquals("a second start is ignored", List.of(1), statuses());
        fix(GPS, 1000, 10);
        assertEquals(2, status());

        // Pausing the activity reports 0 and removes every listener; resuming reports 1 and
        // registers again.
        mApp.pause();
        assertEquals(0, status());
        assertTrue(mLocationManager.getLocationUpdateListeners().isEmpty());
        mApp.resume();
        assertEquals(1, status());
        assertFalse(mLocationManager.getLocationUpdateListeners().isEmpty());

        mSensors.stopUpdatingLocation();
        int reported = statuses().size();
        mApp.pause();
        mApp.resume();
        // After stopUpdatingLocation, pausing and resuming report nothing and register nothing.
        assertEquals("a stopped service stays stopped", reported, statuses().size());
        assertTrue(mLocationManager.getLocationUpdateListeners().isEmpty());
    }
}
