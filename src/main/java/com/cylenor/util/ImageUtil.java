/*
 * Converts head pictures between base64 image files, bitmaps and 40x40 I420 byte arrays.
 * decodeBase64 feeds both getOvalBitmap, which crops to a circle, and getYuvByBase64, which scales
 * down and converts to I420. getBitmapByI420 goes the other way for pictures that arrive as bytes.
 * The single instance is created lazily and holds no fields.
 */
package com.cylenor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Base64;

/**
 * Head pictures: base64 images from the server, and the 40x40 I420 pictures of the meeting
 * protocol.
 */
public class ImageUtil {
    /** Side of the head pictures the meeting server carries. */
    private static final int HEAD_SIZE = 40;
    /**
     * volatile, together with the double check in getInstance, creates the instance at most once
     * and makes a fully built one visible to every thread.
     */
    private static volatile ImageUtil instance;

    public static ImageUtil getInstance() {
        if (instance == null) {
            synchronized (ImageUtil.class) {
                if (instance == null) {
                    instance = new ImageUtil();
                }
            }
        }
        return instance;
    }

    private ImageUtil() {
    }

    private Bitmap decodeBase64(String base64) {
        // Empty or null input gives null without decoding. Decode errors are logged and also give
        // null, as do bytes that BitmapFactory can't read as an image.
        if (TextUtils.isEmpty(base64)) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            L.e("ImageUtil->decodeBase64->" + e.toString());
            return null;
        }
    }

    /**
     * The picture cut to the circle inside its centred square; null when there is none.
     */
    public Bitmap getOvalBitmap(String base64) {
        Bitmap src = decodeBase64(base64);
        if (src == null) {
            return null;
        }
        // A 60x40 source gives size 40, left 10 and top 0, so the middle 40x40 square is kept.
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawOval(0, 0, size, size, paint);
        // The oval is drawn first, with no xfermode. SRC_IN then keeps source pixels only where
        // the oval left coverage, so the corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (src.getWidth() - size) / 2;
        int top = (src.getHeight() - size) / 2;
        canvas.drawBitmap(src, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return out;
    }

    /**
     * The picture scaled to 40x40 as I420 (Y plane, then U, then V): 2400 bytes, or null when
     * there is no picture.
     */
    public byte[] getYuvByBase64(String base64) {
        Bitmap src = decodeBase64(base64);
        if (src == null) {
            return null;
        }
        int w = HEAD_SIZE, h = HEAD_SIZE;
        Bitmap bitmap = Bitmap.createScaledBitmap(src, w, h, true);
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        // 40x40 gives 1600 Y bytes, then U from index 1600 and V from index 2000, each 400 bytes.
        byte[] yuv = new byte[w * h * 3 / 2];
        int uIndex = w * h;
        int vIndex = uIndex + w * h / 4;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int p = argb[j * w + i];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                yuv[j * w + i] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2x2 block, not an average. These
                // are the BT.601 limited-range coefficients, so white gives Y 235.
                if (j % 2 == 0 && i % 2 == 0) {
                    yuv[uIndex++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[vIndex++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    /**
     * An I420 picture of w x h as a bitmap; null when the data is missing or too short.
     */
    public Bitmap getBitmapByI420(Context context, byte[] data, int w, int h) {
        if (data == null || data.length < w * h * 3 / 2) {
            return null;
        }
        int[] argb = new int[w * h];
        int uStart = w * h;
        int vStart = uStart + w * h / 4;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = (data[j * w + i] & 0xff) - 16;
                // One chroma sample serves a 2x2 block. In a 40-wide picture, pixel (5, 3) reads
                // index 1 * 20 + 2 = 22 of each chroma plane.
                int chroma = (j / 2) * (w / 2) + i / 2;
                int d = (data[uStart + chroma] & 0xff) - 128;
                int e = (data[vStart + chroma] & 0xff) - 128;
                // This inverts the conversion above, scaled by 256. clamp keeps each channel
                // within 0 to 255 before packing with full alpha.
                int r = clamp((298 * c + 409 * e + 128) >> 8);
                int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                int b = clamp((298 * c + 516 * d + 128) >> 8);
                argb[j * w + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
