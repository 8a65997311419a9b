/*
 * Tests how the player's input support rebuilds MotionEvents from the flat arrays the engine
 * forwards, and how it dispatches them to the window on the main thread, choosing the dispatch
 * method by source and action. Before each test the window callback is wrapped in a dynamic proxy.
 * The proxy records every MotionEvent passed to any callback method and then hands the call on to
 * the activity, so handling is unchanged while the rebuilt events can be inspected. The input
 * device queries are checked last.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Window;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Input forwarding from the engine to the views, and input device facts. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    private UnityPlayerActivity mActivity;
    private IGingerBreadSupport mSupport;
    /** Each event that reached the window, as "the dispatch it went to: its action". */
    private final List<String> mDispatched = new ArrayList<>();
    /**
     * Holds copies made with obtain, so the recorded fields stay readable after dispatch even if
     * the framework recycles the original event.
     */
    private final List<MotionEvent> mEvents = new ArrayList<>();

    @Before
    public void start() {
        mActivity = Device.start().get();
        mSupport = mActivity.mUnityPlayer.mGingerBreadSupport;
        Window window = mActivity.getWindow();
        Window.Callback activity = window.getCallback();
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[] {Window.Callback.class}, (proxy, method, args) -> {
                    // args is null for callback methods that take no arguments; only calls whose
                    // first argument is a MotionEvent are recorded.
                    if (args != null && args[0] instanceof MotionEvent) {
                        MotionEvent ev = (MotionEvent) args[0];
                        mDispatched.add(method.getName() + ": " + ev.getAction());
                        mEvents.add(MotionEvent.obtain(ev));
                    }
                    // Every call, recorded or not, goes on to the activity, and its result is
                    // returned, so whether an event was consumed is unchanged.
                    return method.invoke(activity, args);
                }));
    }

    /**
     * The engine forwards an event of two pointers at time 1001 with historyCount samples after it,
     * one a millisecond. Its floats count up from 100, nine a pointer, sample after sample.
     */
    private void forward(int action, int source, int historyCount) {
        // Each sample takes 18 floats, two pointers of nine; for example historyCount 2 gives 54
        // floats, 100 to 153, with the first 18 as the current sample.
        float[] data = new float[18 * (historyCount + 1)];
        for (int i = 0; i < data.length; i++) {
            data[i] = 100 + i;
        }
        long[] times = new long[historyCount];
        for (int i = 0; i < historyCount; i++) {
            // History times follow the event time 1001 a millisecond apart: 1002, 1003 and so on.
            times[i] = 1002 + i;
        }
        // The arguments are downTime 1000, eventTime 1001, pointer ids 3 and 7, metaState 0,
        // precision 1 and 1, device 5, edge flags 0, flags 0.
        mSupport.forwardMotionEventToDalvik(1000, 1001, action, 2, new int[] {3, 7}, Arrays.copyOf(data, 18), 0, 1, 1, 5, 0,
                source, 0, historyCount, times, Arrays.copyOfRange(data, 18, data.length));
        // The rebuilt event reaches the window through the main looper, so the looper is idled
        // before anything recorded is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void touchFromTheEngineReachesThePlayer() throws InterruptedException {
        List<MotionEvent> seen = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        mActivity.mUnityPlayer.setOnTouchListener((v, ev) -> {
            seen.add(MotionEvent.obtain(ev));
            threads.add(Thread.currentThread());
            return true;
        });
        int[] at = new int[2];
        mActivity.mUnityPlayer.getLocationInWindow(at);
        // The nine floats for one pointer end with x and y; adding the view's window offset makes
        // the view-local position come out as exactly (10, 20).
        float[] coords = {0, 1, 1, 0, 0, 0, 0, at[0] + 10, at[1] + 20};
        // The forward is made off the main thread, yet the listener must still run on the main
        // looper's thread.
        Thread engine = new Thread(() -> mSupport.forwardMotionEventToDalvik(500, 500, MotionEvent.ACTION_DOWN, 1,
                new int[] {0}, coords, 0, 1, 1, 5, 0, InputDevice.SOURCE_TOUCHSCREEN, 0, 0, new long[0], new float[0]));
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, seen.size());
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
        assertEquals(MotionEvent.ACTION_DOWN, seen.get(0).getAction());
        assertEquals(10f, seen.get(0).getX(), 0f);
        assertEquals(20f, seen.get(0).getY(), 0f);
    }

    @Test
    public void eachEventGoesToTheDispatchOfItsSourceAndAction() {
        // Pointer-down for pointer index 1 carries the index above ACTION_POINTER_INDEX_SHIFT, and
        // the recorded action must keep that encoding.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int[] touches = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_OUTSIDE, pointerDown, MotionEvent.ACTION_POINTER_UP};
        List<String> expected = new ArrayList<>();
        for (int action : touches) {
            forward(action, InputDevice.SOURCE_TOUCHSCREEN, 0);
            expected.add("dispatchTouchEvent: " + action);
        }
        // Mouse hover and scroll events go to dispatchGenericMotionEvent, trackball moves go to
        // dispatchTrackballEvent, and joystick moves also go to the generic dispatch.
        forward(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE, 0);
        expected.add("dispatchGenericMotionEvent: " + MotionEvent.ACTION_HOVER_MOVE);
        forward(MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE, 0);
        expected.add("dispatchGenericMotionEvent: " + MotionEvent.ACTION_SCROLL);
        forward(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TRACKBALL, 0);
        expected.add("dispatchTrackballEvent: " + MotionEvent.ACTION_MOVE);
        forward(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 0);
        expected.add("dispatchGenericMotionEvent: " + MotionEvent.ACTION_MOVE);
        // Comparing whole lists also checks that each event was dispatched exactly once and in the
        // order it was forwarded.
        assertEquals(expected, mDispatched);
    }

    @Test
    public void pointerDataAndHistoryAreRebuilt() {
        // Two history samples make three samples in all: times 1001 to 1003 and floats 100 to 153.
        forward(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHSCREEN, 2);
        MotionEvent ev = mEvents.get(0);
        assertEquals(2, ev.getPointerCount());
        assertEquals(3, ev.getPointerId(0));
        assertEquals(7, ev.getPointerId(1));
        assertEquals(5, ev.getDeviceId());
        assertEquals(InputDevice.SOURCE_TOUCHSCREEN, ev.getSource());
        // The forwarded sample comes first and the history samples follow it, so the last one is
        // the event's current sample.
        assertEquals(2, ev.getHistorySize());
        for (int sample = 0; sample < 3; sample++) {
            // 1001 and 1002 are historical times, and 1003, the last history time, is the event
            // time.
            assertEquals(1001 + sample, sample < 2 ? ev.getHistoricalEventTime(sample) : ev.getEventTime());
            for (int p = 0; p < 2; p++) {
                MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
                if (sample < 2) {
                    ev.getHistoricalPointerCoords(p, sample, c);
                } else {
                    ev.getPointerCoords(p, c);
                }
                float[] expected = new float[9];
                for (int i = 0; i < 9; i++) {
                    // Field i of pointer p in sample s is 100 + 18s + 9p + i; for example, y of
                    // pointer 1 in sample 2 is 100 + 36 + 9 + 8 = 153.
                    expected[i] = 100 + 18 * sample + 9 * p + i;
                }
                // The order of the nine floats is orientation, pressure, size, toolMajor,
                // toolMinor, touchMajor, touchMinor, x, y.
                assertArrayEquals("sample " + sample + " pointer " + p, expected, new float[] {c.orientation, c.pressure, c.size,
                        c.toolMajor, c.toolMinor, c.touchMajor, c.touchMinor, c.x, c.y}, 0f);
            }
        }
    }

    @Test
    public void inputDeviceFacts() {
        MotionEvent ev = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 2, 0);
        ev.setSource(InputDevice.SOURCE_STYLUS);
        // getMotionEventSource gives back the event's own source, and getTouchPadDimensions gives
        // null here.
        assertEquals(InputDevice.SOURCE_STYLUS, mSupport.getMotionEventSource(ev));
        assertNull(mSupport.getTouchPadDimensions());
    }
}
