/*
 * Creates the GL objects the filters and renderers share: an external texture for SurfaceTexture
 * frames, shaders and linked programs from asset text, and direct float buffers for a four-vertex
 * strip draw. Helpers that bind a texture or enable attributes undo that before returning.
 */
package com.cylenor.videomodule.opengl.util;

import android.content.res.Resources;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.cylenor.videomodule.util.L;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GLES 2.0 helpers: textures, shaders and programs. Call on a thread with a current context.
 */
public class GlesUtil {

    /**
     * A texture for SurfaceTexture frames (GL_TEXTURE_EXTERNAL_OES), linear and clamped.
     */
    public static int createCameraTexture() {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // External textures accept only clamp-to-edge wrapping.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Left unbound. Callers bind it by id when they draw.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return tex[0];
    }

    /**
     * Compiles a shader; 0 when it fails to compile.
     */
    public static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // The info log is read before the shader is deleted, because the log belongs to the shader
        // object.
        if (compiled[0] == 0) {
            L.e("GlesUtil->loadShader->" + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public static int createProgram(String vertexSource, String fragmentSource) {
        // Attaches one vertex and one fragment shader from loadShader and links them. Callers look
        // up attribute and uniform locations on the returned id.
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        return program;
    }

    /**
     * Draws the whole quad as a triangle strip from 4 vertices, 2 floats each, in both buffers.
     */
    public static void drawQuad(int hPosition, FloatBuffer position, int hCoord, FloatBuffer coord) {
        GLES20.glEnableVertexAttribArray(hPosition);
        GLES20.glVertexAttribPointer(hPosition, 2, GLES20.GL_FLOAT, false, 0, position);
        GLES20.glEnableVertexAttribArray(hCoord);
        GLES20.glVertexAttribPointer(hCoord, 2, GLES20.GL_FLOAT, false, 0, coord);
        // The strip forms triangles 0,1,2 and 1,2,3. With AFilter's corner order (bottom-left,
        // bottom-right, top-left, top-right) that covers the full quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(hPosition);
        GLES20.glDisableVertexAttribArray(hCoord);
    }

    public static FloatBuffer floatBuffer(float[] values) {
        // GL reads vertex data from direct buffers in native byte order. Each float takes 4 bytes,
        // so 8 floats take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put() leaves the position at the end, so it is reset to 0 for GL to read from the first
        // value.
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * A text asset such as a shader; "" when it can't be read.
     */
    public static String readAsset(Resources res, String name) {
        try (InputStream in = res.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // read() returns -1 at end of stream. try-with-resources closes the stream on every
            // path.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            L.e("GlesUtil->readAsset(" + name + ")->" + e.toString());
            // Any failure, a missing asset included, is logged and gives an empty source.
            return "";
        }
    }
}
