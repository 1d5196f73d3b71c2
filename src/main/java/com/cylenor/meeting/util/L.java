/*
 * Static wrappers that write info, error and warning lines to the Android log under one shared
 * tag.
 */
package com.cylenor.meeting.util;

import android.util.Log;

/**
 * Logger of the app screens, over android.util.Log.
 */
public class L {
    private static final String TAG = "meeting-app";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
