package com.cylenor.sdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Byte and resource helpers for the native meeting messages. Numbers in the messages are
 * big-endian, like the routerId that EventUtil.onLine decodes.
 */
public class QCUIUtil {

    /**
     * Name of the method that called this one.
     */
    public static String getMethodName() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        return stack.length > 3 ? stack[3].getMethodName() : "";
    }

    /**
     * Four bytes from offset, big-endian.
     */
    public static int byteToint(byte[] b, int offset) {
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
                | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    /**
     * Two bytes from offset, big-endian and unsigned: 0 to 0xFFFF.
     */
    public static int byteToshort(byte[] b, int offset) {
        return ((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff);
    }

    /**
     * All bytes of a raw resource, or null when it can't be read.
     */
    public static byte[] rawRead(Context context, int rawId) {
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            com.cylenor.util.L.e("QCUIUtil->rawRead->" + e.toString());
            return null;
        }
    }
}
