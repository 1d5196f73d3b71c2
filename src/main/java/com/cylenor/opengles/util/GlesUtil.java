package com.cylenor.opengles.util;

import android.opengl.GLES20;

/**
 * GL objects of the desktop pipeline.
 */
public class GlesUtil {

    public static int createFrameBuffer() {
        int[] fb = new int[1];
        GLES20.glGenFramebuffers(1, fb, 0);
        return fb[0];
    }

    public static int createCameraTexture() {
        return com.cylenor.videomodule.opengl.util.GlesUtil.createCameraTexture();
    }
}
