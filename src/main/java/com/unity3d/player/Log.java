/*
 * Writes messages to the Android log under one fixed tag at a priority the caller chooses.
 */
package com.unity3d.player;

final class Log {
    private static final String TAG = "Unity";

    /** priority is an android.util.Log level, for example DEBUG or WARN. */
    static void Log(int priority, String message) {
        android.util.Log.println(priority, TAG, message);
    }
}
