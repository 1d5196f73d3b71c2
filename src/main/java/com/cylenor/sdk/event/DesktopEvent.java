/*
 * Pairs a command code with an optional text message, where the two declared codes are fixed large
 * ints.
 */
package com.cylenor.sdk.event;

public class DesktopEvent {

    public static final int DESKTOP_SEND_START = 100000003;
    public static final int DESKTOP_SEND_STOP = 100000004;
    public int cmd;
    public String msg;

    /**
     * Leaves msg null; use the two-argument form when text must accompany the command.
     */
    public DesktopEvent(int cmd){
        this.cmd = cmd;
    }

    public DesktopEvent(int cmd, String msg){
        this.cmd = cmd;
        this.msg = msg;
    }
}
