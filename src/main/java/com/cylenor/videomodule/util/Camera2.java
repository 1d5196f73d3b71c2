/*
 * Streams a camera preview into a given SurfaceTexture through the camera2 API. The device and
 * session callbacks run on a handler thread that the constructor starts. openCamera returns once
 * the open request is sent; onOpened then builds a preview request and creates a capture session
 * on a Surface over the texture. The repeating request starts when that session is configured. The
 * camera id is a string kept in this class, separate from the shared id in CameraUtil.
 * setPreviewSize picks a supported output size near a requested one and sizes the texture buffer
 * to it, and destroy closes the camera and ends the handler thread.
 */
package com.cylenor.videomodule.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class Camera2 extends CameraUtil {
    /**
     * Defaults to "1"; the constructor replaces it with the last index the legacy API counts.
     */
    private String cameraID = "1";
    private SurfaceTexture surfaceTexture;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCameraSession;
    /** The latest open request; a device that opens for an earlier one is closed at once. */
    private volatile CameraDevice.StateCallback openRequest;
    private Handler mCameraHandler;
    private HandlerThread mCameraThread;
    private Context context;

    /**
     * Built in onOpened and used by the session's onConfigured callback.
     */
    private CaptureRequest.Builder mPreViewBuilder;

    private int width;
    private int height;


    public Camera2(Context context, SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
        this.context = context;

        int cameraCnt = Camera.getNumberOfCameras();
        L.i("Camera2->-----------cameraCnt=" + cameraCnt);
        // Ends on the highest index, e.g. "1" for two cameras; with no cameras the default "1"
        // stays.
        for (int i = 0; i < cameraCnt; i++) {
            cameraID = "" + i;
        }
        L.i("Camera2->-----------cameraCnt=" + cameraCnt + " cameraID:" + cameraID);

        // The returned sizes are not kept; the call logs them.
        getPreviewSize(context, cameraID);
        startCameraThread();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected Size[] getPreviewSize(Context context, String mCameraID) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            //获得相机特征
            CameraCharacteristics mCameraCharacteristics = manager.getCameraCharacteristics(mCameraID);
            StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            //获得预览尺寸
            Size[] outputSizes = map.getOutputSizes(SurfaceTexture.class);
            for (int i = 0; i < outputSizes.length; i++) {
                L.e("i:" + outputSizes[i] + "  " + (outputSizes[i].getHeight() * 1f / outputSizes[i].getWidth()));
            }
            return outputSizes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets the texture buffer to the supported size nearest the request and returns that size.
     * Returns null when there is no texture; when no sizes are listed, it sets the buffer to the
     * request as given and returns null.
     */
    public Size setPreviewSize(int requestedWidth, int requestedHeight) {
        L.e("Camera2->setPreviewSize:" + requestedWidth + "_" + requestedHeight);
        Size[] outputSizes = getPreviewSize(context, cameraID);

        if (outputSizes == null || outputSizes.length < 1) {
            if (this.surfaceTexture != null) {
                this.surfaceTexture.setDefaultBufferSize(requestedWidth, requestedHeight);
            }
            L.e("Camera2->not find outputSizes  so  setPreviewSize:" + requestedWidth + "_" + requestedHeight);
            return null;
        }

        // The target is in landscape order, but the ratio uses the request's own order. A request
        // of 1080x1920 targets 1920x1080 with ratio 0.5625, so no landscape size is collected and
        // the third pass decides.
        int width = Math.max(requestedWidth, requestedHeight);
        int height = Math.min(requestedWidth, requestedHeight);
        float encodeRatio = requestedWidth * 1f / requestedHeight;
        Size result = null;
        List<Size> resultList = new ArrayList<>();
        for (int i = 0; i < outputSizes.length; i++) {
            // Same passes as Camera1.checkPreviewSize, but the target is always the request, with
            // no 1920x1080 override.
            if (outputSizes[i].getWidth() > 1920 && outputSizes[i].getHeight() > 1080) {
                // larger than 1080p in both dimensions: skip
            } else if (outputSizes[i].getWidth() == width && outputSizes[i].getHeight() == height) {
                result = outputSizes[i];
                break;
            } else {
                float widthHeightRatio = outputSizes[i].getWidth() * 1f / outputSizes[i].getHeight();
                if (encodeRatio == widthHeightRatio) {
                    resultList.add(outputSizes[i]);
                }
            }
        }
        L.e("Camera2->1 result:" + result);

        // Smallest same-ratio size covering the target, else the widest one.
        if (result == null && resultList.size() > 0) {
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
                if (size.getWidth() >= width && size.getHeight() >= height) {
                    result = size;
                    break;
                }
            }
            if (result == null) {
                result = resultList.get(resultList.size() - 1);
            }
        }
        L.e("Camera2->2 result:" + result);

        // Nearest size by shared width or height. Example: target 1280x720 with 640x480, 1280x800
        // and 1600x1200 listed gives 1280x800, since the width match sets the flag and 1600x1200
        // then cannot win.
        if (result == null) {
            Size min = outputSizes[0];
            boolean flag = false;
            for (Size size : outputSizes) {
                try {
                    if (size.getWidth() == width) {
                        flag = true;
                        if (Math.abs(min.getHeight() - height) > Math.abs(size.getHeight() - height)) {
                            min = size;
                        }
                    } else if (size.getHeight() == height) {
                        flag = true;
                        if (Math.abs(min.getWidth() - width) > Math.abs(size.getWidth() - width)) {
                            min = size;
                        }
                    } else if (!flag && Math.abs(min.getWidth() - width) > Math.abs(size.getWidth() - width) && Math.abs(min.getHeight() - height) > Math.abs(size.getHeight() - height)) {
                        min = size;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            result = min;
        }

        L.e("Camera2->3 result:" + result);
        if (this.surfaceTexture != null) {
            if (result != null) {
                L.e("Camera2->use result:" + result);
                // Camera2 sizes the Surface from the texture's default buffer size when the
                // session is created, so this has to run before openCamera.
                this.surfaceTexture.setDefaultBufferSize(result.getWidth(), result.getHeight());
                return new Size(result.getWidth(), result.getHeight());
            } else {
                L.e("Camera2->use result:" + width + "x" + height);
                this.surfaceTexture.setDefaultBufferSize(width, height);
                return new Size(width, height);
            }
        } else {
            return null;
        }
    }

    private void startCameraThread() {
        // Camera and session callbacks and the repeating request all run on this thread's looper.
        mCameraThread = new HandlerThread("CameraThread");
        mCameraThread.start();
        mCameraHandler = new Handler(mCameraThread.getLooper());
    }

    /**
     * Closes any open camera, checks the CAMERA permission and sends an asynchronous open. It
     * throws when the permission is missing or the open request fails at once; later errors are
     * only logged by the callbacks.
     */
    @Override
    @SuppressLint("MissingPermission")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public synchronized void openCamera() throws Exception {
        L.e("Camera2->openCamera->------1-----");
        closeCamera();
        L.e("Camera2->openCamera->------2-----");
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            L.e("Camera2->openCamera->------3 no permission-----");
            throw new Exception("no Camera permission");
        } else {
            try {
                L.e("Camera2->openCamera->------3-----cameraID:" + cameraID + " mCameraHandler:" + mCameraHandler);
                // Assigning openRequest marks this callback as the current one. closeCamera or a
                // later openCamera replaces it, and a device that opens for a replaced request is
                // closed in onOpened.
                manager.openCamera(cameraID, openRequest = new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(@NonNull CameraDevice camera) {
                        L.e("Camera2->openCamera->------onOpened-----");
                        if (this != openRequest) {
                            camera.close();
                            return;
                        }
                        mCameraDevice = camera;
                        try {
                            // A failure anywhere in this setup is logged and leaves the device
                            // stored with no session.
                            Range<Integer>[] fpsRanges = manager.getCameraCharacteristics(cameraID)
                                    .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

                            mPreViewBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                            mPreViewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                            mPreViewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            mPreViewBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_FAST);

                            // Caps auto-exposure at 20 fps, matching the 20 fps that Camera1
                            // requests: the advertised range with the highest top up to 20.
                            Range<Integer> fps = null;
                            for (int i = 0; fpsRanges != null && i < fpsRanges.length; i++) {
                                // Example: with ranges [15,15], [7,20], [20,20] and [15,30], the
                                // result is [7,20]. The strict comparison keeps the first range
                                // reaching 20, and [15,30] is above the cap.
                                if (fpsRanges[i].getUpper() <= 20 && (fps == null || fpsRanges[i].getUpper() > fps.getUpper())) {
                                    fps = fpsRanges[i];
                                }
                            }
                            // When no range tops out at 20 or below, the template's default range
                            // stays.
                            if (fps != null) {
                                mPreViewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps);
                            }
                            // The texture passed to the constructor is both the request target and
                            // the session's only output.
                            Surface surface = new Surface(surfaceTexture);
                            mPreViewBuilder.addTarget(surface);
                            L.e("Camera2->openCamera->------createCaptureSession-----");
                            mCameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
                                @Override
                                public void onConfigured(@NonNull CameraCaptureSession session) {
                                    // Stored so that closeCamera can close it before the device.
                                    mCameraSession = session;
                                    try {
                                        L.e("Camera2->openCamera->------createCaptureSession-----onConfigured->");
                                        // No capture callback is given; frames go only to the
                                        // texture.
                                        session.setRepeatingRequest(mPreViewBuilder.build(), null, mCameraHandler);
                                    } catch (Exception e) {
                                        L.e("Camera2->openCamera->onConfigured-----------e:" + e.toString());
                                    }
                                }

                                @Override
                                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                                    L.e("Camera2->openCamera->onConfigureFailed-----------");
                                }
                            }, mCameraHandler);

                        } catch (Exception e) {
                            e.printStackTrace();
                            L.e("Camera2->openCamera->onConfigured-----------CameraAccessException:" + e.toString());
                        }
                    }

                    @Override
                    public void onDisconnected(@NonNull CameraDevice camera) {
                        // Only logged; the device stays in mCameraDevice until closeCamera.
                        L.e("Camera2->openCamera->onDisconnected:" + camera);

                    }

                    @Override
                    public void onError(@NonNull CameraDevice camera, int error) {
                        L.e("Camera2->openCamera->onError:" + camera.getId() + " i:" + error);

                    }
                }, mCameraHandler);

            } catch (Exception e) {
                e.printStackTrace();
                L.e("Camera2->openCamera-> e:" + e.toString());
                throw e;
            }
        }

    }

    @Override
    public void closeCamera() {
        L.e("Camera2->closeCamera->1");
        openRequest = null;
        try {
            if (mCameraSession != null) {
                mCameraSession.close();
                mCameraSession = null;
            }
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            L.e("Camera2->closeCamera-> e:" + e.toString());
            throw new RuntimeException(
                    "Interrupted while trying to lock camera closing.", e);
        }

        L.e("Camera2->closeCamera-> 3 end");
    }

    @Override
    public String getCameraId() {
        return cameraID;
    }

    @Override
    public synchronized void changeCamera() {
        // Flips between "0" and "1" only; any other id stays, and the same camera reopens.
        // openCamera runs on the calling thread, and its exceptions are dropped here.
        if (cameraID.equals("1")) {
            cameraID = "0";
        } else if (cameraID.equals("0")) {
            cameraID = "1";
        }
        try {
            openCamera();
        } catch (Exception e) {

        }
    }

    @Override
    public void setEncodeSize(int width, int height) {
    }

    @Override
    public Size getPreviewSize() {
        return null;
    }

    @Override
    public void destroy() {
        L.e("Camera2->destroy->2");
        closeCamera();
        // Lets the handler thread finish its queued messages and waits for it; if the wait is
        // interrupted, the thread fields keep their values.
        if (mCameraThread != null) {
            mCameraThread.quitSafely();
            try {
                mCameraThread.join();
                mCameraThread = null;
                mCameraHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }
}
