/*
 * Holds one int type code, where the static codes 0 and 1 mark dongle disconnect and connect.
 */
package com.cylenor.sdk.event;

public class EshareEvent {

    public static int DONGLE_DISCONNECT = 0;
    public static int DONGLE_CONNECTED = 1;

    public int type;
    public EshareEvent(int type){
        this.type = type;
    }
}
