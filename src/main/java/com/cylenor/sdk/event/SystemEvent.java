/*
 * Holds a system event as an int type, compared against the constants here, with an optional byte
 * payload that stays null when the one-argument constructor builds it.
 */
package com.cylenor.sdk.event;

public class SystemEvent {
    public static final int CMD_NetDisconnect = 0x06;
    public static final int CMD_PeerDisconnect = 0x10;

    public static final int emMsgType_DataTransError = 0x36;
    public static final int emMsgType_NetIsBad = 0x37;
    public static final int emMsgType_SendSpeed = 0x3C;//当前视频速率

    public int type;
    public byte[] data;


    public SystemEvent(int type) {
        this.type = type;
    }

    public SystemEvent(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }
}
