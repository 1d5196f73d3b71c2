/*
 * Returns a new identity 4x4 matrix on each call, so callers may change it freely.
 */
package com.cylenor.opengles.util;

import android.opengl.Matrix;

public class MatrixUtils {

    /**
     * The identity transform.
     */
    public static float[] getOriginalMatrix() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        return m;
    }
}
