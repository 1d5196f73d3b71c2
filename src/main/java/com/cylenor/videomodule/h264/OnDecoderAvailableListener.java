/*
 * VideoDecoder calls these with the newest layout JSON and speaker id array it holds.
 */
package com.cylenor.videomodule.h264;

public interface OnDecoderAvailableListener {
    public void onInfoChange(String infoJson);
    public void onSpeakerChange(int[] speakerIds);
}
