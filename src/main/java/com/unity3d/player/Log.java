package com.unity3d.player;

final class Log {
    private static final String TAG = "Unity";

    /** priority is an android.util.Log level, for example 3 (DEBUG) or 5 (WARN). */
    static void Log(int priority, String message) {
        android.util.Log.println(priority, TAG, message);
    }
}
