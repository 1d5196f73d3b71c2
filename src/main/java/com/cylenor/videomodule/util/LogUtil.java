/*
 * Holds a single public constant used as the log tag.
 */
package com.cylenor.videomodule.util;

public class LogUtil {
    public static final String TAG = "CJS";
}
