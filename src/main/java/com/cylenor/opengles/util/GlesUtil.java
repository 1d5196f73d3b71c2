/*
 * Small EGL and GLES helpers: a framebuffer name, a config for recordable surfaces, and the OES
 * texture that the video module's helper makes.
 */
package com.cylenor.opengles.util;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.GLES20;

/**
 * GL objects of the desktop pipeline.
 */
public class GlesUtil {

    public static int createFrameBuffer() {
        int[] fb = new int[1];
        // This only generates a name. The caller binds it and attaches a texture.
        GLES20.glGenFramebuffers(1, fb, 0);
        return fb[0];
    }

    /**
     * Initializes the display and picks an RGB888 GLES 2 config whose surfaces an encoder can
     * record.
     */
    public static EGLConfig recordableConfig(EGLDisplay display) {
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(display, new int[]{
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE}, 0, configs, 0, 1, count, 0);
        // Only one config is requested. If none matches, count stays 0 and configs[0] stays null.
        return configs[0];
    }

    public static int createCameraTexture() {
        return com.cylenor.videomodule.opengl.util.GlesUtil.createCameraTexture();
    }
}
