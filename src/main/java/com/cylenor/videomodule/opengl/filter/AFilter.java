package com.cylenor.videomodule.opengl.filter;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.cylenor.videomodule.opengl.util.GlesUtil;
import java.nio.FloatBuffer;

/**
 * Draws one texture over the whole viewport, with shaders read from the app's assets. This base
 * draws a 2D texture; OesFilter draws SurfaceTexture frames.
 */
public class AFilter {
    private static final float[] POSITION = {-1, -1, 1, -1, -1, 1, 1, 1};
    /** t runs downwards: texture rows are stored top row first, as frames and bitmaps arrive. */
    private static final float[] COORD = {0, 1, 1, 1, 0, 0, 1, 0};

    protected final Resources mRes;
    private final String fragmentAsset;
    private int program;
    private int hPosition;
    private int hCoord;
    private int hTexture;
    private int textureId;
    private int width;
    private int height;
    private final FloatBuffer positionBuffer = GlesUtil.floatBuffer(POSITION);
    private final FloatBuffer coordBuffer = GlesUtil.floatBuffer(COORD);

    public AFilter(Resources res) {
        this(res, "shader/base.frag");
    }

    protected AFilter(Resources res, String fragmentAsset) {
        mRes = res;
        this.fragmentAsset = fragmentAsset;
    }

    protected int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    /**
     * Builds the program; on the GL thread.
     */
    public void create() {
        program = GlesUtil.createProgram(GlesUtil.readAsset(mRes, "shader/base.vert"), GlesUtil.readAsset(mRes, fragmentAsset));
        hPosition = GLES20.glGetAttribLocation(program, "vPosition");
        hCoord = GLES20.glGetAttribLocation(program, "vCoord");
        hTexture = GLES20.glGetUniformLocation(program, "vTexture");
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    /**
     * The viewport draw() fills; until it is set, draw() fills the current viewport.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void draw() {
        if (width > 0 && height > 0) {
            GLES20.glViewport(0, 0, width, height);
        }
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(getTextureTarget(), textureId);
        GLES20.glUniform1i(hTexture, 0);
        GlesUtil.drawQuad(hPosition, positionBuffer, hCoord, coordBuffer);
        GLES20.glBindTexture(getTextureTarget(), 0);
    }
}
