/*
 * Carries one login or call result code to EventBus subscribers. The constants name some of those
 * codes.
 */
package com.cylenor.sdk.event;

public class LoginEvent {
    //登录相关
    public static final int CMD_LogonSuccess = 0x0004;    //登录成功
    public static final int CMD_LogonFail = 0x0005;        //登录失败
    public static final int CMD_CallTimeOut = 0x000d;    //呼叫超时
    public static final int CMD_CalledAnswer = 0x000f;    //被叫应答

    public int type;

    public LoginEvent(int type) {
        this.type = type;
    }
}
