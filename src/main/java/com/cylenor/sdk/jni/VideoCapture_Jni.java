/*
 * Declares native init, start, stop, uninit and per-frame send calls for capture. Its static
 * initializer loads the native library through QCSDK, so these methods can bind.
 */
package com.cylenor.sdk.jni;

import com.cylenor.sdk.QCSDK;

public class VideoCapture_Jni {
    private static final String TAG = VideoCapture_Jni.class.getSimpleName();
    static {
        QCSDK.loadQcNativeLib();
    }
    private int captureContext;

    public native void native_init();

    public native void native_start(boolean isVC1,int width,int height);

    public native void native_stop();

    public native void native_uninit();

    public native void native_sendframe(byte[] data);

}
