/*
 * Thin wrappers over android.util.Log. The one-argument forms log under the fixed tag "meeting"
 * and the two-argument forms under the caller's tag. w has no caller-tag form and d has no
 * fixed-tag form.
 */
package com.cylenor.util;

import android.util.Log;

/**
 * Logger of the meeting SDK, over android.util.Log.
 */
public class L {
    private static final String TAG = "meeting";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
