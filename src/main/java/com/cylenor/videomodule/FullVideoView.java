/*
 * Shows a composite H.264 stream full screen through OpenGL ES 2, with the local camera preview
 * and speaker marks drawn over the tiles of a layout sent as JSON. A decoder reads a shared queue
 * and renders into a SurfaceTexture bound to an OES texture. Each new frame only sets needDraw,
 * and a background loop turns that flag into requestRender calls, so the GL thread draws on
 * demand. Layout JSON from the decoder rebuilds the per-user viewports and starts a countdown of
 * blank frames. Camera calls wait on mReadyFence until the GL surface exists, then build or drive
 * the CameraRenderer on the GL thread through queueEvent.
 */
package com.cylenor.videomodule;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.cylenor.videomodule.entity.H264Info;
import com.cylenor.videomodule.entity.ReceivedData;
import com.cylenor.videomodule.entity.Viewport;
import com.cylenor.videomodule.h264.EncoderH264CallBack;
import com.cylenor.videomodule.h264.OnDecoderAvailableListener;
import com.cylenor.videomodule.h264.VideoDecoder;
import com.cylenor.videomodule.opengl.filter.AFilter;
import com.cylenor.videomodule.opengl.filter.OesFilter;
import com.cylenor.videomodule.opengl.renderer.CameraRenderer;
import com.cylenor.videomodule.opengl.renderer.MicRendrer;
import com.cylenor.videomodule.opengl.util.GlesUtil;
import com.cylenor.videomodule.util.H264Decoder;
import com.cylenor.videomodule.util.L;
import com.cylenor.videomodule.util.OnFrameAvailableListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The fixed 1920x1080 surface is the coordinate space of every layout, viewport and filter size;
 * the on-screen view size matters only for tap hit-testing in setIndex.
 */
public class FullVideoView extends ShowGLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * Set by the decoder callback or by adjustSpeakerChange, and passed unchanged to the mic
     * renderer on every draw.
     */
    private int[] curSpeakerIds;
    private SurfaceTexture deSurfaceTexture;
    private AFilter mShowFilter;
    private int deSurfaceTextureId;
    private CameraRenderer cameraXRenderer;
    private EncoderH264CallBack encoderH264CallBack;
    private MicRendrer micRendrer;
    private final int baseWidth = 1920;
    private final int baseHeight = 1080;
    /**
     * Encoder size given to each new CameraRenderer; the default 384x216 is the smallest size that
     * adjustCodecSize accepts.
     */
    private int encoderW = 384;
    private int encoderH = 216;
    private H264Decoder allDecoder;
    /**
     * Queue the decoder reads; the caller fills it, and destroy clears it and drops the reference.
     */
    private LinkedBlockingQueue<ReceivedData> allH264DataQueue;
    Context context;
    private String title;
    /**
     * Held while onDrawFrame draws cameraXRenderer and while closeCamera tears it down, so the two
     * never overlap.
     */
    private Object LOCK_ViewportMap = new Object();
    /**
     * Makes the cameraOpened check and update in openCamera and closeCamera one step.
     */
    private Object LOCK_SIZE = new Object();
    /**
     * GL-space viewports keyed by user id as a string, rebuilt on every accepted layout and read
     * by the mic renderer.
     */
    private HashMap<String, Viewport> userViewportMap = new HashMap<>();
    /**
     * Factor from layout pixels to viewport pixels in onInfoChange; at 1.0 a layout tile maps one
     * to one onto the 1920x1080 surface.
     */
    public static float scale = 1.0f;
    private int myid;
    private List<H264Info> userInfoList = new ArrayList<>();
    private boolean surfaceAvailable = false;
    /**
     * Own tile, where the camera preview is drawn; it starts as a 1x1 viewport at the origin.
     */
    Viewport myviewport = new Viewport(0, 0, 1, 1);
    /**
     * Mode from the last accepted layout, handed unchanged to the double-tap callback.
     */
    private int bmode = 0;
    private boolean isExit = false;
    public boolean isPause;
    public boolean cameraOpened = false;
    private final Object LOCK_onInfoChange = new Object();
    /**
     * Number of draws still to be blanked: 10 after a change in user count, 4 after any other
     * accepted layout, 12 after the camera opens or closes.
     */
    private int layout_Change_clean_cnt = 0;
    Object LOCK_needDraw = new Object();
    /**
     * Set by frameAvailableListener, read and cleared by the render loop started in init.
     */
    boolean needDraw = false;

    /**
     * Receives the id of the tapped tile, whether that tile's corner is at the layout origin, and
     * the current bmode.
     */
    public interface OnDoubleTap {
        public void OnDoubleTapCallback(int id, boolean closeAll, int bmode);
    }

    /**
     * Called with a fixed error message only when preparing the renderer on the GL thread throws;
     * a failure inside openCamera itself pauses the renderer instead.
     */
    public interface OpenCameraCallback {
        public void OpenCameraResult(String errorMsg);
    }

    OnDoubleTap onDoubleTap;

    public FullVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * Takes the title handed to each CameraRenderer and the queue the decoder reads.
     */
    public FullVideoView(Context context, String title,LinkedBlockingQueue<ReceivedData> allH264DataQueue) {
        super(context);
        this.title = title;
        this.context = context;
        this.allH264DataQueue = allH264DataQueue;
        init();
    }

    /**
     * Sets up a GLES 2 context with this view as its own on-demand renderer and a fixed 1920x1080
     * buffer, and starts the thread that paces redraws.
     */
    private void init() {
        setEGLContextClientVersion(2);

        setDebugFlags(DEBUG_CHECK_GL_ERROR);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mShowFilter = new OesFilter(context.getResources());
        setClickable(true);
        setFocusable(true);
        setEnabled(true);
        micRendrer = new MicRendrer(context);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The buffer stays 1920x1080 whatever the view size, so all GL coordinates below stay
        // fixed.
        getHolder().setFixedSize(baseWidth, baseHeight);
        setZOrderMediaOverlay(true);

        // Runs until destroy sets isExit. With a frame pending it requests a render, clears the
        // flag and sleeps 50 ms, which caps draws near 20 a second. Idle, it polls every 10 ms;
        // after 98 empty polls it forces one redraw.
        new Thread() {
            int count = 0;

            @Override
            public void run() {
                super.run();
                while (!isExit) {
                    if (needDraw == true) {
                        requestRender();
                        synchronized (LOCK_needDraw) {
                            needDraw = false;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                        }
                    } else if (count > 97) { // redraw about once a second even without new frames
                        requestRender();
                        synchronized (LOCK_needDraw) {
                            needDraw = false;
                        }
                        count = 0;
                    } else {
                        count++;
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Arms twelve blank draws; paced at about 50 ms each by the render loop, that is roughly 0.6 s
     * of gray.
     */
    private synchronized void setNeedClean() {
        synchronized (LOCK_onInfoChange) {
            layout_Change_clean_cnt = 12;
        }
    }


    /**
     * On the old box the view jumps straight to 1x1 or full screen. Otherwise it scales toward or
     * out of its bottom-right corner (pivot 1,1 relative to itself), over 1000 ms to hide and 800
     * ms to show, and sets the matching layout size when the animation ends.
     */
    public synchronized void hide(final boolean isHide) {
        L.i("ShowGLSurfaceView---start> hide:" + isHide);
        if (VideoApplication.getInstance().isOldFishBox) {
            if (isHide) {
                setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
            } else {
                setFullscreen(getFullscreen());
            }
            return;
        }
        try {
            clearAnimation();
        } catch (Exception e) {

        }
        L.i("ShowGLSurfaceView---> hide:" + isHide);
        ScaleAnimation scaleAnim;
        if (isHide) {
            scaleAnim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
            scaleAnim.setDuration(1000);
        } else {
            scaleAnim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
            scaleAnim.setDuration(800);
        }
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isHide) {
                    setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
                } else {
                    setFullscreen(getFullscreen());
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Keeps the final scale after the animation ends, so a hidden view stays at scale 0 until
        // it is shown again.
        scaleAnim.setFillAfter(true);
        startAnimation(scaleAnim);
        L.i("ShowGLSurfaceView---end> hide:" + isHide);
        setZOrderMediaOverlay(true);
    }

    /**
     * Runs on the GL thread each time the EGL context is created. It builds the OES texture,
     * starts the decoder in place of any earlier one and re-creates any existing camera
     * renderer's GL state.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // A new EGL context replaces the decoder and the texture of the old one.
        if (allDecoder != null) {
            allDecoder.destroy();
            deSurfaceTexture.release();
        }
        // The same texture id feeds the SurfaceTexture and the show filter, so the filter samples
        // whatever frame updateTexImage last latched.
        deSurfaceTextureId = GlesUtil.createCameraTexture();
        deSurfaceTexture = new SurfaceTexture(deSurfaceTextureId);
        // Sizes the decoder's output buffer to the fixed surface size.
        deSurfaceTexture.setDefaultBufferSize(baseWidth, baseHeight);
        deSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            int count = 0;
            long temp = 0;

            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                count++;
                // Frames are counted over windows of at least 3 s, so count/3 logs about frames
                // per second, e.g. 75 frames in a window log 25.
                if (System.currentTimeMillis() - temp >= 3000) {
                    temp = System.currentTimeMillis();
                    L.i("fps", "FullVideoView->deSurfaceTexture->onFrameAvailable->------------------------------------->count:" + (count / 3) + " cameraOpened:" + cameraOpened + " frameAvailableListener is null=" + (frameAvailableListener == null));
                    count = 0;
                }
                // A decoded frame only flags needDraw; the render loop in init then calls
                // requestRender.
                if (frameAvailableListener != null) {
                    frameAvailableListener.onFrameAvailable(null);
                }
            }
        });
        mShowFilter.create();
        mShowFilter.setTextureId(deSurfaceTextureId);

        allDecoder = new VideoDecoder(allH264DataQueue, new Surface(deSurfaceTexture));
        allDecoder.setOnDecoderAvailableListener(new OnDecoderAvailableListener() {
            // oldVcnt and infoJson belong to this decoder's listener, so a decoder made on a new
            // EGL context starts from 0 and an empty string.
            int oldVcnt = 0;
            private String infoJson = "";
            private Gson gson = new Gson();

            @Override
            public void onInfoChange(String json) {
                ReceivedData layout;
                int vcnt;
                List<H264Info> info_array;
                L.e("FullVideoView->onInfoChange->oldVcnt:" + oldVcnt + " old infoJson:" + infoJson);
                synchronized (LOCK_onInfoChange) {
                    // Empty or repeated JSON is dropped before parsing. infoJson is stored before
                    // validation, so a rejected layout sent again unchanged is not parsed again.
                    if (TextUtils.isEmpty(json) || infoJson.equals(json)) {
                        L.e("FullVideoView->onInfoChange->break->");
                        return;
                    }
                    infoJson = json;
                }
                try {
                    layout = gson.fromJson(json, ReceivedData.class);
                    if (layout == null) {
                        L.w("FullVideoView->onInfoChange-error-----lost--------->json: " + json);
                        return;
                    }
                    // A layout whose vcnt disagrees with its array size is ignored, and the
                    // previous viewports stay in use.
                    if (layout.info_array == null || layout.vcnt != layout.info_array.size()) {
                        return;
                    }
                    vcnt = layout.vcnt;
                    // myid and bmode take the new values before the viewports are rebuilt, so the
                    // loop below matches tiles against the new id.
                    myid = layout.myid;
                    bmode = layout.bmode;
                    info_array = layout.info_array;
                    synchronized (LOCK_onInfoChange) {
                        // Example: going from 3 to 4 users sets 10 blank draws; a new layout that
                        // keeps 4 users sets 4.
                        if (oldVcnt != vcnt) {
                            oldVcnt = vcnt;
                            layout_Change_clean_cnt = 10;
                        } else {
                            layout_Change_clean_cnt = 4;
                        }
                    }
                } catch (Exception e) {
                    L.e("FullVideoView->onInfoChange->json:--e1:" + e.toString());
                    return;
                }
                synchronized (LOCK_onInfoChange) {
                    boolean findMe = false;
                    if (info_array != null && info_array.size() > 0) {
                        // The map and the list are replaced within one locked block, and the mic
                        // renderer reads the map under the same lock, so it sees either the old
                        // layout or the new one.
                        userViewportMap.clear();
                        userInfoList = info_array;
                        for (H264Info info : userInfoList) {
                            // GL viewports have their origin at the bottom left
                            int srcy = baseHeight - info.leftup_y - info.h;
                            int x = (int) (info.leftup_x * scale);
                            int y = (int) (srcy * scale);
                            int w = (int) (info.w * scale);
                            int h = (int) (info.h * scale);
                            Viewport viewport = new Viewport(x, y, w, h);

                            // Only a tile whose id is myid replaces myviewport; if no tile
                            // matches, the previous myviewport stays in use.
                            if (info.id == myid) {
                                findMe = true;
                                myviewport = viewport;
                                L.w("FullVideoView->onInfoChange->find myviewport --->scale:" + scale
                                        + " onDecoderAvailable my x:" + myviewport.x + " y:"
                                        + myviewport.y + " w:" + myviewport.width + " h:"
                                        + myviewport.height + "\n\n\n\n\n ");
                            }
                            // String keys, matching the myid + "" lookup in onDrawFrame.
                            userViewportMap.put(info.id + "", viewport);

                        }
                        L.e("FullVideoView onInfoChange->end->findMe:" + findMe + " myviewport:" + myviewport
                                + " cameraOpened:" + cameraOpened + " this vcnt:" + vcnt);
                    }
                }
            }

            @Override
            public void onSpeakerChange(int[] spkIds) {
                curSpeakerIds = spkIds;
            }
        });
        // Started only after its listener is set, so the first layout message can reach
        // onInfoChange.
        allDecoder.start();
        if (micRendrer != null) {
            micRendrer.onSurfaceCreated(gl, config);
        }
        if (cameraXRenderer != null) {
            cameraXRenderer.onSurfaceCreated();
        }

        // Wakes a camera thread in openCamera or pauseCamera that waits for the GL surface.
        synchronized (mReadyFence) {
            surfaceAvailable = true;
            mReadyFence.notify();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The real view size is ignored; the renderers and the filter always work at 1920x1080,
        // matching the fixed holder size.
        if (micRendrer != null) {
            micRendrer.onSurfaceChanged(gl, baseWidth, baseHeight);
        }
        if (cameraXRenderer != null) {
            cameraXRenderer.onSurfaceChanged(baseWidth, baseHeight);
        }
        if (mShowFilter != null)
            mShowFilter.setSize(baseWidth, baseHeight);
        synchronized (mReadyFence) {
            surfaceAvailable = true;
            mReadyFence.notify();
        }
    }

    /**
     * Clears surfaceAvailable, so later openCamera and pauseCamera threads block until the next
     * onSurfaceCreated or onSurfaceChanged.
     */
    public void onStop() {
        synchronized (mReadyFence) {
            surfaceAvailable = false;
            mReadyFence.notify();
        }
    }

    /**
     * Shared by the decoder texture, the camera renderer and the blanking countdown. It only sets
     * a flag, so several frames that arrive between two paced draws lead to a single render.
     */
    OnFrameAvailableListener frameAvailableListener = new OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(byte[] data) {
            synchronized (LOCK_needDraw) {
                needDraw = true;
            }
        }
    };

    /**
     * Frame count and window start for the draw-rate log, kept like the one for decoded frames.
     */
    private long stemp = 0;
    private int scount = 0;

    @Override
    public void onDrawFrame(GL10 gl) {
        scount++;
        if (System.currentTimeMillis() - stemp >= 3000) {
            stemp = System.currentTimeMillis();
            L.i("fps", "FullVideoView->onDrawFrame->------------------------------------->count:" + (scount / 3) + " cameraOpened:" + cameraOpened + " cameraXRenderer is null=" + (cameraXRenderer == null));
            scount = 0;
        }
        // Set again before each stage, so every stage starts from the full surface whatever the
        // previous one left.
        GLES20.glViewport(0, 0, baseWidth, baseHeight);
        try {
            // Latches the newest decoded frame on every draw, but the composite is drawn only once
            // no blank draws remain. An exception is printed and the draw goes on with the camera
            // and mic layers.
            deSurfaceTexture.updateTexImage();
            if (layout_Change_clean_cnt <= 0) {
                mShowFilter.draw();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        GLES20.glViewport(0, 0, baseWidth, baseHeight);
        synchronized (LOCK_ViewportMap) {
            if (cameraXRenderer != null) {
                // The preview is drawn while the camera is open or paused; with myviewport null it
                // gets a 1x1 area at the origin, as it does with the default viewport.
                if (cameraOpened || isPause) {
                    if (myviewport != null) {
                        cameraXRenderer.onDrawFrame(myviewport.x, myviewport.y, myviewport.width, myviewport.height);
                        L.i("fps", "FullVideoView->onDrawFrame->------------------------------------->myid:" + myid + " userViewportMap is null=" + (userViewportMap.get(myid + "") == null));
                    } else {
                        cameraXRenderer.onDrawFrame(0, 0, 1, 1);
                    }
                }
            }
        }
        // Drawn after the camera, so its marks lie over both video layers.
        if (micRendrer != null) {
            // The layout thread rebuilds the map under this lock.
            synchronized (LOCK_onInfoChange) {
                micRendrer.onDrawFrame(userViewportMap, curSpeakerIds);
            }
        }
        synchronized (LOCK_onInfoChange) {
            // While the countdown runs, the whole frame ends cleared to dark gray over all that
            // was drawn above. The listener call sets needDraw again, so the render loop keeps
            // drawing about every 50 ms until the count reaches zero.
            if (layout_Change_clean_cnt > 0) {
                L.w("FullVideoView->onDrawFrame->layout_Change_clean_cnt>count:" + layout_Change_clean_cnt);
                GLES20.glViewport(0, 0, baseWidth, baseHeight);
                GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);
                GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
                // Once the last blank frame is drawn with no camera in use, the own tile shrinks
                // to 1x1 at the origin. The layout's own entry in userViewportMap keeps its size.
                if (--layout_Change_clean_cnt == 0 && cameraOpened == false && isPause == false) {
                    myviewport = new Viewport(0, 0, 1, 1);
                }
                if (frameAvailableListener != null) {
                    frameAvailableListener.onFrameAvailable(null);
                }
            }
        }
    }

    /**
     * Stops the render loop through isExit, then empties and drops the queue, the camera renderer
     * and the decoder; it is called on the caller's thread, not through queueEvent.
     */
    public void destroy() {
        isExit = true;
        if (allH264DataQueue != null) {
            allH264DataQueue.clear();
            allH264DataQueue = null;
        }
        if (cameraXRenderer != null) {
            cameraXRenderer.destroy();
            cameraXRenderer = null;
        }
        if (allDecoder != null) {
            allDecoder.destroy();
            allDecoder = null;
        }
    }

    /**
     * The callback is kept for renderers made later by openCamera or pauseCamera, and handed to
     * the current renderer when both exist.
     */
    public void setEncoderH264CallBack(EncoderH264CallBack onEnCodeAvailableCallBack) {
        this.encoderH264CallBack = onEnCodeAvailableCallBack;
        L.i("FullVideoView->setEncoderH264CallBack onEnCodeAvailableCallBack is null = " + (onEnCodeAvailableCallBack == null) + "  cameraXRenderer is null = " + (cameraXRenderer == null));
        if (cameraXRenderer != null && onEnCodeAvailableCallBack != null) {
            cameraXRenderer.setEncoderH264CallBack(onEnCodeAvailableCallBack);
        }
    }

    /**
     * Monitor for surfaceAvailable: camera threads wait on it, and the GL callbacks and onStop
     * notify it.
     */
    private Object mReadyFence = new Object();

    /**
     * Marks the camera open at once, so onDrawFrame starts drawing it, and arms blanking only when
     * it was closed before. A worker thread waits for the surface, resumes an existing renderer
     * through pauseCamera(false), and queues a GL task that creates a renderer if none exists and
     * opens it.
     */
    public void openCamera(OpenCameraCallback openCameraCallback) {
        final long time = System.currentTimeMillis();
        synchronized (LOCK_SIZE) {
            if (!cameraOpened) {
                setNeedClean();
            }
            cameraOpened = true;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                L.e("openCamera-----0----dif:" + (System.currentTimeMillis() - time));
                synchronized (mReadyFence) {
                    // The loop re-checks the flag after each wakeup and ignores interrupts, so the
                    // thread waits for as long as the surface is missing.
                    while (!surfaceAvailable) {
                        try {
                            mReadyFence.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    L.e("openCamera-----1----dif:" + (System.currentTimeMillis() - time));
                    L.e("FullVideoView-2>openCamera start cameraXRenderer:" + cameraXRenderer + " vcnt:" + " encoderW:" + encoderW + " encoderH:" + encoderH);
                    if (cameraXRenderer != null) {
                        L.e("openCamera-----pauseCamera--0--dif:" + (System.currentTimeMillis() - time));
                        pauseCamera(false);
                        L.e("openCamera-----pauseCamera--end--dif:" + (System.currentTimeMillis() - time));
                    }
                    // The renderer is built and opened on the GL thread, the same thread that
                    // draws it in onDrawFrame.
                    queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (cameraXRenderer == null) {
                                    // The renderer gets the current encoder size, the shared frame
                                    // listener, its surface setup at 1920x1080 and any stored
                                    // encoder callback before it is opened.
                                    cameraXRenderer = new CameraRenderer(context, title, encoderW, encoderH);
                                    cameraXRenderer.setOnFrameAvailableListener(frameAvailableListener);
                                    cameraXRenderer.onSurfaceCreated();
                                    cameraXRenderer.onSurfaceChanged(baseWidth, baseHeight);
                                    L.i("FullVideoView->openCamera onEnCodeAvailableCallBack is null = " + (encoderH264CallBack == null) + "  cameraXRenderer is null = " + (cameraXRenderer == null) + " hashCode:" + hashCode());
                                    if (encoderH264CallBack != null) {
                                        cameraXRenderer.setEncoderH264CallBack(encoderH264CallBack);
                                    }
                                }
                                L.e("openCamera-----2----dif:" + (System.currentTimeMillis() - time));
                                try {
                                    // Failures of openCamera itself are handled here by pausing
                                    // the renderer, so openCameraCallback hears only of failures
                                    // while creating or setting it up.
                                    cameraXRenderer.openCamera();
                                } catch (Exception e) {
                                    L.e("FullVideoView->openCamera e1 " + e.toString() + " hashCode:" + hashCode());
                                    e.printStackTrace();
                                    cameraXRenderer.pauseCamera(true);
                                }
                                L.e("openCamera-----end----dif:" + (System.currentTimeMillis() - time));
                            } catch (Exception e) {
                                L.e("FullVideoView->openCamera e " + e.toString() + " hashCode:" + hashCode());
                                e.printStackTrace();
                                if (openCameraCallback != null) {
                                    openCameraCallback.OpenCameraResult("打开摄像头失败");
                                }
                            }

                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Does nothing when the camera is already closed. Otherwise it arms blanking and drops the
     * renderer, so the next openCamera or pauseCamera builds a new one.
     */
    public void closeCamera() {
        synchronized (LOCK_SIZE) {
            if (cameraOpened) {
                L.e("FullVideoView->closeCamera start  vcnt:");
                cameraOpened = false;
                setNeedClean();
                // Under the lock onDrawFrame draws the renderer with, so no frame uses it meanwhile.
                synchronized (LOCK_ViewportMap) {
                    if (cameraXRenderer != null) {
                        cameraXRenderer.closeCamera();
                        cameraXRenderer.destroy();
                        cameraXRenderer = null;
                    }
                }
                L.e("FullVideoView->closeCamera end vcnt:");
            }
        }
    }

    public void switchCamera() {
        if (cameraXRenderer != null)
            cameraXRenderer.switchCamera();
    }

    /**
     * isPause is set at once, so onDrawFrame keeps drawing the preview while paused. The worker
     * waits for the surface, then pauses an existing renderer from that worker thread, or first
     * creates one on the GL thread.
     */
    public void pauseCamera(final boolean isPause) {
        this.isPause = isPause;
        L.i("FullVideoView-->pauseCamera\n" + Log.getStackTraceString(new Throwable()));
        new Thread() {
            @Override
            public void run() {
                super.run();
                synchronized (mReadyFence) {
                    while (!surfaceAvailable) {
                        try {
                            mReadyFence.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    L.e("FullVideoView->pauseCamera isPause:" + isPause + " cameraXRenderer:" + (cameraXRenderer == null));
                    if (cameraXRenderer != null) {
                        cameraXRenderer.pauseCamera(isPause);
                    } else {
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (cameraXRenderer == null) {
                                        cameraXRenderer = new CameraRenderer(context, title, encoderW, encoderH);
                                        cameraXRenderer.setOnFrameAvailableListener(frameAvailableListener);
                                        cameraXRenderer.onSurfaceCreated();
                                        cameraXRenderer.onSurfaceChanged(baseWidth, baseHeight);
                                        L.i("FullVideoView->pauseCamera cameraXRenderer is null "
                                                + " encoderH264CallBack=" + (encoderH264CallBack == null)
                                                + "  cameraXRenderer is null = " + (cameraXRenderer == null) + " hashCode:" + hashCode());
                                        if (encoderH264CallBack != null) {
                                            cameraXRenderer.setEncoderH264CallBack(encoderH264CallBack);
                                        }
                                    }
                                    cameraXRenderer.pauseCamera(isPause);
                                } catch (Exception e) {
                                    L.e("FullVideoView->pauseCamera e " + e.toString() + " hashCode:" + hashCode());
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        }.start();
    }

    public void adjustCodecSize(final int encoderW, final int encoderH) {

        // Only sizes from 384x216 up to 1920x1080 are accepted: 640x360 passes, while 320x180 is
        // logged and ignored.
        if (encoderW < 384 || encoderH < 216 || encoderW > 1920 || encoderH > 1080) {
            L.e("FullVideoView->adjustCodecSize ->encoderW:" + encoderW + " encoderH:" + encoderH + " size error---------------");
            return;
        }
        L.i("FullVideoView->adjustCodecSize ->nw:" + encoderW + " nh:" + encoderH + " ow:" + this.encoderW + " oh:" + this.encoderH + " cameraXRenderer:" + cameraXRenderer);
        // An unchanged size does nothing. A new size is stored, so a renderer created later uses
        // it, and an existing renderer is resized on the GL thread.
        if (this.encoderW != encoderW || this.encoderH != encoderH) {
            L.i("FullVideoView->adjustCodecSize ->encoderW:" + encoderW + " encoderH:" + encoderH + " cameraXRenderer:" + cameraXRenderer);
            this.encoderW = encoderW;
            this.encoderH = encoderH;
            if (cameraXRenderer != null) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        L.e("FullVideoView->adjustCodecSize -queueEvent------------------------" + cameraXRenderer);
                        // closeCamera may have dropped the renderer since this was queued.
                        if (cameraXRenderer != null) {
                            cameraXRenderer.adjustCodecSize(encoderW, encoderH);
                        }
                    }
                });
            }
        }
    }

    /**
     * Forwarded only to an existing renderer; with none, the values are not stored.
     */
    public void adjustCodecParameter(int bitrate, int vbvbufsize) {
        if (cameraXRenderer != null)
            cameraXRenderer.adjustCodecParameter(bitrate, vbvbufsize);
    }

    public void adjustSpeakerChange(int[] speakerIds) {
        curSpeakerIds = speakerIds;
    }

    /**
     * Hit-tests a tap in view coordinates against the layout tiles, using their top-left-origin
     * layout coordinates rather than the flipped GL viewports.
     */
    @Override
    public void setIndex(int x, int y) {
        super.setIndex(x, y);
        L.w("\nFullVideoView->setIndex->x:" + x + " y:" + y + " w:" + this.width + " h:" + this.height + " user size:" + userInfoList.size() + "  OnDoubleTapCallback:" + onDoubleTap);
        if (onDoubleTap != null && userInfoList != null && userInfoList.size() > 0) {
            float scale = 1;
            // Both branches divide by baseWidth. Example: a 960x540 view gives 0.5, so a tile at
            // (960,0) sized 960x540 covers x 480..960 and y 0..270, and a tap at (600,100) hits
            // it.
            if (width > height) {
                scale = (float) width / (float) baseWidth;
            } else {
                scale = (float) height / (float) baseWidth;
            }
            L.w("\nFullVideoView->setIndex->x:" + x + " y:" + y + " w:" + this.width + " h:" + this.height + " baseWidth:" + baseWidth + "  scale:" + scale);
            for (H264Info viewport : userInfoList) {
                int nx = (int) (viewport.leftup_x * scale);
                int ny = (int) (viewport.leftup_y * scale);
                int nw = (int) (viewport.w * scale);
                int nh = (int) (viewport.h * scale);


                // Edges count as inside and the loop stops at the first hit, so a tap on a shared
                // edge goes to the tile that comes first in the list.
                if (x >= nx && y >= ny && x <= nx + nw && y <= ny + nh) {
                    L.e("FullVideoView->setIndex- + id:" + viewport.id + " onDecoderAvailable my x:" + nx + " y:" + ny + " w:" + nw + " h:" + nh + "  OnDoubleTapCallback");
                    boolean closeAll = false;
                    // closeAll is true only for a tile whose scaled top-left corner is the origin.
                    if (nx == 0 && ny == 0) {
                        closeAll = true;
                    }
                    onDoubleTap.OnDoubleTapCallback(viewport.id, closeAll, bmode);
                    break;
                } else {
                    L.i("FullVideoView->setIndex- - id:" + viewport.id + " onDecoderAvailable info x:" + viewport.leftup_x + " y:" + viewport.leftup_y + " w:" + viewport.w + " h:" + viewport.h);
                    L.i("FullVideoView->setIndex- - id:" + viewport.id + " onDecoderAvailable x:" + nx + " y:" + ny + " w:" + nw + " h:" + nh);
                }
            }
        }
    }


    public void setOnDoubleTap(OnDoubleTap onDoubleTap) {
        this.onDoubleTap = onDoubleTap;
        L.i("FullVideoView setOnDoubleTap  onDecoderAvailable ");
    }
}
