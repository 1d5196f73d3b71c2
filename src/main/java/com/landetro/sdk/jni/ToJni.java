/*
 * Command set for driving a room session: entering with a RoomSetting and push address, leaving,
 * switching video and mic state, requesting or authorizing desktop and video sharing, removing a
 * user, and sending H.264 frames and private messages, each reporting success as a boolean.
 */
package com.landetro.sdk.jni;

import com.landetro.sdk.entity.RoomSetting;

public interface ToJni {

	public boolean inRoom(int loginManner, RoomSetting config, int userId, String pushAddr);
	
	public boolean outRoom(int exitManner);
	
	public boolean setVideoModel(int videoModel);
	
	public boolean setMicEnable(int is_enable, boolean isOpen);
	
	public boolean requestDesktop(boolean state);
	
	public boolean requestVideo(boolean state);
	
	public boolean killUser(int userId);
	
	public boolean authorizeVideo(int userId, boolean auth);
	public boolean authorizeDesktop(int userId);
	
	/**
	 * Same parameters as SDK_JNI.sendH264, which itself returns nothing.
	 */
	public boolean sendH264(byte[] pMediaBuf, int FrameSize, int FrameFlag, int nFrmRate);

	public boolean sendPrivateMsg(int userId, String utf8Msg);
	
}
