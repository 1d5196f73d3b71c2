/*
 * Receives each buffer VideoEncoder outputs, flagged true when it is a key frame.
 */
package com.cylenor.videomodule.h264;

public interface EncoderH264CallBack {
    public void encoderSuccess(byte[] data, boolean isKeyFrame);
}
