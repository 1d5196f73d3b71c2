package com.cylenor.videomodule.opengl.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.cylenor.videomodule.h264.EncoderH264CallBack;
import com.cylenor.videomodule.opengl.filter.AFilter;
import com.cylenor.videomodule.opengl.filter.OesFilter;
import com.cylenor.videomodule.opengl.record.video.EncoderRenderer;
import com.cylenor.videomodule.opengl.util.GlesUtil;
import com.cylenor.videomodule.util.Camera1;
import com.cylenor.videomodule.util.CameraUtil;
import com.cylenor.videomodule.util.L;
import com.cylenor.videomodule.util.OnFrameAvailableListener;

/**
 * The local camera: its preview goes into an OES texture that is drawn into the own tile of the
 * meeting picture and into the H.264 encoder. While paused the camera is closed and a card with
 * the user's name is drawn and encoded in its place. The GL calls run on the caller's GL thread.
 */
public class CameraRenderer {
    private final Context context;
    private final String title;
    private int encoderW;
    private int encoderH;
    private int frameW;
    private int frameH;
    private SurfaceTexture cameraTexture;
    private AFilter cameraFilter;
    private AFilter titleFilter;
    private EncoderRenderer encoderRenderer;
    private EncoderH264CallBack encoderH264CallBack;
    private OnFrameAvailableListener onFrameAvailableListener;
    private CameraUtil camera;
    private volatile boolean frameAvailable;
    private volatile boolean paused;

    public CameraRenderer(Context context, String title, int encoderW, int encoderH) {
        this.context = context;
        this.title = title;
        this.encoderW = encoderW;
        this.encoderH = encoderH;
    }

    public void setOnFrameAvailableListener(OnFrameAvailableListener listener) {
        onFrameAvailableListener = listener;
    }

    public void setEncoderH264CallBack(EncoderH264CallBack callBack) {
        encoderH264CallBack = callBack;
        if (encoderRenderer != null) {
            encoderRenderer.setEncoderH264CallBack(callBack);
        }
    }

    /**
     * Builds the GL side, again after each new EGL context; an open camera is moved onto the new
     * texture.
     */
    public void onSurfaceCreated() {
        int cameraTextureId = GlesUtil.createCameraTexture();
        SurfaceTexture old = cameraTexture;
        cameraTexture = new SurfaceTexture(cameraTextureId);
        cameraTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                frameAvailable = true;
                if (onFrameAvailableListener != null) {
                    onFrameAvailableListener.onFrameAvailable(null);
                }
            }
        });
        cameraFilter = new OesFilter(context.getResources());
        cameraFilter.create();
        cameraFilter.setTextureId(cameraTextureId);
        titleFilter = new AFilter(context.getResources());
        titleFilter.create();
        titleFilter.setTextureId(createTitleTexture());
        if (encoderRenderer != null) {
            encoderRenderer.release();
        }
        try {
            encoderRenderer = new EncoderRenderer(encoderW, encoderH);
            encoderRenderer.setEncoderH264CallBack(encoderH264CallBack);
        } catch (Exception e) {
            L.e("CameraRenderer->onSurfaceCreated->encoder:" + e.toString());
            encoderRenderer = null;
        }
        if (old != null) {
            old.release();
            if (camera != null && !paused) {
                closeCamera();
                try {
                    openCamera();
                } catch (Exception e) {
                    L.e("CameraRenderer->onSurfaceCreated->reopen:" + e.toString());
                }
            }
        }
    }

    private int createTitleTexture() {
        Bitmap bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF1E476A);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(48);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(title == null ? "" : title, 320, 196, paint);
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        bitmap.recycle();
        return tex[0];
    }

    /**
     * The size of the frame the tile is drawn in; tiles are kept inside it.
     */
    public void onSurfaceChanged(int width, int height) {
        frameW = width;
        frameH = height;
    }

    public void openCamera() throws Exception {
        if (camera == null) {
            camera = new Camera1(context, cameraTexture);
        }
        camera.setEncodeSize(encoderW, encoderH);
        camera.openCamera();
        paused = false;
    }

    /**
     * Paused, the camera is closed and the name card is sent instead; resumed, it reopens.
     */
    public void pauseCamera(boolean isPause) {
        paused = isPause;
        if (camera == null) {
            return;
        }
        try {
            if (isPause) {
                camera.closeCamera();
            } else {
                camera.openCamera();
            }
        } catch (Exception e) {
            L.e("CameraRenderer->pauseCamera(" + isPause + ")->" + e.toString());
            paused = true;
        }
    }

    public void closeCamera() {
        if (camera != null) {
            camera.closeCamera();
            camera.destroy();
            camera = null;
        }
    }

    public void switchCamera() {
        if (camera != null && !paused) {
            camera.changeCamera();
        }
    }

    public void destroy() {
        closeCamera();
        if (encoderRenderer != null) {
            encoderRenderer.release();
            encoderRenderer = null;
        }
        if (cameraTexture != null) {
            cameraTexture.release();
            cameraTexture = null;
        }
    }

    /**
     * On the GL thread: restarts the encoder at the size the server asks for.
     */
    public void adjustCodecSize(int width, int height) {
        encoderW = width;
        encoderH = height;
        if (camera != null) {
            camera.setEncodeSize(width, height);
        }
        if (encoderRenderer != null) {
            encoderRenderer.resize(width, height);
        }
    }

    public void adjustCodecParameter(int bitrate, int res) {
        if (encoderRenderer != null) {
            encoderRenderer.adjustCodecParameter(bitrate, res);
        }
    }

    /**
     * Draws the camera, or the name card while paused, into the tile (x, y, w, h) of the frame,
     * then encodes the same picture.
     */
    public void onDrawFrame(int x, int y, int w, int h) {
        if (cameraTexture == null) {
            return;
        }
        if (frameAvailable) {
            frameAvailable = false;
            cameraTexture.updateTexImage();
        }
        AFilter filter = paused ? titleFilter : cameraFilter;
        if (w > 0 && h > 0 && (frameW == 0 || (x < frameW && y < frameH))) {
            GLES20.glViewport(x, y, w, h);
            filter.draw();
        }
        if (encoderRenderer != null) {
            encoderRenderer.draw(filter);
        }
    }
}
