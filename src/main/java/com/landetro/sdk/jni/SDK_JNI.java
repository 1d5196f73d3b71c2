/*
 * Bridges Java and a native library: native methods start, drive and stop the session and send
 * H.264 frames, while incoming frames are handed to a registered ToJava callback.
 */
package com.landetro.sdk.jni;

import android.annotation.SuppressLint;

@SuppressLint("NewApi")
public class SDK_JNI {

	/**
	 * Stays null until setToJava is called.
	 */
	private ToJava toJava;
	
	public void setToJava(ToJava toJava) {
		this.toJava = toJava;
	}
	
	// Message callback from native code; messages are ignored.
	private void recv_msg(String string) {
		
	}
	
	public void recvH264(byte[] pMediaBuf, int FrameSize, String json) {
		// Frames that arrive while no callback is registered are silently dropped.
		if (toJava != null) {
			toJava.recvH264(pMediaBuf, FrameSize, json);
		}
	}

	public native boolean init(String host, int port, boolean traces);
	public native boolean call_jni(String json);
	public native boolean uninit();
	public native void sendH264(byte[] pMediaBuf, int FrameSize, int FrameFlag, int nFrmRate);
	
}
