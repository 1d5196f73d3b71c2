/*
 * Wraps a VideoEncoder's input surface in an EGL window surface that shares the caller's display
 * and context, so filters built in that context can draw straight into encoder frames. draw()
 * switches to the encoder surface, renders, stamps the frame and swaps, then returns to the
 * caller's surfaces. resize() and release() tear the window surface down before they reset or
 * release the encoder.
 */
package com.cylenor.videomodule.opengl.record.video;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import com.cylenor.videomodule.h264.EncoderH264CallBack;
import com.cylenor.videomodule.h264.VideoEncoder;
import com.cylenor.videomodule.opengl.filter.AFilter;
import com.cylenor.videomodule.util.L;

import java.io.IOException;

/**
 * Feeds a VideoEncoder from GL: an EGL window surface on the encoder's input surface, in the GL
 * context current on the calling thread, into which draw() renders a filter once per frame.
 * Every call runs on that GL thread.
 */
public class EncoderRenderer {
    private final VideoEncoder encoder;
    /**
     * The encoder frame size. draw() sets the viewport to it, and resize() updates it.
     */
    private int width;
    private int height;
    /**
     * Taken from the current context in createSurface. While surface is EGL_NO_SURFACE, draw()
     * returns at once.
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    public EncoderRenderer(int width, int height) throws IOException {
        this.width = width;
        this.height = height;
        encoder = new VideoEncoder(width, height);
        createSurface(encoder.getInputSurface());
    }

    public void setEncoderH264CallBack(EncoderH264CallBack callBack) {
        encoder.setOnEnCodeAvailableCallBack(callBack);
    }

    private void createSurface(Surface input) {
        if (input == null) {
            return;
        }
        display = EGL14.eglGetCurrentDisplay();
        EGLContext context = EGL14.eglGetCurrentContext();
        int[] configId = new int[1];
        // eglMakeCurrent in draw() only accepts a surface whose config suits the caller's context,
        // so the context's own config id is looked up and chosen again.
        EGL14.eglQueryContext(display, context, EGL14.EGL_CONFIG_ID, configId, 0);
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE}, 0,
                configs, 0, 1, count, 0);
        surface = EGL14.eglCreateWindowSurface(display, configs[0], input, new int[]{EGL14.EGL_NONE}, 0);
        // On failure the surface stays EGL_NO_SURFACE, so later draws are skipped instead of
        // failing.
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            L.e("EncoderRenderer->createSurface->eglError:" + EGL14.eglGetError());
            surface = EGL14.EGL_NO_SURFACE;
        }
    }

    private void destroySurface() {
        if (surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, surface);
            surface = EGL14.EGL_NO_SURFACE;
        }
    }

    /**
     * Renders the filter as one encoder frame, then puts the caller's surfaces back.
     */
    public void draw(AFilter filter) {
        if (surface == EGL14.EGL_NO_SURFACE) {
            return;
        }
        // The caller's surfaces and context are saved so the last eglMakeCurrent can return to
        // them.
        EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext context = EGL14.eglGetCurrentContext();
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            return;
        }
        // This is set after the switch to the encoder surface. A filter that has its own setSize
        // replaces it inside draw().
        GLES20.glViewport(0, 0, width, height);
        filter.draw();
        // Stamps the frame with the monotonic clock in nanoseconds before the swap hands it to the
        // encoder.
        EGLExt.eglPresentationTimeANDROID(display, surface, System.nanoTime());
        EGL14.eglSwapBuffers(display, surface);
        EGL14.eglMakeCurrent(display, drawSurface, readSurface, context);
    }

    /**
     * Restarts the encoder at a new size, on a new input surface.
     */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        // The old window surface is bound to the old input surface, so it is destroyed before
        // reset. If reset gives no input surface, draws are skipped.
        destroySurface();
        createSurface(encoder.reset(width, height));
    }

    public void adjustCodecParameter(int bitrate, int res) {
        encoder.adjustCodecParameter(bitrate, res);
    }

    public void release() {
        // The EGL surface goes first, while the encoder input surface it draws into still exists.
        destroySurface();
        encoder.release();
    }
}
