/*
 * Encodes frames drawn onto an input Surface into H.264 with MediaCodec in asynchronous mode and
 * hands each encoded buffer to an EncoderH264CallBack. The constructor creates the codec and calls
 * reset(), which stops it, configures it at 22 fps, a 2-second I-frame interval and 1600 kbit/s,
 * creates a new input surface and starts it again; callers draw into the surface reset() returns.
 * isCodecRun gates the callbacks and adjustCodecParameter, and release() stops and frees the
 * codec. The output callback keeps the last codec-config buffer and puts it in front of each key
 * frame.
 */
package com.cylenor.videomodule.h264;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.cylenor.videomodule.util.L;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;    // H.264 Advanced Video
    private static final int FRAME_RATE = 22;               // 22fps
    private static final int IFRAME_INTERVAL = 2;           // 2 seconds between I-frames


    private MediaCodec mVideoEncoder;
    private Surface mInputSurface;
    /**
     * Held in kbit/s, the unit adjustCodecParameter takes.
     */
    private int inuseBitRate;

    @SuppressLint("HandlerLeak")
    public VideoEncoder( int width,  int height)
            throws IOException {
        // Field initializers have already run here, so this logs false.
        L.i("VideoEncoder-----------构造:"+isCodecRun);
        mVideoEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        reset( width, height);
    }

    public Surface reset(int width,  int height) {
        L.i("reset-----------isCodecRun:"+isCodecRun+" width:"+width+" height:"+height);
        if(mVideoEncoder != null) {
            // Cleared before stopping so callbacks that arrive during reconfiguration return at
            // once.
            isCodecRun = false;
            try {
                // A failed stop or reset is logged and reconfiguration goes on.
                mVideoEncoder.stop();
                mVideoEncoder.reset();
            }catch (Exception e){
                e.printStackTrace();
                L.e("reset-----------e:"+e.toString());
            }
            // Allowed sizes run from 384x216 to 1920x1080 inclusive: 1280x720 passes, 320x240
            // fails on width and returns null, leaving the codec reset and isCodecRun false.
            if(width < 384 ||height < 216 ||width > 1920 ||height >1080) {
                L.e("reset-----------mVideoEncoder size is null");
                return null;
            }
            format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            // Surface color format means input frames come from the surface created below, not
            // from filled byte buffers.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
            int bitrate = 1600000;
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            // 1600000 bit/s is stored as 1600 so later calls compare in kbit/s.
            inuseBitRate = bitrate / 1000;

            L.i("reset->format: " + format);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // Asynchronous mode needs the callback set before configure.
                mVideoEncoder.setCallback(mediaCodeCallback,null);
            }else{
                mVideoEncoder.setCallback(mediaCodeCallback);
            }
            try {
                mVideoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }catch (Exception e){
                e.printStackTrace();
                L.e("reset----------->e:"+e.toString());
            }

            // Get the Surface to use for input.
            mInputSurface = mVideoEncoder.createInputSurface();
            // Starts the codec and sets isCodecRun, which lets callbacks and bitrate changes
            // through.
            startRecord();
            return mInputSurface;
        }else{
            L.i("reset-----------mVideoEncoder is null");
            return null;
        }
    }

    public Surface getInputSurface() {
        return mInputSurface;
    }

    /**
     * True only between startRecord() and the next reset() or release().
     */
    private boolean isCodecRun = false;

    public void startRecord() {
        L.i("startRecord-----------");
        if (null != mVideoEncoder) {
            mVideoEncoder.start();
            isCodecRun = true;
        }
    }

    /**
     * The flag is cleared first so late callbacks do nothing; failures while stopping are
     * swallowed.
     */
    public void release() {
        isCodecRun = false;
        L.i("releasing encoder objects");
        if (null != mVideoEncoder) {
            try {
                mVideoEncoder.stop();
                mVideoEncoder.release();
                mVideoEncoder = null;
            }catch (Exception e){
            }
        }
    }

    MediaFormat format;

    public void adjustCodecParameter(int bitRate, int resDegree) {
        // bitRate is in kbit/s and an unchanged value is skipped; e.g. with 1600 in use,
        // adjustCodecParameter(1200, x) sends 1200000 bit/s. resDegree is only logged.
        if(!isCodecRun || bitRate == inuseBitRate)
            return;
        L.i("VideoEncoder->adjustCodecParameter->vbv: " +
                "bitRate=" + bitRate +
                " resDegree:" + resDegree +
                " inuseBitRate:" + inuseBitRate);
        Bundle param = new Bundle();
        param.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitRate * 1000);
        if (null != mVideoEncoder) {
            mVideoEncoder.setParameters(param);
            inuseBitRate = bitRate;
        }
    }

    MediaCodec.Callback mediaCodeCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
            L.i("VideoEncoder->mediaCodeCallback-----------onInputBufferAvailable:"+isCodecRun);
            if(!isCodecRun)
                return;
            // Hands the buffer straight back, with the bytes remaining before clear() as length
            // and timestamp 0; nothing is written into it here.
            ByteBuffer buffer = codec.getInputBuffer(index);
            int size = buffer.remaining();
            buffer.clear();
            codec.queueInputBuffer(index, 0, size, 0L, 0);
        }

        // Last codec-config buffer, null until one arrives and replaced by each new one.
        byte[] spsData = null;
        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
            if(!isCodecRun)
                return;
            try {
                ByteBuffer buffer = codec.getOutputBuffer(index);
                if (buffer != null && info.size > 0) {
                    // Copies the bytes between the buffer's position and limit.
                    byte[] h264Data = new byte[buffer.remaining()];
                    buffer.get(h264Data);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        spsData = h264Data;
                    } else if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                        L.i(
                                "VideoEncoder->encoder frame=>:: Key onEnCodeAvailableCallBack is null=" + (onEnCodeAvailableCallBack == null) +
                                     " hashCode:" + hashCode()
                        );
                        // key frames are sent with the codec config (SPS/PPS) in front
                        byte[] iframeData = new byte[info.size  + spsData.length];
                        System.arraycopy(spsData, 0, iframeData, 0, spsData.length);
                        System.arraycopy(h264Data, 0, iframeData, spsData.length, h264Data.length);
                        if(onEnCodeAvailableCallBack != null){
                            onEnCodeAvailableCallBack.encoderSuccess(iframeData, true);
                        }
                    }else{
                        if(onEnCodeAvailableCallBack != null){
                            onEnCodeAvailableCallBack.encoderSuccess(h264Data, false);
                        }
                    }
                }
                // false returns the buffer without rendering, since this codec has no output
                // surface.
                codec.releaseOutputBuffer(index, false);
            }catch (Exception e){
                e.printStackTrace();
                // The buffer goes back to the codec even when it could not be sent.
                try {
                    codec.releaseOutputBuffer(index, false);
                } catch (Exception released) {
                }
            }
        }

        @Override
        public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
            // Errors are only logged; the codec is not restarted.
            L.i("VideoEncoder->mediaCodeCallback-----------onError:"+e.toString());
        }

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
            L.i("VideoEncoder->mediaCodeCallback-----------onOutputFormatChanged:");
        }
    };

    /**
     * When null, encoded buffers are not sent but output buffers are still released.
     */
    private EncoderH264CallBack onEnCodeAvailableCallBack;
    public void setOnEnCodeAvailableCallBack(EncoderH264CallBack onEnCodeAvailableCallBack){
        L.i("VideoEncoder->setOnEnCodeAvailableCallBack " +
                "onEnCodeAvailableCallBack is null="+(onEnCodeAvailableCallBack == null));
        this.onEnCodeAvailableCallBack = onEnCodeAvailableCallBack;
    }
}
