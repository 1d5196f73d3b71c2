/*
 * Holds one shared log tag string constant.
 */
package com.cylenor.opengles.util;

public class LogUtil {
    public final static String TAG = "zxq_CJS";
}
