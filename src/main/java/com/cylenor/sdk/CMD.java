/*
 * Pairs an integer command code with an optional JSON string. The static constants list the codes,
 * and the one-argument constructor leaves json null.
 */
package com.cylenor.sdk;

public class CMD {
    public static final int PUSH_MSG_CMD_ADD = 1;
    public static final int PUSH_MSG_CMD_DEC = 2;
    public static final int PUSH_MSG_CMD_EXIT = 3;
    public static final int PUSH_MSG_CMD_MOUSE_CLEAR = 4;
    public static final int PUSH_MSG_CMD_MOUSE_ERASE = 5;
    public static final int PUSH_MSG_CMD_MOUSE_DRAW = 6;
    public static final int PUSH_MSG_CMD_MOUSE_MOVE = 7;
    public static final int PUSH_MSG_CMD_NAME = 9;
    /**
     * Declared after the code 9 constant but holds 8. Codes 1 through 21 are each used once, and
     * 240 stands apart from that run.
     */
    public static final int PUSH_MSG_CMD_BORAD_KEY = 8;
    public static final int PUSH_MSG_CMD_DESK_ON = 10;
    public static final int PUSH_MSG_CMD_DESK_OFF = 11;
    public static final int PUSH_MSG_CMD_PEN_COLOR = 12;
    public static final int PUSH_MSG_CMD_PEN_WIDTH = 13;
    public static final int PUSH_MSG_CMD_ERASER_WIDTH = 14;
    public static final int PUSH_MSG_CMD_VIDEO_ON = 15;
    public static final int PUSH_MSG_CMD_VIDEO_OFF = 16;
    public static final int PUSH_MSG_CMD_RE_DEL_DESKSF = 17;
    public static final int PUSH_MSG_CMD_RE_ADD_DESKSF = 18;
    public static final int PUSH_MSG_CMD_RE_HIDE_DESKSF = 19;
    public static final int PUSH_MSG_CMD_RE_SHOW_DESKSF = 20;
    public static final int PUSH_MSG_CMD_PRESENT_DESKSF = 21;
    public static final int PUSH_MSG_CMD_VIDEO_WND_SIZE = 240;

    /**
     * Public and mutable, so holders may read or change the code after construction.
     */
    public int cmd;
    public String json;

    public CMD(int cmd) {
        this.cmd = cmd;
    }

    public CMD(int cmd, String json) {
        this.cmd = cmd;
        this.json = json;
    }
}
