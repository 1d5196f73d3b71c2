package com.cylenor.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Size;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

/**
 * Small helpers for sizes, the keyboard, phone numbers, system properties and the watermark.
 */
public class BaseUtil {
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Hides the soft keyboard from the view that has the focus, if any.
     */
    public static void hintKeyBoard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A mainland mobile number: 11 digits starting with 13 to 19.
     */
    public static boolean isMobileNO(String number) {
        return number != null && MOBILE.matcher(number).matches();
    }

    /**
     * A system property, "" when it is not set or cannot be read.
     */
    public static String getProp(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            L.e("BaseUtil->getProp(" + key + ")->" + e.toString());
            return "";
        }
    }

    /**
     * Draws the drawable over the whole frame and the text centred below its middle, then writes
     * the frame into rgb as 3 bytes (R, G, B) per pixel, row by row.
     */
    public static void ovWaterMark(Context context, int drawableId, String text, byte[] rgb, Size size) {
        int w = size.getWidth();
        int h = size.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Drawable drawable = context.getResources().getDrawable(drawableId);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        if (text != null && text.length() > 0) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(h / 10f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, w / 2f, h * 0.6f, paint);
        }
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        bitmap.recycle();
        for (int i = 0, j = 0; i < pixels.length && j + 2 < rgb.length; i++, j += 3) {
            int p = pixels[i];
            rgb[j] = (byte) (p >> 16);
            rgb[j + 1] = (byte) (p >> 8);
            rgb[j + 2] = (byte) p;
        }
    }
}
