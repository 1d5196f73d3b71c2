/*
 * Decodes H.264 packets taken from a shared queue onto a Surface with MediaCodec in asynchronous
 * mode. The codec callbacks only post messages to a dedicated HandlerThread, whose Handler fills
 * input buffers from the queue, renders output buffers and passes the latest infoJson and speaker
 * ids to onDecoderAvailableListener, inherited from H264Decoder. The constructor needs a non-null
 * surface; start() must then be called before anything decodes, and destroy() stops the thread and
 * releases the codec. onOutputFormatChanged writes the decoded height to the static key_height.
 */
package com.cylenor.videomodule.h264;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.cylenor.videomodule.entity.ReceivedData;
import com.cylenor.videomodule.util.H264Decoder;
import com.cylenor.videomodule.util.L;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VideoDecoder extends H264Decoder {
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Created with every instance but started only when the constructor gets a surface and a
     * codec.
     */
    private HandlerThread mVideoDecoderHandlerThread = new HandlerThread("VideoDecoder");
    private MediaFormat mMediaFormat;
    private Surface mSurface;
    private MediaCodec mMediaCodec;
    private Handler mVideoDecoderHandler;
    private LinkedBlockingQueue<ReceivedData> mH264DataQueue;
    /**
     * Static, so shared by all decoders; stays 1080 until a codec reports its output format.
     */
    public static int key_height = 1080;
    Object lock = new Object();

    public VideoDecoder(LinkedBlockingQueue<ReceivedData> queue, Surface surface) {
        mH264DataQueue = queue;
        mSurface = surface;
        // A null surface returns early with no codec or handler, so start() then throws
        // IllegalArgumentException.
        if(surface == null){
            return;
        }
        try {
            mMediaCodec = MediaCodec.createDecoderByType(MIME);
        } catch (IOException e) {
            L.e(Log.getStackTraceString(e));
            // With no codec the thread is never started and start() throws.
            mMediaCodec = null;
            return;
        }

        mVideoDecoderHandlerThread.start();

        mVideoDecoderHandler = new Handler(mVideoDecoderHandlerThread.getLooper()) {
            // Both values live on the handler thread across messages: infoJson is cleared once
            // delivered, while speaker ids are resent after every rendered frame.
            private String infoJson ="";
            private int[] curSpeakerIds;
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case onInputBufferAvailable:
                        try {
                            // arg1 carries the input buffer index given by the codec callback.
                            ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(msg.arg1);
                            inputBuffer.clear();
                            if (null != mH264DataQueue) {
                                try {
                                    // Waits at most 20 ms for a packet, then asks again later, so
                                    // output-buffer messages on the same looper are not held up.
                                    ReceivedData h264Data = mH264DataQueue.poll(20, TimeUnit.MILLISECONDS);
                                    if (h264Data == null) {
                                        // A copy is posted because the Looper recycles the
                                        // original message once handleMessage returns.
                                        sendMessage(Message.obtain(msg));
                                        return;
                                    }
                                    if (h264Data != null) {
                                        // New layout JSON drops the stored speaker ids, so ids
                                        // from an older layout are not sent with it; this packet's
                                        // own ids are applied next.
                                        if(!TextUtils.isEmpty(h264Data.infoJson)) {
                                            infoJson = h264Data.infoJson;
                                            curSpeakerIds = null;
                                        }
                                        if(h264Data.curSpeakerIds != null){
                                            curSpeakerIds = h264Data.curSpeakerIds;
                                        }
                                    }
                                    if (h264Data != null && h264Data.data != null) {
                                        // 6-byte packets carry no picture, only layout/speaker updates
                                        while (h264Data.data != null && h264Data.data.length == 6) {
                                            L.e("VideoDecoder->handleMessage->onInputBufferAvailable->--------只有自己位置 infoJson:" + infoJson);
                                            if(onDecoderAvailableListener != null) {
                                                if(!TextUtils.isEmpty(infoJson)){
                                                    onDecoderAvailableListener.onInfoChange(infoJson);
                                                    infoJson = null;
                                                }
                                                if(curSpeakerIds != null) {
                                                    onDecoderAvailableListener.onSpeakerChange(curSpeakerIds);
                                                }
                                            }
                                            // Drains further queued packets while they are 6 bytes
                                            // long, e.g. queue [6-byte A, 6-byte B, frame C]: A
                                            // delivered, B taken and delivered, C taken and the
                                            // loop ends; if the queue is empty the loop breaks
                                            // with the 6-byte packet still in h264Data and that
                                            // packet is queued below.
                                            if (mH264DataQueue.size() > 0) {
                                                h264Data = mH264DataQueue.take();
                                                if(!TextUtils.isEmpty(h264Data.infoJson)) {
                                                    infoJson = h264Data.infoJson;
                                                    curSpeakerIds = null;
                                                }
                                                if(h264Data.curSpeakerIds != null){
                                                    curSpeakerIds = h264Data.curSpeakerIds;
                                                }
                                            } else break;
                                        }
                                        // The buffer was cleared above, so the packet is written
                                        // from position 0; timestamp and flags are passed as 0.
                                        inputBuffer.put(h264Data.data);
                                        mMediaCodec.queueInputBuffer(msg.arg1, 0, h264Data.data.length, 0, 0);
                                        // Leaves the switch so the empty queueInputBuffer below is
                                        // skipped for an index already queued.
                                        break;
                                    }
                                } catch (Exception e) {
                                    // A failed poll, take or queue falls through to the empty
                                    // queueInputBuffer below.
                                    L.e("VideoDecoder->handleMessage->onInputBufferAvailable->--------lost------" + msg.arg1+" e:"+e.toString());
                                    e.printStackTrace();
                                }
                            } else {
                                L.e("VideoDecoder->onInputBufferAvailable->id:" + msg.arg1);
                                // With no queue the thread sleeps 20 ms per buffer, pacing the
                                // codec, which keeps offering empty buffers.
                                SystemClock.sleep(20);
                            }
                            // Paths that queued no packet still hand the index back, empty, so the
                            // codec keeps offering input buffers.
                            mMediaCodec.queueInputBuffer(msg.arg1, 0, 0, 0, 0);
                        } catch (Exception e) {
                            L.e("VideoDecoder->onInputBufferAvailable->--------e:" + e.toString());
                            e.printStackTrace();
                        }
                        break;
                    case onOutputBufferAvailable:
                        try {
                            // true renders the frame to the configured surface before the updates
                            // below are delivered.
                            mMediaCodec.releaseOutputBuffer(msg.arg1, true);
                        }catch (Exception e){
                            L.e("VideoDecoder->onOutputBufferAvailable json->e:"+e.toString());
                        }
                        // Updates reach the listener after each rendered frame, in addition to the
                        // 6-byte packet path.
                        if(onDecoderAvailableListener != null) {
                            if(!TextUtils.isEmpty(infoJson)){
                                onDecoderAvailableListener.onInfoChange(infoJson);
                                infoJson = null;
                            }
                            if(curSpeakerIds != null){
                                onDecoderAvailableListener.onSpeakerChange(curSpeakerIds);
                            }
                        }else{
                            L.e("VideoDecoder->onOutputBufferAvailable onDecoderAvailableListener is null-->infoJson:"+infoJson);
                        }
                        break;
                }
            }
        };
        mMediaFormat = MediaFormat.createVideoFormat(MIME, 1920, 1080);
    }

    /**
     * Message codes; field initializers run before the constructor body, so these and mCallback
     * are set before the handler and start() use them.
     */
    public final int onInputBufferAvailable = 100;
    public final int onOutputBufferAvailable = 101;
    private MediaCodec.Callback mCallback = new MediaCodec.Callback() {

        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
            // A backlog above 3 packets is only logged; nothing is dropped.
            if (mH264DataQueue != null && mH264DataQueue.size() > 3) {
                L.e("VideoDecoder->onInputBufferAvailable->mH264DataQueue size:" + mH264DataQueue.size());
            }
            // The codec is attached as obj, but the handler works on mMediaCodec.
            mVideoDecoderHandler.sendMessage(mVideoDecoderHandler.obtainMessage(onInputBufferAvailable, index, 0, codec));
        }

        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
            mVideoDecoderHandler.sendMessage(mVideoDecoderHandler.obtainMessage(onOutputBufferAvailable, index, 0, info));
        }

        @Override
        public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
            // Codec errors are only logged; no restart is tried.
            L.d("VideoDecoder------> onError mH264DataQueue size" + mH264DataQueue.size());
        }

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
            // Lets other code read the actual decoded height instead of the configured 1080.
            key_height = format.getInteger(MediaFormat.KEY_HEIGHT);
            L.i("VideoDecoder------> onmediaFormatChanged KEY_WIDTH:" + format.getInteger(MediaFormat.KEY_WIDTH) + " KEY_HEIGHT:" + format.getInteger(MediaFormat.KEY_HEIGHT));
        }
    };

    @Override
    public void start() {
        L.e("VideoDecoder->start");
        // Fails when the constructor returned early for a null surface or a codec that could not
        // be created.
        if (null == mMediaCodec || null == mSurface) {
            throw new IllegalArgumentException("startDecoder failed, please check the MediaCodec is init correct");
        }
        // From M the callbacks run on the decoder thread; below it the codec picks its own
        // callback thread, and the callbacks still pass work on as messages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mMediaCodec.setCallback(mCallback, mVideoDecoderHandler);
        } else {
            mMediaCodec.setCallback(mCallback);
        }
        // The format is fixed at 1920x1080 by the constructor; the stream's real size arrives in
        // onOutputFormatChanged.
        mMediaCodec.configure(mMediaFormat, mSurface, null, 0);
        mMediaCodec.start();
    }

    @Override
    public void destroy() {
        if (mVideoDecoderHandlerThread != null) {
            // quit() drops pending messages. interrupt() wakes a wait for a packet at once.
            mVideoDecoderHandlerThread.quit();
            try {
                mVideoDecoderHandlerThread.interrupt();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Nulling the fields makes a second destroy() skip both blocks.
            mVideoDecoderHandlerThread = null;
        }

        if (null != mMediaCodec) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }

}
