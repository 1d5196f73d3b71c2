/*
 * Shows a mirrored desktop stream in an OpenGL view and forwards its audio. A single shared view
 * (getInstance) builds, once its GL surface is created, a texture-backed Surface, a hardware video
 * decoder that renders into it, a PCM player and a StreamAPI callback. The callback pushes SPS/PPS
 * and H.264 units into a locked frame list, and DecodeThread drains that list into the decoder,
 * with each decoded frame triggering a render. Until the first SPS/PPS arrives, a background
 * thread feeds a bundled background frame into the same list, and the decoder is reconfigured
 * whenever the list switches between background and live units. unInit tears this chain down, and
 * deskSendCtrl toggles whether desktop audio and status are passed on to QCSDK.
 */
package com.cylenor.meetingsdk.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Surface;

import com.cylenor.meetingsdk.R;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.meetingsdk.ScreenMap.DeskRender;
import com.cylenor.meetingsdk.ScreenMap.MyAudioPlayer;
import com.cylenor.meetingsdk.ScreenMap.StreamAPI;
import com.cylenor.opengles.decoder.DataInfo;
import com.cylenor.opengles.decoder.MediaCodecUtils;
import com.cylenor.opengles.util.GlesUtil;
import com.cylenor.sdk.QCSDK;
import com.cylenor.sdk.QCUIUtil;
import com.cylenor.sdk.event.DesktopEvent;
import com.cylenor.sdk.event.MicEvent;
import com.cylenor.util.ConfigUtil;
import com.cylenor.util.L;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.greenrobot.eventbus.EventBus;

public class DesktopGLSurfaceView extends GLSurfaceView {
    /**
     * Settings.System key under which setMaxFPS writes the decoder frame-rate cap and from which
     * the constructor reads it back.
     */
    public static final String KEY_MAX_FPS = "key_max_fps";
    private Context context = null;
    private DeskRender deskRenderFull = null;
    private MediaCodec mMediaCodec;
    private DecodeThread mDecodeThread;
    private MyAudioPlayer myAudioPlayer;
    /**
     * Size and rate the decoder is configured with for live mirror units; background units use
     * 1280x720 instead, chosen inside DecodeThread.
     */
    private final int VIDEO_WIDTH = 1920;
    private final int VIDEO_HEIGHT = 1080;
    private final int FRAME_RATE = 30;
    private final String VIDEOFORMAT_H264 = MediaFormat.MIMETYPE_VIDEO_AVC;
    private final String VIDEOFORMAT_MPEG4 = MediaFormat.MIMETYPE_VIDEO_MPEG4;
    private final String VIDEOFORMAT_HEVC = MediaFormat.MIMETYPE_VIDEO_HEVC;
    /**
     * mMimeType is not reassigned in this class, so H.264 is the format used by init, resetCodec
     * and the capability lookup.
     */
    private String mMimeType = VIDEOFORMAT_H264;
    private int mVideoWidth;
    private int mVideoHeight;
    private Surface mSurface;
    /**
     * Guards mFrmList and the decoded width and height; onReceived takes it on producer threads,
     * DecodeThread takes it while removing units, and the size getters take it too.
     */
    private Object decInfoLock = new Object();
    /**
     * FIFO of encoded units waiting for the decoder; live stream units and background frames share
     * it and are told apart by DataInfo.isBgFrame.
     */
    private ArrayList<DataInfo> mFrmList = new ArrayList<DataInfo>();
    /**
     * Set on the GL thread in onSurfaceCreated; the decoder renders into this external texture
     * through mSurface.
     */
    public int mDecoderTextureId = -1;
    public SurfaceTexture mDecoderTexture = null;
    /**
     * Single shared view created lazily with double-checked locking; volatile so that another
     * thread sees a fully built object.
     */
    private static volatile DesktopGLSurfaceView instance;
    /**
     * True once an SPS/PPS unit has arrived for the current mirror session. Until then H.264 units
     * are dropped, audio is not forwarded and the background feed may run; MirrorStop clears it.
     */
    private boolean mIsRecvedSps = false;
    /**
     * Set only through deskSendCtrl; together with mIsRecvedSps and isSendDeskBg it gates whether
     * mirror audio is played and forwarded.
     */
    private boolean mIsSendDesk = false;
    /**
     * volatile because setMicInput may run on a different thread from the stream audio callback
     * that reads it.
     */
    private volatile int micInput = MicEvent.INPUT_BOTH;

    private Thread deskBgSendThread = null;
    /**
     * True while the background feed thread is meant to run; start and stop read and write it
     * under deskBgMutex, and the feed thread polls it.
     */
    private boolean isSendDeskBg = false;
    private ReentrantLock deskBgMutex = new ReentrantLock();
    /**
     * Whether the most recently released decoder output followed a background unit; CheckIsDeskBg
     * answers from it.
     */
    private boolean mCurIsDeskBg = false;
    /**
     * Bundled background frame, loaded once from resources by the feed thread and kept for later
     * runs and for CheckIsDeskBg.
     */
    byte[] mDeskBgFrame = null;

    private final int STOP_SEND = 7788;
    /**
     * Created with no looper argument, so it binds to the looper of the thread that builds the
     * view; delayed stop messages are handled there.
     */
    private Handler stopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == STOP_SEND) {
                // Posted as sticky, so a subscriber that registers after the stop still receives
                // this last event.
                EventBus.getDefault().postSticky(new DesktopEvent(DesktopEvent.DESKTOP_SEND_STOP));
            }
        }
    };

    /**
     * Set by MirrorStart and cleared by the first video unit after it, which logs the delay
     * between the two.
     */
    private long startTime = 0;


    /**
     * Only the context passed on the first call is kept; later arguments are ignored once the
     * instance exists.
     */
    public static DesktopGLSurfaceView getInstance(Context context) {
        if (instance == null) {
            synchronized (DesktopGLSurfaceView.class) {
                if (instance == null) {
                    instance = new DesktopGLSurfaceView(context);
                }
            }
        }
        return instance;
    }

    /**
     * Sets up a GLES 2 renderer that draws only on request. The decoder itself is created later,
     * from the renderer callback, once a GL context and texture exist.
     */
    public DesktopGLSurfaceView(Context context) {
        super(context);
        this.context = context;
        this.mIsRecvedSps = false;
        this.mCurIsDeskBg = false;
        L.i("[0]DeskGLSurfaceView: constrctor.....  this=" + this);
        // Starts with the mic-input mode stored in configuration.
        setMicInput(ConfigUtil.getInstance().getMicinput());
        setEGLContextClientVersion(2);
        deskRenderFull = new DeskRender(this);
        setRenderer(deskRenderFull);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setZOrderMediaOverlay(false);

        deskRenderFull.setCallback(new DeskRender.Callback() {
            private int pl = 0;

            @Override
            public void uninit() {
                // Lets the renderer trigger the full teardown of decoding and streaming.
                unInit();
            }

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // An external texture is needed because the decoder writes into a Surface built on
                // a SurfaceTexture wrapped around it.
                mDecoderTextureId = GlesUtil.createCameraTexture();
                mDecoderTexture = new SurfaceTexture(mDecoderTextureId);
                mDecoderTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    private long stemp = 0;
                    private int scount = 0;

                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        scount++;
                        if ((System.currentTimeMillis() - stemp) >= 3 * 1000) {
                            stemp = System.currentTimeMillis();
                            L.i("fps", "DesktopGLSurfaceView->onFrameAvailable->------------------------------------->count:" + scount / 3 + " mIsSendDesk=" + mIsSendDesk);
                            scount = 0;
                        }
                        // The view draws only when dirty, so this call is what puts each decoded
                        // frame on screen.
                        requestRender();
                    }
                });
                // mSurface must exist before init, which configures the decoder to output into it.
                mSurface = new Surface(mDecoderTexture);
                L.i("enter DeskGLSurfaceView::mDecoderTexture=" + mDecoderTexture);
                init();
                // Sent only after init has started the decoder on the new surface.
                context.sendBroadcast(new Intent("com.ecloud.display.action.restart_mirror"));
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {

            }

        });


        // 设置解码帧率
        int maxFps = 14;
        // Writes a cap of 14 to system settings and reads it back only for logging;
        // putSystemSetting absorbs a failed write.
        setMaxFPS(this.context, maxFps);
        String kstr = getSystemSetting(this.context, KEY_MAX_FPS);
        L.i("KEY_MAX_FPS:==> maxFps=" + kstr);
    }

    /**
     * Records the context only. No renderer, callback or mic mode is set here, so this constructor
     * does not build the decode chain.
     */
    public DesktopGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.mIsRecvedSps = false;
        this.mCurIsDeskBg = false;
        L.i("[0]DeskGLSurfaceView: constrctor.....  deskcontext=" + context);
    }

    /**
     * Runs on the GL thread from onSurfaceCreated and rebuilds the decoding chain on the current
     * mSurface.
     */
    private void init() {
        L.i("DeskGLSurfaceView===init===->" + hashCode());
        // A later onSurfaceCreated (a new GL context, or the view shown again after unInit)
        // builds the decoder again on the new surface. The audio player and the stream service's
        // binding are made once, and again after unInit has ended them.
        boolean started = myAudioPlayer != null;
        if (!started) {
            myAudioPlayer = new MyAudioPlayer(44100);
            myAudioPlayer.startPlayAudio();
        }
        L.i("init");
        // An older decode thread must end before its codec is released, or it could call into a
        // released codec; this join has no timeout.
        if (mDecodeThread != null) {
            mDecodeThread.stopThread();
            try {
                mDecodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mDecodeThread = null;
        }
        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
        try {
            // A creation failure is only logged.
            mMediaCodec = MediaCodec.createDecoderByType(mMimeType);
        } catch (IOException e) {
            e.printStackTrace();
            L.e("Init Exception " + e.getMessage());
        }
        L.i("DeskGLSurfaceView===init1===");
        // The actual decoded size is read back later, when the codec reports
        // INFO_OUTPUT_FORMAT_CHANGED.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mMimeType, VIDEO_WIDTH, VIDEO_HEIGHT);

        // 设置帧率
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);

        // Passing mSurface makes the decoder render output straight into the GL texture rather
        // than return bytes.
        mMediaCodec.configure(mediaFormat, mSurface, null, 0);

        mMediaCodec.start();
        mDecodeThread = new DecodeThread();
        mDecodeThread.start();
        L.i("DeskGLSurfaceView===init2===");

        // StreamAPI is initialised only when the audio player was just made, that is on the first
        // start or after a completed unInit. The callback is set on every init.
        if (!started) {
            StreamAPI.getInstance(context).init();
        }
        StreamAPI.getInstance(context).setCallback(new StreamAPI.Callback() {
            private int pl = 0;
            long vts = 0;
            int vcnt = 0;
            long mirrorPl = 0;

            @Override
            public int MirrorStop(String devIp) {
                L.i("MirrorStop->hashCode:" + hashCode());
                mIsRecvedSps = false;
                stopHandler.sendEmptyMessageDelayed(STOP_SEND, 3000);
                return 0;
            }

            @Override
            public int MirrorStart(String devIp) {
                startTime = System.currentTimeMillis();
                // Cancels a stop event still pending from a preceding MirrorStop.
                stopHandler.removeMessages(STOP_SEND);
                L.i("MirrorStart->hashCode:" + hashCode());
                return 0;
            }

            @Override
            public int MirrorProcessVideo(String devIp, byte[] data, int datalen, int datatype) {
                if (startTime != 0) {
                    L.i("MirrorProcessVideo-----dif:" + (System.currentTimeMillis() - startTime));
                    startTime = 0;
                }
                if ((pl++) % 100 == 0) {
                    L.i("MirrorProcessVideo." + datatype + " : " + datalen + " mIsRecvedSps=" + mIsRecvedSps);
                }
                // The first SPS/PPS ends the background feed so live frames replace it. Every
                // SPS/PPS is queued, because the decoder needs them before H.264 slices.
                if (datatype == StreamAPI.STREAM_SPS_PPS) {
                    if (!mIsRecvedSps) {
                        mIsRecvedSps = true;
                        stopSendDeskBg();
                    }
                    onReceived(data, false);
                } else if (datatype == StreamAPI.STREAM_H264 && mIsRecvedSps) {
                    onReceived(data, false);
                }
                // Logs the received unit rate every 3 s; vcnt counts every call, including the
                // dropped ones.
                if (vts == 0) {
                    vts = System.currentTimeMillis();
                } else if ((System.currentTimeMillis() - vts) >= 3 * 1000) {
                    L.i("MirrorProcessVideo==>fps=" + vcnt / 3 + " mIsRecvedSps=" + mIsRecvedSps + " isSendDeskBg=" + isSendDeskBg + " mIsSendDesk=" + mIsSendDesk + " this:" + DesktopGLSurfaceView.this);
                    vcnt = 0;
                    vts = System.currentTimeMillis();
                }
                vcnt++;
                return 0;
            }

            @Override
            public int MirrorProcessAudio(String devIp, byte[] data, int datalen) {
                // Only INPUT_MIRROR and INPUT_BOTH forward mirror audio; with INPUT_MIC it is
                // discarded.
                switch (micInput) {
                    case MicEvent.INPUT_MIC:    //	1: 发送原始音频
                        break;
                    case MicEvent.INPUT_MIRROR:    //	2: 发送阵列处理后音频
                        if (mirrorPl++ % 400 == 0) {
                            L.e("MirrorProcessAudio->isSendDeskBg:" + isSendDeskBg + " mIsSendDesk:" + mIsSendDesk + " this:" + DesktopGLSurfaceView.this.hashCode());
                        }
                        // Audio is played locally and sent on only while live video is flowing
                        // (SPS received, no background feed) and desk sending is on.
                        if (!isSendDeskBg && mIsRecvedSps && mIsSendDesk) {
                            myAudioPlayer.playPcm(data, 0, datalen);
                            if (QCSDK.getInstance(null) != null) {
                                QCSDK.getInstance(null)._sendDeskAudio(data);
                            }
                        }
                        break;
                    case MicEvent.INPUT_BOTH:    //	3: 双通道音频
                        if (mirrorPl++ % 400 == 0) {
                            L.e("MirrorProcessAudio->isSendDeskBg:" + isSendDeskBg + " mIsSendDesk:" + mIsSendDesk + " this:" + DesktopGLSurfaceView.this.hashCode());
                        }
                        if (!isSendDeskBg && mIsRecvedSps && mIsSendDesk) {
                            myAudioPlayer.playPcm(data, 0, datalen);
                            if (QCSDK.getInstance(null) != null) {
                                QCSDK.getInstance(null)._sendDeskAudio(data);
                            }
                        }
                        break;
                }
                return 0;
            }
        });
        L.i("DeskGLSurfaceView===init3===mIsRecvedSps=" + mIsRecvedSps);
        startSendDeskBg(context);
    }

    /**
     * Stops producers before consumers: the background feed, then the stream service, then the
     * decode thread, then the codec. Any exception silently skips the remaining steps, but the
     * finally block still turns desk sending off.
     */
    public void unInit() {
        L.i("DeskGLSurfaceView===unInit===1: " + hashCode());
        L.e("unInit-->isSendDeskBg:" + isSendDeskBg + " mIsSendDesk:" + mIsSendDesk + " this:" + hashCode());

        try {
            stopSendDeskBg();
            L.i("DeskGLSurfaceView===unInit===2");
            StreamAPI.getInstance(context).uninit();
            L.i("DeskGLSurfaceView===unInit===3");
            if (mDecodeThread != null) {
                mDecodeThread.stopThread();
                try {
                    // Waits at most 300 ms before moving on to the codec.
                    mDecodeThread.join(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mDecodeThread = null;
            }

            L.i("DeskGLSurfaceView===unInit===4");
            try {
                if (mMediaCodec != null) {
                    mMediaCodec.stop();
                    mMediaCodec.release();
                    mMediaCodec = null;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            L.i("DeskGLSurfaceView===unInit===5");
            mFrmList.clear();
            L.i("DeskGLSurfaceView===unInit===end");
            // Clearing myAudioPlayer marks the chain as stopped, so the next init recreates the
            // player and reinitialises StreamAPI.
            myAudioPlayer.stopPlay();
            myAudioPlayer = null;
            deskRenderFull.uninit();
        } catch (Exception e) {
        } finally {
            try {
                deskSendCtrl(false);
            } catch (Exception e) {
            }
        }
    }

    /**
     * DecodeThread calls this when units switch between background and live. The codec is reset,
     * reconfigured at the new size on the same surface and started again; mMediaCodec must already
     * exist.
     */
    public void resetCodec(int w, int h) {
        L.i("DeskBg:: reconfig deskdec: w=" + w + " h=" + h);
        if (mMediaCodec != null) {
            mMediaCodec.reset();
            mMediaCodec.stop();
        }
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mMimeType, w, h);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        mMediaCodec.configure(mediaFormat, mSurface, null, 0);
        mMediaCodec.start();
    }

    public void adjustDeskEncQp(int qp) {
        if (deskRenderFull != null) {
            deskRenderFull.adjustDeskEncQp(qp);
        }
    }

    /**
     * Appends one unit to the decode queue. The array is stored rather than copied, so callers
     * must not change it afterwards.
     */
    public void onReceived(byte[] frame, boolean isDeskBg) {
        synchronized (decInfoLock) {
            DataInfo dataInfo = new DataInfo();
            dataInfo.mDataBytes = frame;
            dataInfo.isBgFrame = isDeskBg;
            mFrmList.add(dataInfo);
            if ((recvPl++) % 200 == 0) {
                L.i("DesktopGLSurfaceView->onReceived:: " + mFrmList.size() + " hash=" + mFrmList.hashCode());
            }
        }
    }

    /**
     * Counter that limits the queue-size log to every 200th unit.
     */
    int recvPl = 0;

    /**
     * Moves units from mFrmList into the codec one at a time and releases at most one output
     * buffer per pass, rendering it to the surface.
     */
    private class DecodeThread extends Thread {
        private volatile boolean isRunning = true;
        /**
         * Whether the codec is currently configured for background units; starts false to match
         * the 1920x1080 setup made by init.
         */
        private boolean _curStreamIsBg = false;

        /**
         * Only sets the flag; the loop ends at its next check, after any sleep or codec call
         * already in progress.
         */
        public synchronized void stopThread() {
            isRunning = false;
        }

        public boolean isRunning() {
            return isRunning;
        }


        @Override
        public void run() {
            L.i("DeskGLSurfaceView: enter DecodeThread run, DesktopGLSurfaceView=" + DesktopGLSurfaceView.this);
            // When isNeedRead is false, dataInfo still holds a unit that was not queued, and that
            // unit is retried before a new one is taken.
            boolean isNeedRead = true;
            DataInfo dataInfo = null;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long timeoutUs = 10000L;
            int inIndex = -1;
            ByteBuffer byteBuffer;
            int outIndex = -1;
            boolean doRender;
            long startMs = System.currentTimeMillis();
            int pl = 0;


            while (isRunning) {
                if ((pl++) % 200 == 0) {
                    L.e("DeskGLSurfaceView->dec-0: listsize=" + mFrmList.size() + " isNeedRead=" + isNeedRead + " hash=" + mFrmList.hashCode());
                }
                // The emptiness check is made without the lock; when the queue is empty the thread
                // sleeps 30 ms.
                if (mFrmList.isEmpty()) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        L.i("ex0:: " + e.getMessage());
                    }
                    continue;
                }

                synchronized (decInfoLock) {
                    if (isNeedRead) {
                        dataInfo = mFrmList.remove(0);
                        if (dataInfo == null) {
                            L.i("dataInfo is null !!!!!");
                            continue;
                        }
                        // A change in unit kind resets the codec for the other size before the
                        // unit is fed: 1280x720 for background, VIDEO_WIDTH by VIDEO_HEIGHT for
                        // live.
                        if (dataInfo.isBgFrame != _curStreamIsBg) {
                            L.i("DeskBg:: reconfig, DeskDec; from=" + _curStreamIsBg + " to " + dataInfo.isBgFrame);
                            if (dataInfo.isBgFrame) {
                                resetCodec(1280, 720);
                            } else {
                                resetCodec(VIDEO_WIDTH, VIDEO_HEIGHT);
                            }
                            _curStreamIsBg = dataInfo.isBgFrame;
                        }
                    } else {
                        L.i("isNeedRead=" + isNeedRead);
                    }
                }

                isNeedRead = false;
                startMs = System.currentTimeMillis();
                inIndex = -1;
                try {
                    // Waits at most 20 microseconds for an input buffer. An exception leaves
                    // inIndex at -1, so the same unit is retried after 20 ms.
                    inIndex = mMediaCodec.dequeueInputBuffer(20);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    L.e("IllegalStateException dequeueInputBuffer ");
                }
                if (inIndex >= 0) {
                    // Before API 21, input buffers come from the array and must be cleared by
                    // hand; getInputBuffer returns a buffer that is already cleared.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        byteBuffer = mMediaCodec.getInputBuffers()[inIndex];
                        byteBuffer.clear();
                    } else {
                        byteBuffer = mMediaCodec.getInputBuffer(inIndex);
                    }
                    // The index is handed back empty so the codec does not lose it, and the unit
                    // stays pending.
                    if (byteBuffer == null) {
                        L.e("byteBuffer is null");
                        mMediaCodec.queueInputBuffer(inIndex, 0, 0, 0L, 0);
                        continue;
                    }
                    byteBuffer.put(dataInfo.mDataBytes, 0, dataInfo.mDataBytes.length);
                    // Every unit is queued with presentation time 0 and no flags, so the codec
                    // gets no timing from here.
                    mMediaCodec.queueInputBuffer(inIndex, 0, dataInfo.mDataBytes.length, 0L, 0);
                    isNeedRead = true;
                } else {
                    L.i("!!!!!!!!!!!dequeueInputBuffer:: inIndex=" + inIndex);
                    SystemClock.sleep(20);
                    continue;
                }

                // Pauses 20 ms per unit and skips the pause when more than 20 units are waiting,
                // so a backlog drains faster; with 25 queued units there is no pause. The value is
                // in milliseconds despite the name.
                timeoutUs = mFrmList.size() > 20 ? 0 : 20;
                SystemClock.sleep(timeoutUs);

                outIndex = -1;

                doRender = false;
                try {
                    // Polls for output without waiting; output that is not ready yet is picked up
                    // on a later pass.
                    outIndex = mMediaCodec.dequeueOutputBuffer(info, 0);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    L.e("IllegalStateException dequeueOutputBuffer " + e.getMessage());

                }
                if (outIndex >= 0) {
                    // Empty buffers are released without rendering. mCurIsDeskBg takes the kind of
                    // the last unit fed, which can be newer than the frame just released.
                    doRender = (info.size != 0);
                    mCurIsDeskBg = dataInfo.isBgFrame;
                    mMediaCodec.releaseOutputBuffer(outIndex, doRender);
                } else {
                    L.i("failed to decode:: " + outIndex);
                    // On a format change the real decoded size is stored under decInfoLock, and
                    // then each side is rounded down to a multiple of 10, so 1088 becomes 1080.
                    if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = mMediaCodec.getOutputFormat();

                        synchronized (decInfoLock) {
                            mVideoWidth = newFormat.getInteger(MediaFormat.KEY_WIDTH);
                            mVideoHeight = newFormat.getInteger(MediaFormat.KEY_HEIGHT);
                        }

                        L.i("decode video size:: " + mVideoWidth + "X" + mVideoHeight);
                        mVideoWidth = (mVideoWidth / 10) * 10;
                        mVideoHeight = (mVideoHeight / 10) * 10;

                        // The codec's maximum supported size, given as a "WxH" string, is split at
                        // the x and used only for logging.
                        String videoSize = MediaCodecUtils.getSupportMax(mMimeType);
                        if (null != videoSize) {
                            String videoWidth = videoSize.substring(0, videoSize.indexOf("x"));
                            String videoHeight = videoSize.substring(videoSize.indexOf("x") + 1, videoSize.length());
                            L.i(" current " + mVideoWidth + "x" + mVideoHeight + " mMimeType " + mMimeType);
                            L.i(" Max " + videoWidth + "x" + videoHeight + " mMimeType " + mMimeType);
                        }
                    }
                }
            }

            L.i("DeskGLSurfaceView: exit DecodeThread run, DesktopGLSurfaceView=" + DesktopGLSurfaceView.this);

        }
    }

    // 设置系统属性
    public static boolean setMaxFPS(Context ctx, int maxFps) {
        return putSystemSetting(ctx, KEY_MAX_FPS, String.valueOf(maxFps));
    }

    /**
     * Returns false instead of throwing when the write fails, for example on a permission denial.
     */
    public static boolean putSystemSetting(Context ctx, String key, String val) {
        try {
            ContentResolver cr = ctx.getContentResolver();
            Settings.System.putString(cr, key, val);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            L.i("ex1:: " + ex.getMessage());
        }
        return false;
    }


    /**
     * Returns null when the key is absent and an empty string when the read throws.
     */
    public static String getSystemSetting(Context ctx, String key) {
        try {
            ContentResolver cr = ctx.getContentResolver();
            return Settings.System.getString(cr, key);
        } catch (Exception ex) {
            ex.printStackTrace();
            L.i("ex2:: " + ex.getMessage());
        }
        return "";
    }

    /**
     * Returns the size last reported by the decoder, rounded down to a multiple of 10, or 0 before
     * any format change.
     */
    public int getVideoWidth() {
        synchronized (decInfoLock) {
            return mVideoWidth;
        }
    }

    public int getVideoHeight() {
        synchronized (decInfoLock) {
            return mVideoHeight;
        }
    }


    public void setMicInput(int sel) {
        micInput = sel;
    }

    public int getMicInput() {
        return micInput;
    }


    /**
     * Always updates the flag and the renderer, but starts or stops the background feed and
     * reports the map status only when the value changes. Turning sending off sends a one-byte
     * frame to QCSDK twice, 100 ms apart, and blocks the caller for that time. Returns true on
     * every path.
     */
    public boolean deskSendCtrl(boolean isSend) {
        L.i("deskSendCtrl-> isSend:" + isSend + " mIsRecvedSps:" + mIsRecvedSps);
        byte[] dummy = new byte[1];

        boolean ifchange = (mIsSendDesk != isSend);
        mIsSendDesk = isSend;
        deskRenderFull.setIsSendDesk(isSend);
        if (ifchange) {
            L.i("deskSendCtrl:: isSend=" + isSend + " real send....:  mIsSendDesk:" + mIsSendDesk + " this:" + this + "  " + System.currentTimeMillis());
            if (isSend) {
                // Does nothing if an SPS/PPS has already been received.
                startSendDeskBg(context);
                QCSDK.getInstance(SDKApplication.getInstance())._setDeskMapStatus(true);

                return true;
            } else {
                stopSendDeskBg();
                QCSDK.getInstance(SDKApplication.getInstance())._setDeskMapStatus(false);
                if (QCSDK.getInstance(null) != null) {
                    QCSDK.getInstance(null).sendDeskFrame(dummy, false);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    L.i("ex3:: " + e.getMessage());
                }
                if (QCSDK.getInstance(null) != null) {
                    QCSDK.getInstance(null).sendDeskFrame(dummy, false);
                }
                return true;
            }
        }
        return true;
    }


    /**
     * Starts a thread that queues the bundled background frame every 300 ms as a background unit,
     * so the decoder has input before the mirror stream begins. It returns without action when
     * live parameters have arrived or a feed is already running; these checks and the flag set
     * happen under deskBgMutex.
     */
    public void startSendDeskBg(Context context) {
        L.i("DeskBg::");
        L.i("DeskBg::...........\n");
        L.i("DeskBg:: enter startSendDeskBg .....mIsRecvedSps=" + mIsRecvedSps + " this:" + this.hashCode());
        deskBgMutex.lock();
        if (mIsRecvedSps) {
            deskBgMutex.unlock();
            return;
        }

        if (isSendDeskBg) {
            L.i("DeskBg:: !!!!ignore startSendDeskBg: isSendDeskBg=" + isSendDeskBg);
            deskBgMutex.unlock();
            return;
        }

        isSendDeskBg = true;

        deskBgSendThread = new Thread(new Runnable() {
            @Override
            public void run() {

                L.i("DeskBg:: enter deskBgSendThread ......");

                if (mDeskBgFrame == null) {
                    // Loaded only on the first run; later runs reuse the cached bytes.
                    mDeskBgFrame = QCUIUtil.rawRead(context, R.raw.desk_bg);
                }
                if (mDeskBgFrame != null) {

                    while (isSendDeskBg) {
                        onReceived(mDeskBgFrame, true);

                        try {
                            // An interrupt from stopSendDeskBg ends the sleep and the loop at
                            // once.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            L.i("DeskBg::ready to exit deskBgSendThread ..int exception!!!!");
                            break;
                        }
                    }
                    L.i("DeskBg::exit deskBgSendThread ###");
                } else {
                    L.i("DeskBg:: failed to read R.raw.desk_bg.....");
                }
            }
        });
        deskBgSendThread.start();
        deskBgMutex.unlock();
    }


    /**
     * Clears the flag, interrupts the feed thread and waits for it to end; a second call finds the
     * flag false and only logs. The mutex is released during the join and retaken before the
     * thread reference is cleared.
     */
    public void stopSendDeskBg() {
        L.i("DeskBg:: enter stopSendDeskBg: ");
        deskBgMutex.lock();
        if (!isSendDeskBg) {
            L.i("DeskBg::ignore this request, because isSendDeskBg is false......");
        } else {
            isSendDeskBg = false;
            if (deskBgSendThread != null) {
                deskBgSendThread.interrupt();
                deskBgMutex.unlock();
                try {
                    deskBgSendThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                deskBgMutex.lock();

                deskBgSendThread = null;
            }
        }
        deskBgMutex.unlock();
        L.i("DeskBg:: stopSendDeskBg: ");
    }

    /**
     * Returns the background frame bytes when the last released output followed a background unit,
     * otherwise null; it also returns null if the frame was never loaded.
     */
    public byte[] CheckIsDeskBg() {
        if (mCurIsDeskBg) {
            return mDeskBgFrame;
        }
        return null;
    }

}
