/*
 * Renders an external OES texture through a one-pass shader into its own RGBA texture, sized to
 * the target area. With a GL context current, callers run create() once and then
 * surfaceChangedSize() before any draw(), because draw() uses the program handles and the viewport
 * those two set. The input texture and the desk-map flag may change between frames. The output
 * texture belongs to this drawer and is replaced on each size change.
 */
package com.cylenor.opengles.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.cylenor.videomodule.opengl.util.GlesUtil;

import java.nio.FloatBuffer;

/**
 * Copies a SurfaceTexture frame (an OES texture) unchanged into a 2D texture of the output size.
 * For a desktop mirror the frame's own transform is applied, which crops the decoder's padding and
 * sets the picture upright.
 */
public class OriginalRenderDrawer extends BaseRenderDrawer {
    /**
     * Each vertex gets only two vCoord components, so GL fills z with 0 and w with 1. That w of 1
     * lets the translation part of uTexMatrix shift the coordinates.
     */
    private static final String VERTEX =
            "attribute vec4 vPosition;\n" +
            "attribute vec4 vCoord;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "  gl_Position = vPosition;\n" +
            "  textureCoordinate = (uTexMatrix * vCoord).xy;\n" +
            "}\n";
    private static final String FRAGMENT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES vTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(vTexture, textureCoordinate);\n" +
            "}\n";
    /**
     * The corners run in strip order: bottom left, bottom right, top left, top right. coord gives
     * the same corners in texture space, so the identity matrix maps the picture unflipped.
     */
    private final FloatBuffer position = GlesUtil.floatBuffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    private final FloatBuffer coord = GlesUtil.floatBuffer(new float[]{0, 0, 1, 0, 0, 1, 1, 1});
    private final float[] identity = new float[16];
    private int program;
    private int hPosition;
    private int hCoord;
    private int hMatrix;
    private int hTexture;
    private int inputTextureId;
    private int outputTextureId;
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean isDeskMap;

    public void create() {
        program = GlesUtil.createProgram(VERTEX, FRAGMENT);
        hPosition = GLES20.glGetAttribLocation(program, "vPosition");
        hCoord = GLES20.glGetAttribLocation(program, "vCoord");
        hMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix");
        hTexture = GLES20.glGetUniformLocation(program, "vTexture");
        Matrix.setIdentityM(identity, 0);
    }

    /**
     * The area drawn; the output texture is (re)made at this size.
     */
    public void surfaceChangedSize(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // 0 means there is no texture yet, since GL never hands out name 0. Otherwise the old
        // texture is freed, so repeated resizes don't leave textures behind.
        if (outputTextureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{outputTextureId}, 0);
        }
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        // null data only allocates storage. The contents stay undefined until a draw fills them.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        outputTextureId = tex[0];
    }

    public void setInputTextureId(int textureId) {
        inputTextureId = textureId;
    }

    /**
     * true: apply the frame's transform; false: take the texture as it is.
     */
    public void setIsDeskMap(boolean isDeskMap) {
        this.isDeskMap = isDeskMap;
    }

    @Override
    public int getOutputTextureId() {
        return outputTextureId;
    }

    @Override
    public void draw(long timestamp, float[] mtx) {
        GLES20.glViewport(x, y, width, height);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, inputTextureId);
        // Sampler unit 0 matches the GL_TEXTURE0 chosen above.
        GLES20.glUniform1i(hTexture, 0);
        // A null mtx falls back to identity, so a desk map drawn without a transform is copied as
        // it is.
        GLES20.glUniformMatrix4fv(hMatrix, 1, false, isDeskMap && mtx != null ? mtx : identity, 0);
        GlesUtil.drawQuad(hPosition, position, hCoord, coord);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }
}
