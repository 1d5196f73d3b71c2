/*
 * Encodes whatever is drawn onto an input surface into an H.264 (AVC) stream and hands each
 * encoded frame to the QCSDK singleton through sendDeskFrame. The constructor configures and
 * starts the encoder. The caller then renders into getInputSurface() and calls drainEncoder
 * repeatedly to pull output; codec-config data is buffered and placed in front of every key frame.
 * adjustCodecParameter maps a quantizer value to a new target bitrate and applies it through a
 * Handler on the constructing thread. release() tears down the codec and surface, after which
 * drainEncoder must not be called.
 */
package com.cylenor.meetingsdk.ScreenMap;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.cylenor.sdk.QCSDK;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class DeskEnc {
    /**
     * Message code that adjustCodecParameter posts and the handler checks; the handler ignores
     * other codes.
     */
    private final int MsgType_Reconfig_Info = 0x11;
    private static final int FRAME_RATE = 20;               // 20fps
    private static final int IFRAME_INTERVAL = 2;           // 2 seconds between I-frames
    private final String TAG="zxq_DeskEnc:";
    private MediaCodec mEncoder=null;
    /**
     * Last codec-config buffer (SPS/PPS) seen by drainEncoder; it is copied in front of each key
     * frame and is overwritten if a new config buffer arrives.
     */
    byte[] spsData = null;
    private Surface mInputSurface;
    private MediaCodec.BufferInfo mBufferInfo;
    private int mTrackIndex;
    /**
     * Only records that the output format has been seen once; a second INFO_OUTPUT_FORMAT_CHANGED
     * makes drainEncoder throw.
     */
    private boolean mMuxerStarted;
    private boolean isCodecRun = false;
    /**
     * Last bitrate the handler applied, in kbps. The start value 1000 is never produced by the
     * formula, since (100+(36-qp)*62)*8 = 1000 has no whole-number qp, so the first adjustment
     * always reconfigures.
     */
    private int inuseBitRate = 1000;
    private Handler configHandler=null;
    /**
     * Surface input means frames come from whatever renders into mInputSurface, not from queued
     * buffers. createInputSurface must come after configure and before start, as MediaCodec
     * requires. Throws IOException if no AVC encoder can be created.
     */
    @SuppressLint("HandlerLeak")
    public DeskEnc(int mWidth, int mHeight, File outputLoc) throws IOException {
        Log.i(TAG, "recd:: DeskEnc[0]");
        // Initial target is 1600*1024 = 1,638,400 bps; later changes come only from the handler.
        int bitRate=1600*1024;
        mBufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE,
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        Log.i(TAG, "format: " + format + " size:: "+mWidth+"X"+mHeight);
        Log.i(TAG, "recd:: DeskEnc[1]");
        mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mEncoder.createInputSurface();
        Log.i(TAG, "recd:: DeskEnc[2]");
        mEncoder.start();
        Log.i(TAG, "recd:: DeskEnc[3]");
        mTrackIndex = -1;
        mMuxerStarted = false;
        isCodecRun=true;


        // Handler() with no Looper binds to the constructing thread's looper, so the constructor
        // must run on a thread that has one. Reconfiguration then runs on that thread, whichever
        // thread calls adjustCodecParameter.
        configHandler = new Handler() {
            int cnt=0;
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int qp=msg.arg1;
                // Each QP step moves the target by 62*8 = 496 kbps. Examples: qp=24 gives
                // (100+744)*8 = 6752 kbps, qp=30 gives 3776 kbps, qp=36 gives 800 kbps. A QP above
                // 37 counts as 37 (304 kbps), where the target would turn negative.
                int vbv=(100+(12-(Math.min(qp, 37)-24))*62)*8;//kbps
                if (msg.what == MsgType_Reconfig_Info) {
                    // Skips setParameters when the computed rate equals the one in use, so a
                    // repeated qp causes no reconfiguration; vbv*1000 turns kbps into bps.
                    if (isCodecRun && (vbv !=inuseBitRate)) { //Modified VBV
                        Log.i(TAG, "deskvbv:: reconfig deskCodec ."+"qp="+qp+"...vbv="+vbv+"kb/s");
                        Bundle deskParams = new Bundle();
                        deskParams.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, vbv*1000);
                        if (null!=mEncoder){
                            mEncoder.setParameters(deskParams);
                            inuseBitRate=vbv;
                        }
                    }
                }
            }
        };
    }
    /**
     * Caller renders desktop frames into this surface; it is null after release().
     */
    public Surface getInputSurface() {
        return mInputSurface;
    }
    /**
     * Stops the codec before releasing it, then frees the surface; nulling both makes a second
     * call do nothing.
     */
    public void release() {
        Log.d(TAG, "releasing encoder objects");
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
    }
    /**
     * tss marks the start of the current five-second window and ecnt counts drainEncoder calls in
     * it; encFps is static, so all instances share the last reported figure.
     */
    long tss=0;
    int ecnt=0;
    public static String encFps;
    /**
     * endOfStream signals end of input first and then keeps polling until the EOS buffer appears.
     * isReset resets, stops, waits 100 ms and restarts the codec, then returns without draining.
     * Otherwise the method drains all ready output and returns once the codec reports nothing
     * within 2 ms.
     */
    public void drainEncoder(boolean endOfStream,boolean isReset) {
        final int TIMEOUT_USEC = 2000;

        if (endOfStream) {
            Log.i(TAG, "sending EOS to encoder");
            mEncoder.signalEndOfInputStream();
        }
        if(isReset){
            Log.i(TAG, "denc, [0]isReset="+isReset);
            mEncoder.reset();
            mEncoder.stop();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mEncoder.start();
            Log.i(TAG, "denc, [1]isReset="+isReset);
            return;
        }
        if(tss==0)tss=System.currentTimeMillis();
        // The rate counts calls, not frames: 47 calls before the window passes 5000 ms give 47/5 =
        // 9 by integer division. The call that closes the window is not counted.
        if((System.currentTimeMillis()-tss)>5000){
            tss=System.currentTimeMillis();
            Log.i(TAG, "henc fps="+(ecnt/5));
            encFps=""+(ecnt/5);
            ecnt=0;
        }else{
            ecnt++;
        }
        while (true) {
            long ts=System.currentTimeMillis();
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                } else {
                    Log.i(TAG, "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Log.i(TAG, "MediaCodec.INFO_OUTPUT_FORMAT_CHANGED");
                // should happen before receiving buffers, and should only happen once
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = mEncoder.getOutputFormat();
                Log.i(TAG, "encoder output format changed: " + newFormat);
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                Log.i(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
            } else { // encoderStatus >= 0
                ByteBuffer encodedData = mEncoder.getOutputBuffer(encoderStatus);
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                // Copies the payload out because the buffer goes back to the codec below and may
                // be reused.
                byte[] outData = new byte[mBufferInfo.size];
                encodedData.get(outData);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // keep SPS/PPS so they can be prepended to key frames
                    spsData = new byte[mBufferInfo.size];
                    System.arraycopy(outData, 0, spsData, 0, mBufferInfo.size);
                    Log.i(TAG, "frame=>:: sps & pps: "+spsData[0]+"-"+spsData[1]+"-"+spsData[2]+"-"+spsData[3]+"-"+spsData[4]);
                }else {
                    if((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0){
                        Log.i(TAG, "frame=>:: Key, size="+mBufferInfo.size);
                        // For example, a 40-byte config and a 9000-byte key frame give a 9040-byte
                        // array, with the config bytes first.
                        byte[] keyFrame = new byte[mBufferInfo.size +spsData.length];
                        System.arraycopy(spsData, 0, keyFrame, 0, spsData.length);
                        System.arraycopy(outData, 0, keyFrame, spsData.length, outData.length);
                        // Frames are dropped without notice when the SDK instance is null.
                        if(null!=QCSDK.getInstance(null)){
                            QCSDK.getInstance(null).sendDeskFrame(keyFrame,false);
                        }
                    }else{
                        if(null!=QCSDK.getInstance(null)){
                            QCSDK.getInstance(null).sendDeskFrame(outData,false);
                        }
                    }
                }

                byte frame_type = 0;
                if (mBufferInfo.size != 0) {
                    // Low five bits of byte 4; this needs at least five bytes, so empty buffers
                    // take the log branch instead.
                    frame_type = (byte) (outData[4] & 0x1F);
                } else {
                    Log.d(TAG, "drainEncoder mBufferInfo: " + mBufferInfo.size);
                }

                // The buffer is returned only after outData holds a copy; the flags checked below
                // come from mBufferInfo, which stays valid.
                mEncoder.releaseOutputBuffer(encoderStatus, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w(TAG, "reached end of stream unexpectedly");
                    } else {
                        Log.i(TAG, "end of stream reached");
                    }
                    break;      // out of while
                }
            }
        }
    }
    /**
     * Posts a message instead of calling setParameters directly, so the work runs on the handler's
     * thread; nothing happens if the handler is null.
     */
    public void adjustCodecParameter(int qp){
        Log.i(TAG, "deskQpAdjust:: qp="+ qp);
        if (configHandler != null) {
            Message v = Message.obtain();
            v.what = MsgType_Reconfig_Info;
            v.arg1 = qp;
            configHandler.sendMessage(v);
        }
    }
}
