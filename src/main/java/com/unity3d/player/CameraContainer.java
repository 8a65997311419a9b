/*
 * Wraps one android.hardware.Camera: it opens the camera, picks the supported preview size and
 * frame rate closest to a request, sizes a byte buffer for one preview frame, and passes preview
 * frames to a callback. The constructor runs open and then configureCameraParams, which fills
 * mWidth, mHeight and mDataBufferSize; getBuffer and setPreviewCallback read these afterwards.
 * release stops the preview, detaches the callback and frees the camera, and reopen repeats
 * opening, configuration and callback attachment before starting the preview. Each SDK-level
 * branch uses the older camera API below the level where the newer calls are available.
 */
package com.unity3d.player;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;

import java.util.List;

class CameraContainer {
    private Camera mCamera = null;
    private byte[] mDataBuffer = null;
    private int mDataBufferSize = 0;
    private int mHeight = 0;
    private int mWidth = 0;
    private int mId = -1;
    private int mRequestedFps = 0;
    private int mRequestedHeight = 0;
    private int mRequestedWidth = 0;

    /**
     * A zero width, height or fps falls back to 640, 480 or 24. The request is only a target, and
     * the camera's nearest supported values are used instead.
     */
    CameraContainer(int id, int requestedWidth, int requestedHeight, int requestedFps) {
        requestedWidth = requestedWidth == 0 ? 640 : requestedWidth;
        requestedHeight = requestedHeight == 0 ? 480 : requestedHeight;
        requestedFps = requestedFps == 0 ? 24 : requestedFps;
        this.mId = id;
        this.mRequestedFps = requestedFps;
        this.mRequestedWidth = requestedWidth;
        this.mRequestedHeight = requestedHeight;
        // open must run before configureCameraParams, which reads its parameters from mCamera.
        open();
        configureCameraParams();
    }

    private void open() {
        // Below Gingerbread, Camera.open() takes no id, so mId is ignored for opening there and
        // the default camera opens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            this.mCamera = Camera.open();
        } else {
            this.mCamera = Camera.open(this.mId);
        }
    }

    private void configureCameraParams() {
        Camera.Parameters params = this.mCamera.getParameters();
        Camera.Size size = choosePreviewSize(this.mRequestedWidth, this.mRequestedHeight, params);
        params.setPreviewSize(size.width, size.height);
        String fpsLog;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            int fps = choosePreviewFpsPreGingerbread(this.mRequestedFps, params);
            params.setPreviewFrameRate(fps);
            fpsLog = String.format("%d", fps);
        } else {
            int[] fpsRange = choosePreviewFps(this.mRequestedFps, params);
            params.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
            fpsLog = String.format("(%d, %d)", fpsRange[0], fpsRange[1]);
        }
        // Parameters are applied before width, height and buffer size are recorded, so those
        // fields describe what the camera was actually given.
        this.mCamera.setParameters(params);
        int format = params.getPreviewFormat();
        this.mHeight = size.height;
        this.mWidth = size.width;
        String bppLog = setBufferSize(size, format);
        Log.Log(android.util.Log.DEBUG, String.format("cam[%d]: size = %dx%d; format=%d, fps=%s%s", this.mId, this.mWidth, this.mHeight, format, fpsLog, bppLog));
    }

    private String setBufferSize(Camera.Size size, int format) {
        String bppLog = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            int bpp = ImageFormat.getBitsPerPixel(format);
            // Bytes per frame are width times height times bits per pixel, divided by eight:
            // 640x480 at 12 bits per pixel gives 460800. Below Froyo the size stays 0 and the log
            // suffix stays empty.
            this.mDataBufferSize = ((size.width * size.height) * bpp) / 8;
            bppLog = String.format(", bpp=%d", bpp);
        }
        return bppLog;
    }

    private int choosePreviewFpsPreGingerbread(int requestedFps, Camera.Parameters params) {
        List<Integer> options = params.getSupportedPreviewFrameRates();
        // The nearest supported rate wins, and a tie keeps the earlier one; a null list yields 24.
        // Requesting 24 from [15, 30]: 15 is off by 9 and 30 by 6, so 30 is chosen.
        int choice = 24;
        if (options != null) {
            choice = options.get(0);
            int min = Math.abs(choice - requestedFps);
            for (int option : options) {
                int diff = Math.abs(option - requestedFps);
                if (diff < min) {
                    min = diff;
                    choice = option;
                }
            }
        }
        return choice;
    }

    private int[] choosePreviewFps(int requestedFps, Camera.Parameters params) {
        // Supported fps ranges are given in frames per second times 1000, so 24 becomes 24000
        // before comparing.
        requestedFps *= 1000;
        List<int[]> options = params.getSupportedPreviewFpsRange();
        int[] choice = options.get(0);
        int min = fpsDistance(requestedFps, choice);
        // The range with the lowest fpsDistance wins, and ties keep the earlier range.
        for (int[] option : options) {
            if (fpsDistance(requestedFps, option) < min) {
                min = fpsDistance(requestedFps, option);
                choice = option;
            }
        }
        return choice;
    }

    /**
     * Requesting 640x480 (aspect 1.333) from 1280x720, 800x600 and 320x240: 1280x720 is off by
     * 0.444 in aspect; 800x600 matches exactly and takes over with area difference 172800; 320x240
     * also matches, but its area difference of 230400 is larger, so 800x600 is returned.
     */
    private Camera.Size choosePreviewSize(int requestedWidth, int requestedHeight, Camera.Parameters params) {
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        Camera.Size choice = sizes.get(0);
        float reqAspect = aspect(requestedWidth, requestedHeight);
        float minAspectDiff = Math.abs(reqAspect - aspect(choice.width, choice.height));
        int reqArea = requestedWidth * requestedHeight;
        int minAreaDiff = Math.abs(reqArea - (choice.width * choice.height));
        // A closer aspect ratio wins first. Area is compared only between sizes of equal aspect.
        for (Camera.Size size : sizes) {
            float aspectDiff = Math.abs(reqAspect - aspect(size.width, size.height));
            if (aspectDiff < minAspectDiff) {
                minAspectDiff = aspectDiff;
                minAreaDiff = Math.abs(reqArea - (size.width * size.height));
                choice = size;
            } else if (aspectDiff == minAspectDiff) {
                int areaDiff = Math.abs(reqArea - (size.width * size.height));
                if (areaDiff < minAreaDiff) {
                    minAreaDiff = areaDiff;
                    choice = size;
                }
            }
        }
        return choice;
    }

    private float aspect(int w, int h) {
        // Casting before dividing keeps the fraction; 640 / 480 in int math would give 1.
        return (float) w / h;
    }

    /**
     * Adds each end's distance from the target. For 24000, range [15000, 30000] scores 9000 + 6000
     * = 15000 and [24000, 24000] scores 0, so narrow ranges centred on the target win.
     */
    private int fpsDistance(int target, int[] range) {
        int min = Math.abs(target - range[0]);
        int max = Math.abs(range[1] - target);
        return min + max;
    }

    Camera getCamera() {
        return this.mCamera;
    }

    /**
     * The buffer is allocated at mDataBufferSize on the first call and returned unchanged on later
     * calls, including after reopen.
     */
    byte[] getBuffer() {
        if (this.mDataBuffer == null) {
            this.mDataBuffer = new byte[this.mDataBufferSize];
        }
        return this.mDataBuffer;
    }

    int getWidth() {
        return this.mWidth;
    }

    int getHeight() {
        return this.mHeight;
    }

    int getId() {
        return this.mId;
    }

    public void setPreviewCallback(Camera.PreviewCallback cb) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            this.mCamera.setPreviewCallback(cb);
            return;
        }
        // From Froyo on, one buffer is queued. The camera fills only queued buffers, so each
        // frame's buffer has to be handed back through addCallbackBuffer for frames to keep
        // arriving.
        this.mCamera.addCallbackBuffer(getBuffer());
        this.mCamera.setPreviewCallbackWithBuffer(cb);
    }

    /**
     * The callback is cleared through the same API that set it at this SDK level before the camera
     * is released. After release, mCamera cannot be used until reopen runs.
     */
    void release() {
        this.mCamera.stopPreview();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            this.mCamera.setPreviewCallback(null);
        } else {
            this.mCamera.setPreviewCallbackWithBuffer(null);
        }
        this.mCamera.release();
    }

    /**
     * open puts a fresh Camera into mCamera, so configuration and the callback must be applied
     * again before startPreview.
     */
    void reopen(Camera.PreviewCallback cb) {
        open();
        configureCameraParams();
        setPreviewCallback(cb);
        this.mCamera.startPreview();
    }
}
