/*
 * Rebuilds Android MotionEvents from flat arrays passed to forwardMotionEventToDalvik and replays
 * them into the hosting Activity's view tree; it also answers small camera and input-device
 * queries. Each event is built on the calling thread and appended to a concurrent queue. A
 * runnable posted with runOnUiThread then drains the queue on the UI thread, choosing touch,
 * trackball or generic dispatch by the event's source class. One run empties the whole queue, so
 * later posted runs can find it empty and return at once. When the context is not an Activity,
 * forwarded events are dropped.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GingerBreadSupport implements IGingerBreadSupport {
    protected final Activity mActivity;
    protected final ContextWrapper mContext;
    /**
     * The forwarding thread writes this queue and the UI thread reads it, which is why a
     * concurrent queue is used.
     */
    private Queue<MotionEvent> mEvents = new ConcurrentLinkedQueue<>();
    private Runnable mEventDispatcher = new Runnable() {
        // The method is looked up once by reflection when the runnable is created. It is null
        // where View lacks the method, and generic dispatch then does nothing.
        private final Method mDispatchGenericMotionEvent;

        {
            Method method;
            try {
                method = View.class.getMethod("dispatchGenericMotionEvent", MotionEvent.class);
            } catch (NoSuchMethodException e) {
                method = null;
            }
            this.mDispatchGenericMotionEvent = method;
        }

        private void dispatchGenericMotionEvent(View view, MotionEvent ev) {
            if (this.mDispatchGenericMotionEvent != null) {
                try {
                    this.mDispatchGenericMotionEvent.invoke(view, ev);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            while (true) {
                MotionEvent ev = GingerBreadSupport.this.mEvents.poll();
                if (ev != null) {
                    // The cast holds because the runnable is posted only when mActivity is set,
                    // and in that case mContext is that same Activity.
                    View decor = ((Activity) GingerBreadSupport.this.mContext).getWindow().getDecorView();
                    int source = ev.getSource();
                    // Masking with ACTION_MASK strips the pointer index. Actions down through
                    // pointer-up go through touch dispatch. Others, such as hover or scroll, go
                    // through generic dispatch.
                    if ((source & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_MOVE:
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_OUTSIDE:
                            case MotionEvent.ACTION_POINTER_DOWN:
                            case MotionEvent.ACTION_POINTER_UP:
                                decor.dispatchTouchEvent(ev);
                                break;
                            default:
                                dispatchGenericMotionEvent(decor, ev);
                                break;
                        }
                    } else if ((source & InputDevice.SOURCE_CLASS_TRACKBALL) != 0) {
                        decor.dispatchTrackballEvent(ev);
                    } else {
                        dispatchGenericMotionEvent(decor, ev);
                    }
                } else {
                    return;
                }
            }
        }
    };

    public GingerBreadSupport(ContextWrapper context) {
        this.mContext = context;
        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
        } else {
            this.mActivity = null;
        }
    }

    /**
     * Each pointer takes nine consecutive floats, in the order orientation, pressure, size,
     * toolMajor, toolMinor, touchMajor, touchMinor, x, y.
     */
    private MotionEvent.PointerCoords[] extractPointerCoords(int pointerCount, float[] pointerCoordsData) {
        MotionEvent.PointerCoords[] pointerCoordsArray = new MotionEvent.PointerCoords[pointerCount];
        extractPointerCoords(pointerCoordsArray, pointerCoordsData, 0);
        return pointerCoordsArray;
    }

    /**
     * Returns the offset just past the last float read, so successive calls can walk one flat
     * array: with two pointers, calls starting at 0 return 18, then 36, then 54.
     */
    private int extractPointerCoords(MotionEvent.PointerCoords[] pointerCoordsArray, float[] pointerCoordsData, int offset) {
        for (int i = 0; i < pointerCoordsArray.length; i++) {
            MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
            pointerCoordsArray[i] = pointerCoords;
            pointerCoords.orientation = pointerCoordsData[offset++];
            pointerCoords.pressure = pointerCoordsData[offset++];
            pointerCoords.size = pointerCoordsData[offset++];
            pointerCoords.toolMajor = pointerCoordsData[offset++];
            pointerCoords.toolMinor = pointerCoordsData[offset++];
            pointerCoords.touchMajor = pointerCoordsData[offset++];
            pointerCoords.touchMinor = pointerCoordsData[offset++];
            pointerCoords.x = pointerCoordsData[offset++];
            pointerCoords.y = pointerCoordsData[offset++];
        }
        return offset;
    }

    @Override
    public void forwardMotionEventToDalvik(long downTime, long eventTime, int action, int pointerCount, int[] pointerIds, float[] pointerCoordsData, int metaState, float xPrecision, float yPrecision, int deviceId, int edgeFlags, int source, int flags, int historyCount, long[] historicalEventTimes, float[] historicalPointerCoordsData) {
        if (this.mActivity != null) {
            // pointerCoordsData must hold nine floats for each of the pointerCount pointers.
            MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, pointerCount, pointerIds, extractPointerCoords(pointerCount, pointerCoordsData), metaState, xPrecision, yPrecision, deviceId, edgeFlags, source, flags);
            int offset = 0;
            // historicalPointerCoordsData holds historyCount samples back to back, each of
            // pointerCount times nine floats, paired by index with historicalEventTimes. Two
            // pointers and three samples need 54 floats.
            for (int i = 0; i < historyCount; i++) {
                MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointerCount];
                offset = extractPointerCoords(coords, historicalPointerCoordsData, offset);
                event.addBatch(historicalEventTimes[i], coords, metaState);
            }
            // The event is queued before the post, so by the time the posted run drains the queue,
            // it either finds this event or an earlier run has already dispatched it.
            this.mEvents.add(event);
            this.mActivity.runOnUiThread(this.mEventDispatcher);
        }
    }

    @Override
    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public boolean isCameraFrontFacing(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Returns true only for the front-facing value; any other facing gives false.
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public int getMotionEventSource(MotionEvent event) {
        return event.getSource();
    }

    @Override
    public RectF getTouchPadDimensions() {
        int[] ids = InputDevice.getDeviceIds();
        for (int i = 0; i < ids.length; i++) {
            InputDevice dev = InputDevice.getDevice(ids[i]);
            // Comparing the masked value to the whole constant requires both its class bit and its
            // device bits. The first matching device wins, and null is returned if none matches.
            if (dev != null && (dev.getSources() & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD) {
                InputDevice.MotionRange xRange = dev.getMotionRange(MotionEvent.AXIS_X);
                InputDevice.MotionRange yRange = dev.getMotionRange(MotionEvent.AXIS_Y);
                if (xRange != null && yRange != null) {
                    // getRange gives the axis extent, so the rectangle starts at the origin and
                    // spans that width and height.
                    return new RectF(0.0f, 0.0f, xRange.getRange(), yRange.getRange());
                }
            }
        }
        return null;
    }
}
