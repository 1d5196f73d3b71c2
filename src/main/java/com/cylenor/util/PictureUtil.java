package com.cylenor.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Picture encoding for uploads.
 */
public class PictureUtil {

    /**
     * The bitmap as a PNG file, in base64 without line breaks.
     */
    public static String bitmapToPngString(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
