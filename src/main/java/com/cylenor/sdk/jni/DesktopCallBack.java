/*
 * Lets a drawing handler take pen colour and widths and turn mouse messages into a DrawModel. The
 * DrawModel is an int array and four ints that VideoPlay_Jni passes unchanged to its native board
 * call.
 */
package com.cylenor.sdk.jni;

public interface DesktopCallBack {

    void setDrawPaintColor(int color);

    void setDrawPaintWidth(int width);

    void setErasePaintWidth(int width);

    DrawModel draw(int[] msgMouse, boolean isMouse);

    class DrawModel {
        public int[] rgb;
        public int max_x;
        public int max_y;
        public int sx;
        public int sy;

        public DrawModel(int[] rgb, int max_x, int max_y, int sx, int sy) {
            this.rgb = rgb;
            this.max_x = max_x;
            this.max_y = max_y;
            this.sx = sx;
            this.sy = sy;
        }
    }
}
