/*
 * Launcher, not a test: plays the device's part of a start under Robolectric. It launches
 * UnityPlayerActivity through create, start and resume, holds the device upright once so that the
 * engine stand-in receives a reading, then pauses and destroys the activity.
 * Run it with: mvn -q test -Dtest=StartApp
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws InterruptedException {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);

        ActivityController<UnityPlayerActivity> app = Robolectric.buildActivity(UnityPlayerActivity.class);
        app.create().start().resume().visible();
        System.out.println("started " + app.get().getComponentName().flattenToShortString());

        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, 9.80665f, 0}).setTimestamp(1).build(), accelerometer);
        for (int i = 0; i < 100 && ShadowUnityPlayer.calls("nativeDeviceOrientation").isEmpty(); i++) {
            Thread.sleep(50);
        }

        app.pause().stop().destroy();
        System.out.println("stopped");
    }
}
