/*
 * Stand-in for the push SDK's command result (see JPushInterface).
 */
package cn.jpush.android.api;

public class CmdMessage {
    public int errorCode;
    public String msg;

    @Override
    public String toString() {
        return "CmdMessage{errorCode=" + errorCode + ", msg=" + msg + "}";
    }
}
