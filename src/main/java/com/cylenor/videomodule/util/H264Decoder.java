/*
 * Base for decoders: keeps one OnDecoderAvailableListener that callers set and subclasses can
 * notify, and declares start and destroy.
 */
package com.cylenor.videomodule.util;

import com.cylenor.videomodule.h264.OnDecoderAvailableListener;

public abstract class H264Decoder {

    protected OnDecoderAvailableListener onDecoderAvailableListener;

    public void setOnDecoderAvailableListener(OnDecoderAvailableListener onDecoderAvailableListener) {
        this.onDecoderAvailableListener = onDecoderAvailableListener;
    }

    public abstract void start();

    public abstract void destroy();

}
