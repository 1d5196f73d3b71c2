/*
 * Plain holder of five public int fields, with no behaviour of its own.
 */
package com.cylenor.videomodule.entity;

public class H264Info {
    public int id;
    public int leftup_x;
    public int leftup_y;
    public int w;
    public int h;
}
