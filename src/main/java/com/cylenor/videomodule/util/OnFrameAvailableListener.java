/*
 * Callback interface that receives each available frame as a raw byte array.
 */
package com.cylenor.videomodule.util;

public interface OnFrameAvailableListener {
    public void onFrameAvailable(byte[] data);
}
