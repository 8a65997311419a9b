/*
 * Tests, through Robolectric's camera shadow, how CameraContainer opens a camera, picks a preview
 * size and fps range, delivers frames in one reused buffer, and reopens after release. The setup
 * makes camera 0 back-facing and camera 1 front-facing. Before each container is built, offer
 * writes the supported-size and fps lists into that camera's parameters, so every choice is made
 * from those strings.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

/** Camera capture and camera listing, as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Before
    public void cameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // These ids are the indices that getNumberOfCameras counts and isCameraFrontFacing answers
        // for.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    /** What the device offers on camera id: preview sizes as "WxH,..." and fps ranges as "(min,max),...". */
    private static void offer(int id, String sizes, String fpsRanges) {
        // The tests rely on parameters set on this opened camera being the ones the container sees
        // when it opens the same id.
        Camera camera = Camera.open(id);
        Camera.Parameters params = camera.getParameters();
        params.set("preview-size-values", sizes);
        params.set("preview-fps-range-values", fpsRanges);
        camera.setParameters(params);
        camera.release();
    }

    private static String chosenSize(String sizes, int width, int height) {
        // The fps list is fixed so that only the size choice varies; width and height are the
        // requested size.
        offer(0, sizes, "(24000,24000)");
        CameraContainer container = new CameraContainer(0, width, height, 0);
        return container.getWidth() + "x" + container.getHeight();
    }

    private static int[] chosenFps(String fpsRanges, int fps) {
        offer(0, "640x480", fpsRanges);
        int[] range = new int[2];
        // The container is asked for 0x0 at the given fps, and the range is read back from the
        // camera it configured.
        new CameraContainer(0, 0, 0, fps).getCamera().getParameters().getPreviewFpsRange(range);
        return range;
    }

    @Test
    public void captureOpensConfiguresAndDeliversFrames() {
        // Requesting 0x0 at 0 fps from this offer must give 640x480 and the range (24000,24000).
        offer(1, "1280x720,640x480,320x240", "(15000,30000),(24000,24000),(30000,30000)");
        CameraContainer container = new CameraContainer(1, 0, 0, 0);
        Camera camera = container.getCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(640, container.getWidth());
        assertEquals(480, container.getHeight());
        Camera.Parameters params = camera.getParameters();
        assertEquals(640, params.getPreviewSize().width);
        int[] range = new int[2];
        params.getPreviewFpsRange(range);
        assertArrayEquals(new int[] {24000, 24000}, range);
        // The buffer holds one frame at 12 bits a pixel: 640 * 480 * 12 / 8 = 460800 bytes.
        assertEquals(640 * 480 * 12 / 8, container.getBuffer().length);

        List<byte[]> frames = new ArrayList<>();
        Camera.PreviewCallback cb = (data, cam) -> frames.add(data);
        container.setPreviewCallback(cb);
        // The container's own buffer is the one queued with the camera, and assertSame shows the
        // delivered frame is that same array.
        assertSame(container.getBuffer(), shadowOf(camera).getAddedCallbackBuffers().get(0));
        shadowOf(camera).invokePreviewCallback(container.getBuffer());
        assertSame(container.getBuffer(), frames.get(0));

        // release both stops the preview and frees the camera.
        container.release();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(shadowOf(camera).isPreviewing());

        // reopen must open a new Camera, set 640 wide again and start previewing with the same
        // callback and buffer, so a second frame lands in frames.
        container.reopen(cb);
        Camera reopened = container.getCamera();
        assertNotSame(camera, reopened);
        assertTrue(shadowOf(reopened).isPreviewing());
        assertEquals(640, reopened.getParameters().getPreviewSize().width);
        shadowOf(reopened).invokePreviewCallback(container.getBuffer());
        assertEquals(2, frames.size());
    }

    @Test
    public void camerasAreListedThroughThePlayer() {
        // The cameras are reached through the player that the started activity built.
        IGingerBreadSupport support = Device.start().get().mUnityPlayer.mGingerBreadSupport;
        assertEquals(2, support.getNumberOfCameras());
        assertFalse(support.isCameraFrontFacing(0));
        assertTrue(support.isCameraFrontFacing(1));
    }

    @Test
    public void previewSizeIsTheClosestAspectThenTheClosestArea() {
        // With no size requested, 640x480 is chosen from the full list.
        assertEquals("640x480", chosenSize("1920x1080,1280x720,800x480,720x480,640x480,352x288,320x240,176x144", 0, 0));
        // 320x180 is 16:9, so 1920x1080 matches its aspect while 320x240 is 4:3; the aspect wins
        // even though 320x240's area is far nearer.
        assertEquals("aspect before area", "1920x1080", chosenSize("320x240,1920x1080", 320, 180));
        // Reversing the order changes nothing: a later entry with a nearer area but a worse aspect
        // does not replace the first.
        assertEquals("no later area beats the aspect", "1920x1080", chosenSize("1920x1080,320x240", 320, 180));
        // All three are 4:3, and the target area is 750000: 640x480 (307200, off by 442800) beats
        // 1280x960 (1228800, off by 478800).
        assertEquals("area within one aspect", "640x480", chosenSize("320x240,1280x960,640x480", 1000, 750));
        // Duplicate entries still give that size.
        assertEquals("the first of equals", "1280x720", chosenSize("1280x720,1280x720", 1280, 720));
    }

    @Test
    public void fpsRangeIsTheNarrowestAroundTheRequest() {
        String ranges = "(15000,30000),(24000,30000),(30000,30000)";
        // Requests are in frames per second and ranges in thousandths. For 30 all three ranges
        // contain 30000, and (30000,30000) is the narrowest.
        assertArrayEquals(new int[] {30000, 30000}, chosenFps(ranges, 30));
        // For 24 only the first two contain 24000, and (24000,30000) is narrower; for 15 only
        // (15000,30000) contains 15000.
        assertArrayEquals(new int[] {24000, 30000}, chosenFps(ranges, 24));
        assertArrayEquals(new int[] {15000, 30000}, chosenFps(ranges, 15));
    }
}
