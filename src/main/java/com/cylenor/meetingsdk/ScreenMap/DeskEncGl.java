package com.cylenor.meetingsdk.ScreenMap;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cylenor.util.L;
import com.cylenor.videomodule.opengl.util.GlesUtil;

import java.nio.FloatBuffer;

/**
 * Encodes the shared desktop: each draw() renders the input texture (the FBO picture DeskRender
 * makes) into the input surface of a DeskEnc, which sends the H.264 frames through
 * QCSDK.sendDeskFrame. The encoder runs on its own thread in an EGL context shared with the
 * renderer's, so textures and programs made on the GL thread are visible to it.
 */
public class DeskEncGl {
    private static final int MSG_START = 1;
    private static final int MSG_FRAME = 2;
    private static final int MSG_STOP = 3;
    private static final String VERTEX =
            "attribute vec4 vPosition;\n" +
            "attribute vec2 vCoord;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "  gl_Position = vPosition;\n" +
            "  textureCoordinate = vCoord;\n" +
            "}\n";
    private static final String FRAGMENT =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D vTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(vTexture, textureCoordinate);\n" +
            "}\n";
    private final FloatBuffer position = GlesUtil.floatBuffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    private final FloatBuffer coord = GlesUtil.floatBuffer(new float[]{0, 0, 1, 0, 0, 1, 1, 1});
    private EGLContext sharedContext;
    private int program;
    private int x;
    private int y;
    private int width = 1920;
    private int height = 1080;
    private volatile int inputTextureId;
    private HandlerThread thread;
    private Handler handler;
    private DeskEnc encoder;
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    /**
     * sharedContext: the context to share with; null takes the one current at startRecord().
     */
    public DeskEncGl(EGLContext sharedContext) {
        this.sharedContext = sharedContext;
    }

    /**
     * On the GL thread: builds the drawing program.
     */
    public void create() {
        program = GlesUtil.createProgram(VERTEX, FRAGMENT);
    }

    /**
     * The encoded frame's size, and where the picture goes in it.
     */
    public void surfaceChangedSize(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setInputTextureId(int textureId) {
        inputTextureId = textureId;
    }

    /**
     * On the GL thread: starts the encoder thread.
     */
    public void startRecord() {
        if (thread != null) {
            return;
        }
        if (sharedContext == null) {
            sharedContext = EGL14.eglGetCurrentContext();
        }
        thread = new HandlerThread("DeskEncGl");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_START:
                        onStart();
                        break;
                    case MSG_FRAME:
                        onFrame((Long) msg.obj);
                        break;
                    case MSG_STOP:
                        onStop();
                        break;
                }
            }
        };
        handler.sendEmptyMessage(MSG_START);
    }

    /**
     * On the GL thread, once the input texture holds the frame. A frame still waiting is
     * replaced, so the encoder never falls behind.
     */
    public void draw(long timestampNs, float[] mtx) {
        if (handler == null) {
            return;
        }
        GLES20.glFinish();
        handler.removeMessages(MSG_FRAME);
        handler.sendMessage(handler.obtainMessage(MSG_FRAME, timestampNs));
    }

    public void stopRecord() {
        if (handler != null) {
            handler.removeMessages(MSG_FRAME);
            handler.sendEmptyMessage(MSG_STOP);
            thread.quitSafely();
            handler = null;
            thread = null;
        }
    }

    /**
     * The server's quantiser report: DeskEnc turns it into a bitrate.
     */
    public void adjustDeskEncQp(int qp) {
        DeskEnc enc = encoder;
        if (enc != null) {
            enc.adjustCodecParameter(qp);
        }
    }

    private void onStart() {
        try {
            encoder = new DeskEnc(width, height, null);
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            EGLConfig config = com.cylenor.opengles.util.GlesUtil.recordableConfig(display);
            context = EGL14.eglCreateContext(display, config, sharedContext,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            surface = EGL14.eglCreateWindowSurface(display, config, encoder.getInputSurface(),
                    new int[]{EGL14.EGL_NONE}, 0);
        } catch (Exception e) {
            L.e("DeskEncGl->start->" + e.toString());
        }
    }

    private void onFrame(long timestampNs) {
        if (encoder == null || surface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
            return;
        }
        GLES20.glViewport(x, y, width, height);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTextureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "vTexture"), 0);
        GlesUtil.drawQuad(GLES20.glGetAttribLocation(program, "vPosition"), position,
                GLES20.glGetAttribLocation(program, "vCoord"), coord);
        EGLExt.eglPresentationTimeANDROID(display, surface, timestampNs);
        EGL14.eglSwapBuffers(display, surface);
        encoder.drainEncoder(false, false);
    }

    private void onStop() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            surface = EGL14.EGL_NO_SURFACE;
            context = EGL14.EGL_NO_CONTEXT;
        }
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
    }
}
