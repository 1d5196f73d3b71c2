/*
 * Receives a raw message buffer and its length, as forwarded by VideoPlay_Jni.uiMsgHandle.
 */
package com.cylenor.sdk.jni;

public interface INativeCallBack {
    void nativeCallBack(byte[] msg, int len);
}
