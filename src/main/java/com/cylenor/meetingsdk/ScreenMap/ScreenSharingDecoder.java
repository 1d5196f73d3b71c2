/*
 * Decodes an H.264 stream onto a Surface with MediaCodec in asynchronous mode. The codec callback
 * turns each freed input or output buffer index into a message for one handler thread. That thread
 * fills input buffers from the shared queue and renders output buffers, so all buffer work happens
 * there. Construct with a non-null surface, call start(), and call destroy() when done. The
 * producer owns the queue and keeps adding chunks to it.
 */
package com.cylenor.meetingsdk.ScreenMap;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.cylenor.videomodule.util.L;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ScreenSharingDecoder {

    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private MediaCodec mMediaCodec;
    private Surface mSurface;
    private MediaFormat mMediaFormat;
    private HandlerThread mScreenSharingDecoderHandlerThread = new HandlerThread("ScreenSharingDecoder");
    private Handler mScreenSharingDecoderHandler;
    private LinkedBlockingQueue<byte[]> mH264DataQueue;
    /**
     * Message codes carried in what, with the codec buffer index in arg1.
     */
    public final int onInputBufferAvailable = 100;
    public final int onOutputBufferAvailable = 101;

    public ScreenSharingDecoder(LinkedBlockingQueue<byte[]> queue, Surface surface) {
        mH264DataQueue = queue;
        mSurface = surface;
        // With no surface the constructor stops here and leaves the codec null, so start() throws.
        if (null == mSurface) {
            return;
        }
        try {
            mMediaCodec = MediaCodec.createDecoderByType(MIME);
        } catch (IOException e) {
            // If the decoder can't be created, the handler thread is never started and start()
            // later throws.
            L.e(Log.getStackTraceString(e));
            mMediaCodec = null;
            return;
        }
        // getLooper() returns null unless the thread has been started, so the start must come
        // first.
        mScreenSharingDecoderHandlerThread.start();
        mScreenSharingDecoderHandler = new Handler(mScreenSharingDecoderHandlerThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case onInputBufferAvailable:
                        try {
                            ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(msg.arg1);
                            inputBuffer.clear();
                            if (mH264DataQueue != null) {
                                try {
                                    // Waits at most 20 ms for the next H.264 chunk, then asks
                                    // again later, so output buffers are released meanwhile.
                                    byte[] data = mH264DataQueue.poll(20, TimeUnit.MILLISECONDS);
                                    if (data == null) {
                                        // No data yet: a copy of the message is reposted, since
                                        // msg is recycled once handleMessage returns. The same
                                        // buffer index is then tried again after another wait of
                                        // up to 20 ms, and the codec keeps that buffer meanwhile.
                                        mScreenSharingDecoderHandler.sendMessage(Message.obtain(msg));
                                        return;
                                    }
                                    if (data != null) {
                                        inputBuffer.put(data);
                                        // Each chunk goes in whole at offset 0, with presentation
                                        // time 0 and no flags. A chunk larger than the buffer
                                        // makes put() throw; the inner catch logs it and the empty
                                        // buffer is queued below, so that chunk is dropped.
                                        mMediaCodec.queueInputBuffer(msg.arg1, 0, data.length, 0, 0);
                                        return;
                                    }

                                } catch (Exception e) {
                                    L.e("ScreenSharingDecoder->onInputBufferAvailable->--------lost------------------------------------------" + msg.arg1);
                                    e.printStackTrace();
                                }
                            } else {
                                L.e("ScreenSharingDecoder->onInputBufferAvailable->id:" + msg.arg1);
                                // Without a queue, the buffer is returned empty after a 20 ms
                                // pause.
                                SystemClock.sleep(20);
                            }
                            // Hand the buffer back, empty, so the codec does not run out of input
                            // buffers
                            mMediaCodec.queueInputBuffer(msg.arg1, 0, 0, 0, 0);
                        } catch (Exception e) {
                            L.e("ScreenSharingDecoder->onInputBufferAvailable->--------e:" + e.toString());
                            e.printStackTrace();
                        }
                        break;

                    case onOutputBufferAvailable:
                        try {
                            // true renders the decoded frame to the surface as the buffer is
                            // released.
                            mMediaCodec.releaseOutputBuffer(msg.arg1, true);
                        } catch (Exception e) {
                            L.e("ScreenSharingDecoder->onOutputBufferAvailable json->e:" + e.toString());
                        }
                        break;
                }
            }
        };
        // The 1920x1080 size is only used to configure the decoder; the real stream size is logged
        // by onOutputFormatChanged.
        mMediaFormat = MediaFormat.createVideoFormat(MIME, 1920, 1080);
    }

    public void start() {
        L.e("ScreenSharingDecoder->start");
        if (null == mMediaCodec || null == mSurface) {
            throw new IllegalArgumentException("startDecoder failed, please check the MediaCodec is init correct");
        }
        // Older versions lack the overload that takes a handler. Either way, each callback only
        // posts a message, so buffer work stays on the handler thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mMediaCodec.setCallback(mCallback, mScreenSharingDecoderHandler);
        } else {
            mMediaCodec.setCallback(mCallback);
        }
        // Configure and start come after setCallback, which MediaCodec requires for asynchronous
        // mode.
        mMediaCodec.configure(mMediaFormat, mSurface, null, 0);
        mMediaCodec.start();
    }

    public void destroy() {
        if (null != mScreenSharingDecoderHandlerThread) {
            // quit() drops pending messages. interrupt() wakes a handler waiting in poll(), which
            // quit() alone would not end at once.
            mScreenSharingDecoderHandlerThread.quit();
            try {
                mScreenSharingDecoderHandlerThread.interrupt();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            mScreenSharingDecoderHandlerThread = null;
        }
        // Clearing the field lets destroy() run twice without stopping or releasing the codec
        // twice.
        if (null != mMediaCodec) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }

    private MediaCodec.Callback mCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec mediaCodec, int id) {
            // A backlog above 3 chunks is logged but not trimmed.
            if(mH264DataQueue!= null && mH264DataQueue.size() > 3){
                L.e("ScreenSharingDecoder->onInputBufferAvailable->mH264DataQueue size:" + mH264DataQueue.size());
            }
            // The codec is passed as obj, but the handler uses the mMediaCodec field instead.
            mScreenSharingDecoderHandler.sendMessage(mScreenSharingDecoderHandler.obtainMessage(onInputBufferAvailable, id, 0, mediaCodec));
        }

        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec mediaCodec, int id, @NonNull MediaCodec.BufferInfo bufferInfo) {
            mScreenSharingDecoderHandler.sendMessage(mScreenSharingDecoderHandler.obtainMessage(onOutputBufferAvailable, id, 0, bufferInfo));
        }

        @Override
        public void onError(@NonNull MediaCodec mediaCodec, @NonNull MediaCodec.CodecException e) {
            // Errors are only logged; the codec is neither reset nor restarted.
            L.d("ScreenSharingDecoder------> onError mH264DataQueue size" + mH264DataQueue.size());
        }

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat mediaFormat) {
            L.i("ScreenSharingDecoder------> onmediaFormatChanged KEY_WIDTH:" + mediaFormat.getInteger(MediaFormat.KEY_WIDTH) + " KEY_HEIGHT:" + mediaFormat.getInteger(MediaFormat.KEY_HEIGHT));
        }
    };
    Object lock = new Object();
}
