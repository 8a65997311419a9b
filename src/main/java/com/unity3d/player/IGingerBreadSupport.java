/*
 * Declares the calls the player makes for motion event forwarding, camera listing and input device
 * queries. The player keeps one implementation in mGingerBreadSupport, and the tests reach it
 * there.
 */
package com.unity3d.player;

import android.graphics.RectF;
import android.view.MotionEvent;

public interface IGingerBreadSupport {
    /**
     * Each pointer takes nine floats per sample: the current sample's floats are in
     * pointerCoordsData, and historyCount more samples are in historicalPointerCoordsData.
     */
    void forwardMotionEventToDalvik(long downTime, long eventTime, int action, int pointerCount, int[] pointerIds, float[] pointerCoordsData, int metaState, float xPrecision, float yPrecision, int deviceId, int edgeFlags, int source, int flags, int historyCount, long[] historicalEventTimes, float[] historicalPointerCoordsData);

    int getNumberOfCameras();

    boolean isCameraFrontFacing(int cameraId);

    int getMotionEventSource(MotionEvent event);

    RectF getTouchPadDimensions();
}
