/*
 * Builds the player in onCreate and shows it as the content view. Each lifecycle callback runs the
 * framework's own step first and then the player's pause or resume, so the sensors listen only
 * between resume and pause.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/** The start: shows the player and passes pause and resume on to it. */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }
}
