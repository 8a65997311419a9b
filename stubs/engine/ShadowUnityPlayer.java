/*
 * Stand-in for the native game engine, which is not rebuilt here. A Robolectric shadow of
 * UnityPlayer: it replaces the static block (no library is loaded) and the nine native methods.
 * Each call prints one line with the method's name and its arguments and is kept, so that tests
 * can read what the engine received.
 */
package engine;

import com.unity3d.player.UnityPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;

@Implements(UnityPlayer.class)
public class ShadowUnityPlayer extends ShadowViewGroup {
    /** Each call as its name followed by its arguments, in the order they arrived. */
    private static final List<Object[]> sCalls = new ArrayList<>();

    /**
     * Under Robolectric this empty body replaces UnityPlayer's whole static initializer, so none
     * of that class's static setup runs here.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** The arguments of each call of the named method, oldest first. */
    public static synchronized List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : sCalls) {
            if (call[0].equals(name)) {
                Object[] args = new Object[call.length - 1];
                System.arraycopy(call, 1, args, 0, args.length);
                found.add(args);
            }
        }
        return found;
    }

    public static synchronized void clear() {
        sCalls.clear();
    }

    private static synchronized void received(Object... call) {
        StringBuilder line = new StringBuilder("engine: ").append(call[0]).append('(');
        for (int i = 1; i < call.length; i++) {
            line.append(i > 1 ? ", " : "").append(call[i]);
        }
        System.out.println(line.append(')'));
        sCalls.add(call);
    }

    /**
     * UnityPlayer declares these methods native, while this shadow gives each a Java body that
     * only prints and records its arguments, so no value reaches an engine.
     */
    @Implementation
    protected void nativeSensor(float x, float y, float z, long timestamp) {
        received("nativeSensor", x, y, z, timestamp);
    }

    @Implementation
    protected void nativeGyro(float x, float y, float z, long timestamp) {
        received("nativeGyro", x, y, z, timestamp);
    }

    @Implementation
    protected void nativeGravity(float x, float y, float z, long timestamp) {
        received("nativeGravity", x, y, z, timestamp);
    }

    @Implementation
    protected void nativeLinearAcc(float x, float y, float z, long timestamp) {
        received("nativeLinearAcc", x, y, z, timestamp);
    }

    @Implementation
    protected void nativeAttitude(float r, float i, float j, float k, long timestamp) {
        received("nativeAttitude", r, i, j, k, timestamp);
    }

    @Implementation
    protected void nativeCompass(float x, float y, float z, float magneticHeading, float trueHeading, double timestamp) {
        received("nativeCompass", x, y, z, magneticHeading, trueHeading, timestamp);
    }

    @Implementation
    protected void nativeDeviceOrientation(int orientation) {
        received("nativeDeviceOrientation", orientation);
    }

    @Implementation
    protected void nativeSetLocation(float latitude, float longitude, float altitude, float accuracy, double timestamp) {
        received("nativeSetLocation", latitude, longitude, altitude, accuracy, timestamp);
    }

    @Implementation
    protected void nativeSetLocationStatus(int status) {
        received("nativeSetLocationStatus", status);
    }
}
