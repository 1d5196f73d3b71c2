package com.cylenor.videomodule.util;

import android.util.Log;

/**
 * Logger of the video module, over android.util.Log with the module's tag.
 */
public class L {

    public static void i(String msg) {
        Log.i(LogUtil.TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String msg) {
        Log.e(LogUtil.TAG, msg);
    }

    public static void w(String msg) {
        Log.w(LogUtil.TAG, msg);
    }

    public static void d(String msg) {
        Log.d(LogUtil.TAG, msg);
    }
}
