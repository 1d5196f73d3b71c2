/*
 * Drives a device camera through the legacy android.hardware.Camera API and streams its preview
 * into a given SurfaceTexture. openCamera closes any held camera and opens one by the shared
 * static id. If that fails it tries the other id, then every index, and then calls startPreview.
 * startPreview calls checkPreviewSize, which closes and reopens the camera again, picks a
 * supported preview size near the target, and stores it in previewSize before the parameters are
 * applied. The camera handle is a static field, so every instance shares one open camera, and
 * setEncodeSize takes effect only at the next size check.
 */
package com.cylenor.videomodule.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import androidx.annotation.RequiresApi;

import com.cylenor.videomodule.VideoApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class Camera1 extends CameraUtil {
    /**
     * Static, so closeCamera on any instance releases the camera that another instance opened.
     */
    private static Camera mCamera = null;
    private SurfaceTexture surface;

    /**
     * Read once here; startPreview uses it to choose the display orientation.
     */
    private int cameraCnt;

    private Context context;

    private List<Camera.Size> previewSizes;


    public Camera1(Context context, SurfaceTexture surface) {
        this.surface = surface;
        this.context = context;

        // Old fish box units start from a 960x540 encode size instead of the 1920x1080 default set
        // in CameraUtil.
        if (VideoApplication.getInstance().isOldFishBox) {
            encodeSize = new Size(960, 540);
        }

        cameraCnt = Camera.getNumberOfCameras();
        // With a single camera, index 0 is the only valid id, so the static default of 1 is
        // replaced; with more cameras the current id is kept.
        if (cameraCnt == 1) {
            mCameraID = 0;
        }
        L.i("Camera1->-----------cameraCnt=" + cameraCnt + " mCameraID:" + mCameraID);
    }

    /**
     * Synchronized with startPreview, closeCamera and changeCamera, so the open that changeCamera
     * starts on its background thread waits for other calls on the same instance.
     */
    @Override
    @SuppressLint("MissingPermission")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public synchronized void openCamera() throws Exception {
        L.i("Camera1->-----------openCamera    retry close start");
        // Releases any held camera first, so a repeated call starts from nothing open.
        closeCamera();
        L.i("Camera1->-----------openCamera    retry close end");
        try {
            L.i("Camera1->to openCamera=" + mCameraID);
            mCamera = Camera.open(mCameraID);
        } catch (Exception e) {
            L.e("Camera1->openCamera=" + mCameraID + "  failed:" + e.toString());
            e.printStackTrace();
            try {
                // Flips between 0 and 1 only, e.g. a failed id 1 retries 0; any id of 2 or more
                // also retries 0.
                if (mCameraID == 0) {
                    mCameraID = 1;
                } else {
                    mCameraID = 0;
                }
                L.i("Camera1->retry to openCamera=" + mCameraID);
                mCamera = Camera.open(mCameraID);
            } catch (Exception e1) {
                L.i("Camera1->retry to openCamera=" + mCameraID + "  failed:" + e.toString());
            }
        }
        // Both attempts failed: scan every index from 0, keep the first that opens, and write that
        // index back to the shared id.
        if (mCamera == null) {
            int count = Camera.getNumberOfCameras();
            for (int i = 0; i < count; i++) {
                try {
                    mCamera = Camera.open(i);
                } catch (Exception e) {
                    e.printStackTrace();
                    L.i("Camera1->-----------failed to open i=" + i);
                }
                if (mCamera != null) {
                    L.e("Camera1->-----------success to open=" + i + "/" + count);
                    mCameraID = i;
                    break;
                }
            }
            if (mCamera == null) {
                // Reached when no index opens, including when the device reports zero cameras.
                throw new RuntimeException("Camera1->Unable to open camera");
            } else {
                try {
                    startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        } else {
            try {
                startPreview();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }


    }

    /**
     * Configures and starts the preview on the current camera, then reports the size through
     * openCameraCallback. Returns quietly when no camera is open; any failure after that comes out
     * as a RuntimeException.
     */
    public synchronized void startPreview() throws Exception {
        if (mCamera == null) {
            return;
        }
        try {

            // checkPreviewSize releases and reopens mCamera, so the parameters and the mCamera
            // calls after this line use the reopened handle.
            Size size = checkPreviewSize();
            Camera.Parameters parameters = mCamera.getParameters();
            int width = size.getWidth();
            int height = size.getHeight();

            L.i("Camera1->startPreview->width:" + width + " height:" + height);

            parameters.setPreviewSize(width, height);

            // Single-camera devices keep orientation 0; otherwise the display is rotated 90
            // degrees.
            if (cameraCnt == 1) {
                mCamera.setDisplayOrientation(0);
            } else {
                mCamera.setDisplayOrientation(90);
            }

            // Asks for 20 fps; Camera2 caps its exposure frame rate range at the same value.
            parameters.setPreviewFrameRate(20);
            parameters.setRecordingHint(true);

            List<String> suppFocusModes = parameters.getSupportedFocusModes();
            // Continuous video focus is set only when the camera lists it; otherwise the default
            // focus mode stays.
            for (String mode : suppFocusModes) {
                L.i("Camera1->mode:" + mode);
                if (mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    try {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    } catch (Exception e) {
                        L.i("Camera1->mode-->e:" + e.toString());
                        e.printStackTrace();
                    }
                    break;
                }

            }
            L.i("Camera1->----------6");
            // Parameters are applied first, so a size the camera rejects fails here, before the
            // texture is attached and the preview starts.
            mCamera.setParameters(parameters);
            L.i("Camera1->----------7");
            mCamera.setPreviewTexture(surface);
            L.i("Camera1->----------8");
            mCamera.startPreview();

            // Reads back the size the camera actually uses; it is only logged, while the callback
            // reports the chosen size.
            parameters = mCamera.getParameters();
            Camera.Size sizePreview = parameters.getPreviewSize();
            L.i("Camera1->camera startPreview end--("
                    + sizePreview.width + " x " + sizePreview.height + ")");
            if (openCameraCallback != null) {
                // Reports 0 with the chosen width and height, and only after the preview has
                // started.
                openCameraCallback.openCameraResult(0, size.getWidth(), size.getHeight());
            }

        } catch (Exception e) {
            throw new RuntimeException(
                    "Camera1->Unable to open camera:" + e.toString());
        }

    }

    /**
     * Stops and releases the shared camera and clears the handle, so later calls see no open
     * camera; does nothing when none is open. A failure is rethrown as a RuntimeException and
     * leaves mCamera set.
     */
    @Override
    public synchronized void closeCamera() {
        try {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();// 释放摄像头
                mCamera = null;
            }
        } catch (final Exception e) {
            throw new RuntimeException(
                    "Camera1->Interrupted while trying to lock camera closing.", e);
        }
    }

    @Override
    public String getCameraId() {
        // Returns the shared static id as a decimal string, e.g. "0".
        return "" + mCameraID;
    }

    @Override
    public synchronized void changeCamera() {
        // Flips the shared id between 0 and 1 and reopens on a new thread. This returns before the
        // camera is open, and an open failure never reaches the caller.
        if (mCameraID == 0) {
            mCameraID = 1;
        } else {
            mCameraID = 0;
        }
        L.i("Camera1->changeCamera->mCameraID:" + mCameraID);
        try {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        openCamera();
                    } catch (Exception e) {

                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();

            L.e("Camera1->changeCamera->e:" + e.toString());
        }
    }


    @Override
    public Size getPreviewSize() {
        return previewSize;
    }

    /**
     * Reopens the camera by the shared id, lists its supported preview sizes, and picks one in
     * three passes against a target size; the pick is stored in previewSize and returned. Returns
     * 1x1 without touching previewSize when no camera opens, the parameters cannot be read, or the
     * list is empty.
     */
    public Size checkPreviewSize() {
        closeCamera();
        if (mCamera == null) {
            try {
                L.i("Camera1->to openCamera=" + mCameraID);
                mCamera = Camera.open(mCameraID);
            } catch (Exception e) {
                L.e("Camera1->openCamera=" + mCameraID + "  failed:" + e.toString());
                e.printStackTrace();
                try {
                    if (mCameraID == 0) {
                        mCameraID = 1;
                    } else {
                        mCameraID = 0;
                    }
                    L.i("Camera1->retry to openCamera=" + mCameraID);
                    mCamera = Camera.open(mCameraID);
                } catch (Exception e1) {
                    L.i("Camera1->retry to openCamera=" + mCameraID + "  failed:" + e.toString());
                    // Both attempts failed: the id is flipped back, so it ends where it started.
                    if (mCameraID == 0) {
                        mCameraID = 1;
                    } else {
                        mCameraID = 0;
                    }
                }
            }
        }

        if (mCamera == null) {
            return new Size(1, 1);
        }


        Size[] outputSizes;
        try {
            Camera.Parameters cameraParameteres = mCamera.getParameters();
            previewSizes = cameraParameteres.getSupportedPreviewSizes();
            outputSizes = new Size[previewSizes.size()];
            for (int i = 0; i < previewSizes.size(); i++) {
                Camera.Size size = previewSizes.get(i);
                outputSizes[i] = new Size(size.width, size.height);
                L.e("i:" + outputSizes[i] + "  " + outputSizes[i].getHeight() * 1f / outputSizes[i].getWidth());
            }
        } catch (Exception e) {
            return new Size(1, 1);
        }

        if (outputSizes.length < 1) {
            L.e("Camera1->not find outputSizes by mCameraID:" + mCameraID + " retry");
            return new Size(1, 1);
        }

        // Puts the encode size in landscape order: 540x960 gives 960 and 540.
        int encodeWidth = Math.max(encodeSize.getWidth(), encodeSize.getHeight());
        int encodeHeight = Math.min(encodeSize.getWidth(), encodeSize.getHeight());

        int normalWidth = encodeWidth;
        int normalHeight = encodeHeight;
        // Only fish box units aim at the encode size; other devices aim at 1920x1080 whatever the
        // encode size.
        if (!VideoApplication.getInstance().isFishBox) {
            normalWidth = 1920;
            normalHeight = 1080;
        }
        // The ratio uses the reordered size, so a portrait 540x960 matches landscape 16:9 sizes.
        float encodeRatio = encodeWidth * 1f / encodeHeight;
        Size result = null;
        List<Size> resultList = new ArrayList<>();
        for (int i = 0; i < outputSizes.length; i++) {
            // First pass: an exact match with the target wins at once, and other sizes with the
            // encode ratio are collected. Ratios are compared as float quotients, which are equal
            // for equal fractions, e.g. 1280/720 and 960/540.
            if (outputSizes[i].getWidth() > 1920 && outputSizes[i].getHeight() > 1080) {
                // larger than 1080p in both dimensions: skip
            } else if (outputSizes[i].getWidth() == normalWidth && outputSizes[i].getHeight() == normalHeight) {
                result = outputSizes[i];
                break;
            } else {
                float widthHeightRatio = outputSizes[i].getWidth() * 1f / outputSizes[i].getHeight();
                if (encodeRatio == widthHeightRatio) {
                    resultList.add(outputSizes[i]);
                }
            }
        }
        L.e("Camera1->1 result:" + result);

        if (result == null && resultList.size() > 0) {
            // Second pass: sorts the same-ratio sizes by ascending width and takes the smallest
            // that covers the target, else the widest. Example: target 960x540 with 640x360,
            // 1280x720 and 1920x1080 listed gives 1280x720.
            Collections.sort(resultList, new Comparator<Size>() {
                @Override
                public int compare(Size o1, Size o2) {
                    if (o1.getWidth() > o2.getWidth()) {
                        return 1;
                    } else if (o1.getWidth() < o2.getWidth()) {
                        return -1;
                    }
                    return 0;
                }
            });

            for (Size size : resultList) {

                L.e("i---<><><>----" + size);
                if (size.getWidth() >= normalWidth && size.getHeight() >= normalHeight) {
                    result = size;
                    break;
                }
            }
            if (result == null) {
                result = resultList.get(resultList.size() - 1);
            }
        }
        L.e("Camera1->2 result:" + result);

        // Third pass, when no size shares the ratio. Sizes sharing the target width or height win,
        // closest on the other side; before any such size appears, a size replaces the pick only
        // if it is closer on both sides. Example: target 1920x1080 with 640x480, 1920x1200 and
        // 1440x1080 gives 1920x1200. This pass does not skip sizes above 1080p.
        if (result == null) {
            Size min = outputSizes[0];
            boolean flag = false;
            for (Size size : outputSizes) {
                try {
                    if (size.getWidth() == normalWidth) {
                        flag = true;
                        if (Math.abs(min.getHeight() - normalHeight) > Math.abs(size.getHeight() - normalHeight)) {
                            min = size;
                        }
                    } else if (size.getHeight() == normalHeight) {
                        flag = true;
                        if (Math.abs(min.getWidth() - normalWidth) > Math.abs(size.getWidth() - normalWidth)) {
                            min = size;
                        }
                    } else if (!flag && Math.abs(min.getWidth() - normalWidth) > Math.abs(size.getWidth() - normalWidth) && Math.abs(min.getHeight() - normalHeight) > Math.abs(size.getHeight() - normalHeight)) {
                        min = size;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            result = min;
        }

        L.e("Camera1->3 result:" + result);
        if (result != null) {
            L.e("Camera1->use result:" + result);
            // A copy goes into previewSize, which getPreviewSize returns.
            previewSize = new Size(result.getWidth(), result.getHeight());
            return previewSize;
        }
        L.e("Camera1->not't find. use result:" + outputSizes[0]);
        previewSize = outputSizes[0];
        return previewSize;
    }


    @Override
    public synchronized void setEncodeSize(int width, int height) {
        L.e("Camera1->setPreviewSize:" + width + "_" + height + " by mCameraID:" + mCameraID);
        if (VideoApplication.getInstance().isOldFishBox) {
            if (width >= 1280) {
                height = height * 960 / width;
                width = 960;
            }
            L.e("Camera1->old fish box setPreviewSize:" + width + "_" + height + " by mCameraID:" + mCameraID);

            encodeSize = new Size(width, height);
        } else {
            encodeSize = new Size(width, height);
        }
    }

    @Override
    public void destroy() {
        L.e("Camera1->destroy->2");
        // Logs the calling stack before releasing the camera.
        L.i("Camera1->destroy\n" + Log.getStackTraceString(new Throwable()));
        closeCamera();
    }

}
