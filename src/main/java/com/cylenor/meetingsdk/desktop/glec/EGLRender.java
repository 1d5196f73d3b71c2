/*
 * Runs a fixed-rate loop on its own thread that copies the newest frame of a SurfaceTexture onto
 * an encoder's input surface. The constructor blocks until EGL and the texture are set up on that
 * thread, then starts the loop. onFrameAvailable only raises a flag, and each tick latches a new
 * image if one came in. Otherwise it redraws the previous one, so the encoder still gets frames at
 * the set rate. stop() ends the loop and frees the GL objects on the same thread that made them.
 */
package com.cylenor.meetingsdk.desktop.glec;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.cylenor.opengles.render.OriginalRenderDrawer;
import com.cylenor.opengles.util.GlesUtil;
import com.cylenor.util.L;

import java.util.concurrent.CountDownLatch;

/**
 * Copies the frames of a decode surface (what a virtual display shows) onto an encoder's input
 * surface at a steady frame rate, on its own thread with its own EGL context. After each frame
 * it calls onFrameCallBack.onUpdate, where the caller drains the encoder. It starts when made.
 */
public class EGLRender implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * onUpdate runs on the render thread after each frame has been swapped onto the encoder
     * surface.
     */
    public interface onFrameCallBack {
        void onUpdate();
    }

    private final int width;
    private final int height;
    /**
     * Integer division, for example fps 30 gives 33 ms. An fps of 0 or below is treated as 1,
     * which gives 1000 ms.
     */
    private final long frameIntervalMs;
    private final HandlerThread thread;
    private final Handler handler;
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private OriginalRenderDrawer drawer;
    private SurfaceTexture decodeTexture;
    private Surface decodeSurface;
    private final float[] mtx = new float[16];
    private volatile boolean frameAvailable;
    /**
     * Set false by stop() from another thread, and read by the loop on the render thread.
     */
    private volatile boolean running = true;
    /**
     * Can be set from any thread. The loop reads it once per tick into a local.
     */
    private volatile onFrameCallBack callBack;

    public EGLRender(final Surface encoderSurface, int width, int height, int fps) {
        this.width = width;
        this.height = height;
        frameIntervalMs = 1000 / Math.max(fps, 1);
        thread = new HandlerThread("EGLRender");
        thread.start();
        handler = new Handler(thread.getLooper());
        // Lets the constructor wait until setUp has run, so getDecodeSurface() afterwards returns
        // the surface it built, or null if setUp threw.
        final CountDownLatch ready = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    setUp(encoderSurface);
                } catch (Exception e) {
                    L.e("EGLRender->setUp->" + e.toString());
                }
                // Outside the try, so a failed setup still releases the waiting constructor.
                ready.countDown();
            }
        });
        try {
            ready.await();
        } catch (InterruptedException e) {
            // Keeps the interrupt flag. The constructor then goes on without waiting, so setup may
            // not have finished yet.
            Thread.currentThread().interrupt();
        }
        // Queued after the setup task on the same looper, so the first tick always runs after
        // setUp.
        handler.post(frame);
    }

    private void setUp(Surface encoderSurface) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        EGLConfig config = GlesUtil.recordableConfig(display);
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreateWindowSurface(display, config, encoderSurface, new int[]{EGL14.EGL_NONE}, 0);
        // The context stays current on this thread for its whole life, and every later GL call is
        // posted to this thread.
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
        int textureId = GlesUtil.createCameraTexture();
        drawer = new OriginalRenderDrawer();
        drawer.create();
        drawer.surfaceChangedSize(0, 0, width, height);
        drawer.setInputTextureId(textureId);
        drawer.setIsDeskMap(true);
        decodeTexture = new SurfaceTexture(textureId);
        // The producer's buffers match the encoder size, so the copy needs no scaling.
        decodeTexture.setDefaultBufferSize(width, height);
        // Passing handler makes the listener fire on the render thread.
        decodeTexture.setOnFrameAvailableListener(this, handler);
        decodeSurface = new Surface(decodeTexture);
    }

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            try {
                // Without a new frame the texture and mtx keep their last contents, and that
                // picture is encoded again.
                if (frameAvailable) {
                    frameAvailable = false;
                    // Needs the context made current in setUp, which is why this only runs on the
                    // render thread.
                    decodeTexture.updateTexImage();
                    decodeTexture.getTransformMatrix(mtx);
                }
                drawer.draw(System.nanoTime(), mtx);
                // Each encoded frame is stamped with the time it was drawn.
                EGLExt.eglPresentationTimeANDROID(display, eglSurface, System.nanoTime());
                EGL14.eglSwapBuffers(display, eglSurface);
                onFrameCallBack cb = callBack;
                if (cb != null) {
                    cb.onUpdate();
                }
            } catch (Exception e) {
                L.e("EGLRender->frame->" + e.toString());
            }
            // Rescheduled even after an exception. The delay counts from the end of this tick, so
            // the real period is the draw time plus frameIntervalMs.
            handler.postDelayed(this, frameIntervalMs);
        }
    };

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameAvailable = true;
    }

    public void setCallBack(onFrameCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * The surface to render what should be encoded into.
     */
    public Surface getDecodeSurface() {
        return decodeSurface;
    }

    public void stop() {
        // The next tick sees this and stops rescheduling.
        running = false;
        // The GL objects are freed on the render thread, where the context is current. The task is
        // posted before quitSafely so that it still runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (decodeSurface != null) {
                    decodeSurface.release();
                    decodeTexture.release();
                }
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, eglSurface);
                EGL14.eglDestroyContext(display, context);
            }
        });
        // quitSafely runs messages already due, such as the release above, and drops the delayed
        // frame tick.
        thread.quitSafely();
    }
}
