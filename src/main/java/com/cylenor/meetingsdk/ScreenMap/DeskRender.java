/*
 * Shows the desktop frames that arrive in the view's decoder SurfaceTexture, and can also send
 * them out. Each frame is drawn through an OriginalRenderDrawer into an output texture attached to
 * an offscreen framebuffer. That texture then goes to the DeskEncGl encoder, or a background frame
 * goes to QCSDK, and finally the texture is drawn onto the view as a full-screen quad.
 * onSurfaceCreated must run first because it builds the buffers, program, framebuffer, drawer and
 * encoder. onSurfaceChanged stores the view size under sizeLock for updateTextureCoord, and uninit
 * stops and drops the encoder until the next surface creation.
 */
package com.cylenor.meetingsdk.ScreenMap;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.cylenor.meetingsdk.widget.DesktopGLSurfaceView;
import com.cylenor.opengles.decoder.BaseRenderer;
import com.cylenor.opengles.decoder.TextureCoorD;
import com.cylenor.opengles.render.BaseRenderDrawer;
import com.cylenor.opengles.render.OriginalRenderDrawer;
import com.cylenor.opengles.util.GlesUtil;
import com.cylenor.opengles.util.MatrixUtils;
import com.cylenor.sdk.QCSDK;
import com.cylenor.util.L;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DeskRender extends BaseRenderer implements GLSurfaceView.Renderer {
    private final String TAG = "zxq_DeskRender:";


    public OriginalRenderDrawer mOriginalDrawer;
    private int mFrameBuffer=0;
    /**
     * When true, onDrawFrame sends every frame, either as background bytes through QCSDK or as an
     * encoded frame through mEncoder.
     */
    private boolean mIsSendDesk=false;
    /**
     * Created in the constructor and again in onSurfaceCreated if uninit has set it to null; every
     * other use checks it for null first.
     */
    public DeskEncGl mEncoder =null;

    /**
     * Hears onSurfaceCreated and onSurfaceChanged before this class does its own work, and uninit
     * before the encoder is stopped.
     */
    Callback callback;
    public interface Callback {
        void onSurfaceChanged(GL10 gl, int width, int height);
        void onSurfaceCreated(GL10 gl, EGLConfig config);
        void uninit();
    }
    /**
     * Four corners of the whole clip space at z = 0; the vertex shader passes them straight to
     * gl_Position, so the quad fills the viewport.
     */
    static float triangleCoords[] = { // in counterclockwise order:
            -1.0f,  1.0f, 0.0f,   // top left
            -1.0f, -1.0f, 0.0f,   // bottom left
            1.0f, -1.0f, 0.0f,   // bottom right
            1.0f,  1.0f, 0.0f    // top right
    };


    /**
     * Two triangles, corners (0,1,2) and (0,2,3), that share the top-left to bottom-right diagonal
     * and together cover the quad with 6 indices.
     */
    static short index[] = {0, 1, 2, 0, 2, 3};

    /** Width of the output frames. */
    private static  int deskScreenW = 1920;
    /** Height of the output frames. */
    private static  int deskScreenH = 1080;

    // number of coordinates per vertex in this array
    static final int COORDS_PER_VERTEX = 3;

    private int mPositionHandle;
    private int glHCoordinate;
    private int samplerLoc;
    private int textId;
    private ShortBuffer indexBuffer;

    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    private FloatBuffer textureBufferR180;

    /**
     * 3 floats per vertex times 4 bytes each = 12 bytes between vertices.
     */
    private final int vertexStride = 12;
    //vertexCount 即：一共画多少个顶点，
    private final int vertexCount = triangleCoords.length / COORDS_PER_VERTEX;
    private int mProgram;
    private int mColorHandle;
    private int mMatrixHandler;

    float[] color = {1.0f, 0.0f, 0.0f, 1.0f};
    private DesktopGLSurfaceView myGlSurfaceView = null;

    private float[] mViewMatrix = new float[16];
    private float[] mProjectMatrix = new float[16];
    private float[] mMVPMatrix = new float[16];


    /**
     * The view must already expose mDecoderTextureId and mDecoderTexture when the GL thread calls
     * onSurfaceCreated and onDrawFrame, because both read them directly.
     */
    public DeskRender(DesktopGLSurfaceView view) {
        super();
        myGlSurfaceView = view;

        mEncoder =new DeskEncGl(null);

    }

    /*
    * 顶点着色器、片段着色器
    * vMatrix 声明为uniform
    * vPosition 是顶点上每次必须走的数据，是属于attribute属性
    * gl_Position 是opengl 内置变量，将来计算坐标位置的信息交付给它
    * */
    private final String vertexShaderCode =
            "attribute vec4 vPosition;\n" +
            "uniform mat4 vMatrix;\n" +
            "attribute vec2 sCoordinate;\n" +
            "varying vec2 aCoordinate;\n" +
            "void main() {\n" +
            "  gl_Position = vPosition;\n" +
            " aCoordinate = sCoordinate; \n"+
            "}\n";
    /*
    * precision 要指定所用的浮点精度
    * mediump -- 表示中等精度
    * gl_FragColor 是 OpenGL 的内置变量
    * */
    private final String fragmentShaderCode = ""
            + "precision mediump float;"
            + "uniform vec4 vColor;"
            + "varying vec2 aCoordinate;"
            + "uniform sampler2D vTexture;"
            + "void main() {"
            + "  gl_FragColor = texture2D(vTexture,aCoordinate);"
            + "}";

    /**
     * After this, onDrawFrame and adjustDeskEncQp find mEncoder null and skip encoding until
     * onSurfaceCreated builds a new encoder.
     */
    public void uninit(){
        if (callback != null) {
            callback.uninit();
        }
        mEncoder.stopRecord();

        mEncoder=null;
    }
    /**
     * Frame counter used only to log the handles once every 100 frames.
     */
    int pl=0;
    /**
     * Filled once, on the first drawn frame, with that frame's SurfaceTexture transform; the null
     * check keeps it from being built again.
     */
    FloatBuffer mtxBuffer=null;
    ByteBuffer mtxBytes=null;

    int[] texDims=new int[2];
    /**
     * Runs on the GL thread with its context current, so every GL object here belongs to that
     * context.
     */
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        L.e("DeskRender->onSurfaceCreated");
        if (callback != null) {
            callback.onSurfaceCreated(gl10, eglConfig);
        }

        //初始化，vertexBuffer顶点坐标
        ByteBuffer bb = ByteBuffer.allocateDirect(triangleCoords.length * 4);
        // GL reads vertex data from direct buffers, and floats are 4 bytes each, in the device's
        // native byte order.
        bb.order(ByteOrder.nativeOrder());

        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(triangleCoords);
        // Rewinding to 0 makes glVertexAttribPointer read from the first coordinate; without it,
        // it would start past the data just written.
        vertexBuffer.position(0);

        //textureBuffer纹理坐标
        bb = ByteBuffer.allocateDirect(TextureCoorD.sCoord.length * 4);
        bb.order(ByteOrder.nativeOrder());
        textureBuffer = bb.asFloatBuffer();
        textureBuffer.put(TextureCoorD.sCoord);
        textureBuffer.position(0);

        /*
        * TextureCoorD.sCoordR180,-- 旋转180度
        * */
        bb = ByteBuffer.allocateDirect(TextureCoorD.sCoordR180.length * 4);
        bb.order(ByteOrder.nativeOrder());
        textureBufferR180 = bb.asFloatBuffer();
        textureBufferR180.put(TextureCoorD.sCoordR180);
        textureBufferR180.position(0);



        //index
        ByteBuffer bb_index = ByteBuffer.allocateDirect(index.length * 2);
        // Shorts take 2 bytes each, so the 6 indices fill 12 bytes.
        bb_index.order(ByteOrder.nativeOrder());
        indexBuffer = bb_index.asShortBuffer();
        indexBuffer.put(index);
        indexBuffer.position(0);

        //创建opengl es 程序环境并得到程序的引用
        //加载程序
        int vertexShader =loadShader(GLES20.GL_VERTEX_SHADER,vertexShaderCode);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER,fragmentShaderCode);
        // This program only draws the drawer's output texture onto the view in onDrawFrame; the
        // offscreen pass uses the drawer's own shaders.
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram,vertexShader);
        GLES20.glAttachShader(mProgram,fragmentShader);
        GLES20.glLinkProgram(mProgram);

        // The drawer reads the decoded frames from the view's decoder texture.
        textId = myGlSurfaceView.mDecoderTextureId;
        Log.i("zxq_j", "vertexShader="+vertexShader+" fragmentShader="+fragmentShader + " mProgram="+mProgram+" textId="+textId);
        Log.i("zxq_j", "vertexShader="+vertexShader+" fragmentShader="+fragmentShader + " mProgram="+mProgram+" textId="+textId);
        //背景为白色
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 0);
        // The framebuffer is created only once; later surface creations reuse the stored handle.
        if(mFrameBuffer==0){
            mFrameBuffer= GlesUtil.createFrameBuffer();

        }

        Log.i(TAG, "+++++++++++++++++++++ready for mOriginalDrawer+++++++++++++");
        mOriginalDrawer   =new OriginalRenderDrawer();
        mOriginalDrawer.create();
        // The offscreen pass always uses the fixed 1920x1080 desk size, whatever the view size;
        // the drawer's output texture is the one that gets both encoded and shown.
        mOriginalDrawer.surfaceChangedSize(0, 0, deskScreenW, deskScreenH);
        mOriginalDrawer.setInputTextureId(textId);
        mOriginalDrawer.setIsDeskMap(true);
        int vTextureOES_move = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);

        Log.i(TAG, "#####################end for mOriginalDrawer######shader="+vTextureOES_move);

        Log.i(TAG, "mEncoder="+mEncoder);

        EGLContext mEglContext = EGL14.eglGetCurrentContext();

        Log.i(TAG, "recd:: deskRender: mEglContext="+mEglContext.getNativeHandle());


        // unint() drops the encoder; a surface made again afterwards gets a new one.
        if (mEncoder == null) {
            mEncoder = new DeskEncGl(null);
        }
        // The encoder uses the same fixed 1920x1080 size; its input starts as the decoder texture,
        // and onDrawFrame switches it to the drawer's output every frame.
        mEncoder.create();
        mEncoder.surfaceChangedSize(0,0, deskScreenW, deskScreenH );
        mEncoder.setInputTextureId(myGlSurfaceView.mDecoderTextureId);
        // 开始录制
        mEncoder.startRecord();


        // Blocks the GL thread for 150 ms after recording starts, before the first frame is drawn.
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    //create texture for test
    int CreateSimpleTexture2D()
    {
        // Texture object handle
        int textureId[]=new int[1];
        byte pixels[] =
                {
                        127, 0, 0, 0, 127, 0, 0, 0, 64, 120, 68, 0
                };
        // 2x2 Image, 3 bytes per pixel (R, G, B)
        int width = 2;
        int height = 2;
        ByteBuffer pBmpBuf;

        // Use tightly packed data
        GLES20.glPixelStorei ( GLES20.GL_UNPACK_ALIGNMENT, 1 );

        // Generate a texture object
        GLES20.glGenTextures ( 1, textureId, 0 );

        // Bind the texture object
        GLES20.glBindTexture ( GLES20.GL_TEXTURE_2D, textureId[0] );

        // Load the texture
        pBmpBuf=ByteBuffer.wrap(new byte[]{127, 0, 0, 0, 127, 0, 0, 0, 64, 126, 88, 0});
        // Each row is 2 pixels times 3 bytes = 6 bytes, which is not a multiple of 4, so the
        // unpack alignment of 1 set above is needed to read the rows without padding.
        GLES20.glTexImage2D ( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, width, height, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, pBmpBuf);

        // Nearest filtering without mipmaps makes this single-level texture complete.
        GLES20.glTexParameteri ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST );
        GLES20.glTexParameteri ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST );


        return textureId[0];
    }
    /**
     * Runs on the GL thread. Example: for a 1920x1080 view the ratio is 1.778, the frustum spans
     * -1.778..1.778 horizontally with near 3 and far 7, and the camera at z = 7 looks at the
     * origin.
     */
    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {

        if (callback != null) {
            callback.onSurfaceChanged(gl10, width, height);
        }

        L.e("DeskRender->onSurfaceChanged");
        float ratio = (float)width / height;
        //设置透视投影矩阵
        Matrix.frustumM(mProjectMatrix, 0, -ratio, ratio, -1, 1, 3, 7);
        //摄像从坐标系(0,0,7)向(0,0,0)注视
        Matrix.setLookAtM(mViewMatrix, 0, 0, 0, 7, 0, 0, 0, 0, 1, 0);
        //投影矩阵 乘 视图矩阵
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectMatrix, 0, mViewMatrix, 0);
        // viewW and viewH are written under sizeLock because updateTextureCoord reads them to set
        // the viewport.
        synchronized (sizeLock) {
            viewW = width;
            viewH = height;
            Log.i("zxq_j", "onSurfaceChanged:: "+ viewW+"X"+viewH+"");
        }
    }
    /**
     * Passes the QP on to the encoder and does nothing while no encoder exists.
     */
    public void adjustDeskEncQp(int QP){
        if (mEncoder != null) {
            mEncoder.adjustDeskEncQp(QP);
        }
    }
    private Object sizeLock=new Object();
    /**
     * 64x64 is only the starting value until the first onSurfaceChanged.
     */
    private int viewW=64;
    private int viewH=64;

    /**
     * Chooses the texture coordinates and the viewport for tile idx in a layout of videoCount
     * tiles. For example, with a 1920x1080 view, videoCount 4 and idx 1 give a viewport at x 1440,
     * y 0, sized 480x360. Pairs that are not listed, such as videoCount 3, leave both the buffer
     * and the viewport as they were. onDrawFrame only ever passes (1, 0), which gives the full
     * view and sCoord_preview.
     */
    public void updateTextureCoord( int videoCount, int idx)
    {
        synchronized (sizeLock) {
            switch (idx) {
                case 0:
                    if (videoCount == 1) {
                        textureBuffer.put(TextureCoorD.sCoord_preview);

                        GLES20.glViewport(0, 0, viewW, viewH);
                    }  else if (videoCount == 2) {
                        textureBuffer.put(TextureCoorD.sCoord2L);
                        GLES20.glViewport(0, 0, viewW / 2, viewH / 2);
                    } else if (videoCount == 4) {
                        textureBuffer.put(TextureCoorD.sCoord4L_U);
                        GLES20.glViewport(0, 0, viewW * 3 / 4, viewH);
                    }

                    break;
                case 1:
                    if (videoCount == 2) {
                        textureBuffer.put(TextureCoorD.sCoord2R);
                        GLES20.glViewport(viewW / 2, viewH / 2, viewW / 2, viewH / 2);
                    } else if (videoCount == 4) {
                        textureBuffer.put(TextureCoorD.sCoord4L_D);
                        GLES20.glViewport(viewW * 3 / 4, 0, viewW / 4, viewH / 3);
                    }
                    break;
                case 2:
                    if (videoCount == 3) {
                    } else if (videoCount == 4) {
                        textureBuffer.put(TextureCoorD.sCoord4R_U);
                        GLES20.glViewport(viewW * 3 / 4, viewH / 3, viewW / 4, viewH / 3);
                    }
                    break;
                case 3:
                    if (videoCount == 4) {
                        textureBuffer.put(TextureCoorD.sCoord4R_D);
                        GLES20.glViewport(viewW * 3 / 4, viewH * 2 / 3, viewW / 4, viewH / 3);
                    }
                    break;
            }

        }
        // put moves the position forward, so this rewind lets glVertexAttribPointer read the new
        // coordinates from the start.
        textureBuffer.position(0);
    }
    /**
     * Attaches the texture as colour attachment 0 of mFrameBuffer, so the draws that follow write
     * into that texture instead of the screen.
     */
    private void bindFrameBuffer(int textureId) {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, mFrameBuffer);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, textureId, 0);

    }
    private void unBindFrameBuffer() {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);

    }
    /**
     * With bindFrame true, the drawer renders into its own output texture; binding framebuffer 0
     * afterwards sends later draws back to the view's surface.
     */
    private void drawRender(BaseRenderDrawer drawer, boolean bindFrame , long timestamp, float[] mtx) {
        if (bindFrame) {
            //渲染到FBO中，生成对应的Texture
            bindFrameBuffer(drawer.getOutputTextureId());
        }
        drawer.draw(timestamp, mtx);
        if (bindFrame) {
            unBindFrameBuffer();
        }
    }

    /**
     * Shared by both send branches, which each increment it, so it throttles logging: every 6th
     * call on the background path and every 30th on the encoder path.
     */
    int fps_limt=0;
    /**
     * Order matters: the offscreen pass must finish before the encoder and the on-screen pass read
     * the drawer's output texture. Any exception is caught and ignored, so the frame ends at the
     * point where it failed.
     */
    @Override
    public void onDrawFrame(GL10 gl10) {

        try {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);


        float mtx[] = new float[16];
        // Latches the newest decoded frame into the external texture; the transform matrix fetched
        // next belongs to that frame.
        myGlSurfaceView.mDecoderTexture.updateTexImage();
        myGlSurfaceView.mDecoderTexture.getTransformMatrix(mtx);

            long timeStamp=myGlSurfaceView.mDecoderTexture.getTimestamp();
            drawRender(mOriginalDrawer, true, timeStamp, mtx);
            if (mEncoder != null) {
                // Points the encoder at the processed output texture rather than the raw decoder
                // texture.
                mEncoder.setInputTextureId(mOriginalDrawer.getOutputTextureId());
            }
            if( mIsSendDesk ){
                // When this returns bytes, they are sent as they are and the encoder does not draw
                // for this frame.
                byte[] mbgBuf = myGlSurfaceView.CheckIsDeskBg();
                if(mbgBuf != null){
                    if (fps_limt++ % 6 == 0) {
                        Log.i(TAG, "sendDesk:: bg frame.....");
                    }
                    if(QCSDK.getInstance(null)!=null) {
                        QCSDK.getInstance(null).sendDeskFrame( mbgBuf, true);
                    }
                } else {
                    if (fps_limt++ % 30 == 0) {
                        Log.i(TAG, "sendDesk:: real-desk frame.....");
                    }
                    if (mEncoder != null) {
                        mEncoder.draw(timeStamp ,mtx);
                    }
                }
            }

            if(mtxBuffer==null) {

                Log.i("zxq_j", "enter onDrawFrame[0---0]");
                mtxBytes = ByteBuffer.allocateDirect(64);
                mtxBytes.order(ByteOrder.nativeOrder());
                MatrixUtils.getOriginalMatrix();

                mtxBuffer = mtxBytes.asFloatBuffer();
                mtxBuffer.put(mtx);
                mtxBuffer.position(0);
            }
            //当前使用程序对象
            GLES20.glUseProgram(mProgram);

            // Uniform and attribute locations are looked up again on every frame; vMatrix gets the
            // MVP built in onSurfaceChanged.
            mMatrixHandler = GLES20.glGetUniformLocation(mProgram, "vMatrix");
            //将最后变换矩阵传到着色代码中mMatrixHandler
            GLES20.glUniformMatrix4fv(mMatrixHandler, 1, false, mMVPMatrix, 0);

            //顶点赋值,先取到Handle
            mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
            GLES20.glEnableVertexAttribArray(mPositionHandle);
            samplerLoc = GLES20.glGetUniformLocation(mProgram, "vTexture");
            // The sampler must point at unit 2 because the output texture is bound to GL_TEXTURE2
            // just below.
            GLES20.glUniform1i(samplerLoc, 2);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOriginalDrawer.getOutputTextureId());

            if(pl++%100 == 0) {
                Log.i(TAG, "mPositionHandle=" + mPositionHandle
                        + " glHCoordinate=" + glHCoordinate
                        + " samplerLoc=" + samplerLoc
                        + " id=" + myGlSurfaceView.mDecoderTextureId
                        + " getOutputTextureId=" + mOriginalDrawer.getOutputTextureId()
                        + " dec_textId=" + textId
                );
            }
            GLES20.glVertexAttribPointer(mPositionHandle,
                    COORDS_PER_VERTEX,//COORDS_PER_VERTEX=3
                    GLES20.GL_FLOAT,
                    false,
                    vertexStride,
                    vertexBuffer);

            // Fixed at 1, so the loop draws the single full-view tile once.
            int videoCount = 1;
            int videoWidth = myGlSurfaceView.getVideoWidth();

            int videoHeight = myGlSurfaceView.getVideoHeight();

            for (int i = 0; i < videoCount; i++) {//每一屏一次渲染

                updateTextureCoord( videoCount, i);

                glHCoordinate = GLES20.glGetAttribLocation(mProgram, "sCoordinate");
                //纹理坐标赋值
                GLES20.glVertexAttribPointer(glHCoordinate,
                        2,
                        GLES20.GL_FLOAT,
                        false,
                        0,
                        textureBuffer);


                // Drawing 6 indices as GL_UNSIGNED_SHORT from indexBuffer covers the whole quad.
                GLES20.glEnableVertexAttribArray(glHCoordinate);
                // Draw the triangles
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, index.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

                GLES20.glDisableVertexAttribArray(glHCoordinate);

            }
            GLES20.glDisableVertexAttribArray(mPositionHandle);

            // GL_TEXTURE2 is still the active unit here, so this unbinds the output texture from
            // unit 2.
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        }catch (Exception e){
        }
    }


 /**
  * Called from outside the GL thread; onDrawFrame reads the flag on its next frame.
  */
 public void setIsSendDesk(boolean isSendDesk){
     Log.i(TAG, "DeskRender: isSendDesk="+isSendDesk);
    this.mIsSendDesk=isSendDesk;
}


    /**
     * Must be set before the surface is created to receive onSurfaceCreated.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
