/*
 * Ties the engine library to an Android view. The static block loads the library, the constructor
 * starts one consumer thread for mEvents and builds the helpers, and resume and pause bracket
 * sensor and location listening. Work handed to queueEvent from any thread later runs on that
 * consumer, one Runnable after another. The native methods are the calls into the library.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.FrameLayout;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The view that the activity shows. It keeps the parts that the engine reaches, registers Sensors
 * while resumed, and runs queued events in order on the player's own engine thread.
 */
public class UnityPlayer extends FrameLayout {
    static {
        // Runs once, before any instance exists, so the native methods below can link; if the
        // library is absent, loadLibrary throws UnsatisfiedLinkError.
        System.loadLibrary("unity");
    }

    private final ContextWrapper mContext;
    /**
     * A FIFO that any thread may add to while the single engine thread takes from it, so queued
     * events never overlap and run in the order they were added.
     */
    private final BlockingQueue<Runnable> mEvents = new LinkedBlockingQueue<>();
    final Sensors mSensors;
    final CpuArch mCpuArch;
    final IGingerBreadSupport mGingerBreadSupport;

    public UnityPlayer(ContextWrapper context) {
        super(context);
        mContext = context;
        // The thread is named so it is easy to spot in thread dumps and traces; it is started
        // before the helpers are built.
        Thread engineThread = new Thread("UnityMain") {
            @Override
            public void run() {
                try {
                    while (true) {
                        // take blocks while the queue is empty, so the loop waits instead of
                        // spinning; an exception thrown by an event leaves the loop and ends the
                        // thread.
                        mEvents.take().run();
                    }
                } catch (InterruptedException e) {
                    // the process is going away
                }
            }
        };
        // A daemon thread never keeps the JVM alive once the other threads end.
        engineThread.setDaemon(true);
        engineThread.start();
        mSensors = new Sensors(context, this);
        mCpuArch = new CpuArch();
        mGingerBreadSupport = new GingerBreadSupport(context);
    }

    void queueEvent(Runnable r) {
        mEvents.add(r);
    }

    int getOrientation() {
        // Casts the context to Activity, so this call throws ClassCastException for a player built
        // on any other ContextWrapper.
        return ((Activity) mContext).getRequestedOrientation();
    }

    public void resume() {
        SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // The types that Sensors.onSensorChanged handles.
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE,
                Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ROTATION_VECTOR};
        for (int type : types) {
            // getDefaultSensor gives null for a type the device lacks, and that type is skipped
            // rather than registered.
            Sensor sensor = sm.getDefaultSensor(type);
            if (sensor != null) {
                sm.registerListener(mSensors, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
        // Location is resumed together with the motion sensors, so both follow the same lifecycle.
        mSensors.resumeLocationListener();
    }

    public void pause() {
        SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // One call removes mSensors from every sensor it was registered for in resume, whatever
        // the count.
        sm.unregisterListener(mSensors);
        mSensors.pauseLocationListener();
    }

    native void nativeSensor(float x, float y, float z, long timestamp);

    native void nativeGyro(float x, float y, float z, long timestamp);

    native void nativeGravity(float x, float y, float z, long timestamp);

    native void nativeLinearAcc(float x, float y, float z, long timestamp);

    native void nativeAttitude(float r, float i, float j, float k, long timestamp);

    native void nativeCompass(float x, float y, float z, float magneticHeading, float trueHeading, double timestamp);

    native void nativeDeviceOrientation(int orientation);

    native void nativeSetLocation(float latitude, float longitude, float altitude, float accuracy, double timestamp);

    native void nativeSetLocationStatus(int status);
}
