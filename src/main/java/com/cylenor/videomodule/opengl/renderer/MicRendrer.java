/*
 * Draws a line-loop rectangle around each speaker's tile, using the same tile viewports that place
 * the videos. Each pixel rectangle is converted to normalized device coordinates over the whole
 * surface. It is then drawn with the flat-colour program built in onSurfaceCreated.
 */
package com.cylenor.videomodule.opengl.renderer;

import android.content.Context;
import android.opengl.GLES20;

import com.cylenor.videomodule.entity.Viewport;
import com.cylenor.videomodule.opengl.util.GlesUtil;

import java.nio.FloatBuffer;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Outlines the tiles of the current speakers in green.
 */
public class MicRendrer {
    private static final float[] SPEAKER_COLOR = {0.2f, 0.85f, 0.3f, 1f};
    private final Context context;
    /**
     * Three density-independent pixels expressed in device pixels, e.g. 6 at density 2.
     */
    private final float lineWidth;
    private int program;
    private int hPosition;
    private int hColor;
    private int surfaceWidth;
    private int surfaceHeight;

    public MicRendrer(Context context) {
        this.context = context;
        lineWidth = 3 * context.getResources().getDisplayMetrics().density;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GlesUtil.createProgram(GlesUtil.readAsset(context.getResources(), "shader/base.vert"),
                GlesUtil.readAsset(context.getResources(), "shader/color.frag"));
        hPosition = GLES20.glGetAttribLocation(program, "vPosition");
        hColor = GLES20.glGetUniformLocation(program, "vColor");
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /**
     * viewports are keyed by routerId; speakerIds are routerIds, or null for nobody.
     */
    public void onDrawFrame(HashMap<String, Viewport> viewports, int[] speakerIds) {
        // Nothing is drawn until onSurfaceChanged has given a size, which also keeps the divisions
        // below away from zero.
        if (speakerIds == null || surfaceWidth == 0 || surfaceHeight == 0) {
            return;
        }
        // Tile rectangles are in surface pixels, so the viewport must span the whole surface and
        // not the last tile drawn.
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        GLES20.glUseProgram(program);
        GLES20.glUniform4fv(hColor, 1, SPEAKER_COLOR, 0);
        GLES20.glLineWidth(lineWidth);
        GLES20.glEnableVertexAttribArray(hPosition);
        for (int id : speakerIds) {
            // The map keys are strings, so each int id is turned into its decimal text. Ids
            // without a tile are skipped.
            Viewport v = viewports.get("" + id);
            if (v == null) {
                continue;
            }
            // Pixels to NDC: with surfaceWidth 1280, a tile at x 640 and width 320 gives left 0
            // and right 0.5. y needs no flip, because both origins are at the bottom left.
            float left = v.x * 2f / surfaceWidth - 1;
            float right = (v.x + v.width) * 2f / surfaceWidth - 1;
            float bottom = v.y * 2f / surfaceHeight - 1;
            float top = (v.y + v.height) * 2f / surfaceHeight - 1;
            // The corners run bottom-left, bottom-right, top-right, top-left, and GL_LINE_LOOP
            // closes the last edge.
            FloatBuffer outline = GlesUtil.floatBuffer(new float[]{left, bottom, right, bottom, right, top, left, top});
            GLES20.glVertexAttribPointer(hPosition, 2, GLES20.GL_FLOAT, false, 0, outline);
            GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, 4);
        }
        GLES20.glDisableVertexAttribArray(hPosition);
    }
}
