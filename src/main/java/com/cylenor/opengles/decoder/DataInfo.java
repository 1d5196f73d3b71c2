package com.cylenor.opengles.decoder;

/**
 * One H.264 access unit waiting for the desktop decoder, and whether it is the background
 * picture rather than a mirrored frame.
 */
public class DataInfo {
    public byte[] mDataBytes;
    public boolean isBgFrame;
}
