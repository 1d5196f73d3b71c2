/*
 * Callbacks that report session events to the application: authorization and mic results, codec
 * size and bitrate limits, received H.264 frames, member presence and state, room entry results
 * and system messages.
 */
package com.landetro.sdk.jni;

public interface ToJava {
	
	public boolean authorizeVideoResult(int userId, boolean isAuthorize);
	public boolean authorizeDesktopResult(int userId);
	public boolean micEnableResult(int userId, boolean enable);
	
	public void adjustCodecSize(int max_width, int max_height);
	public void adjustBitrate(boolean auto, int maxKbps);
	
	/**
	 * SDK_JNI.recvH264 forwards its three arguments here unchanged.
	 */
	public void recvH264(byte[] pMediaBuf, int FrameSize, String json);
	
	public void memberOnLine(int userId, String name);
	public void memberOffLine(int userId);
	public void memberStateChange(int userId, int openState, boolean mic_enable);
	
	public void inRoomResult(int result, String msg);
	public void systemMsg(int type, String msg);
	
}
