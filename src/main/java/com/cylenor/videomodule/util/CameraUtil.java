/*
 * Base for the camera drivers: holds the encode and preview sizes, an optional started-preview
 * callback, and the camera index shared by all instances.
 */
package com.cylenor.videomodule.util;

import android.util.Size;

public abstract class CameraUtil {


    /**
     * Both default to 1920x1080; Camera1 overwrites them.
     */
    protected Size encodeSize = new Size(1920, 1080);
    protected Size previewSize = new Size(1920, 1080);

    protected OpenCameraCallback openCameraCallback;

    public void setOpenCameraCallback(OpenCameraCallback openCameraCallback) {
        this.openCameraCallback = openCameraCallback;
    }

    /**
     * Static and public, so every instance shares one index; Camera1 reads and writes it, and
     * Camera2 keeps its own string id.
     */
    public static int mCameraID = 1;

    public abstract void openCamera() throws Exception;

    public abstract void closeCamera();

    public abstract Size getPreviewSize();

    public abstract String getCameraId();

    public abstract void changeCamera();

    public abstract void setEncodeSize(int width, int height);

    public abstract void destroy();

    public interface OpenCameraCallback {
        /**
         * Camera1 calls it with 0 and the chosen preview size.
         */
        void openCameraResult(int i, int width, int height);
    }

}
