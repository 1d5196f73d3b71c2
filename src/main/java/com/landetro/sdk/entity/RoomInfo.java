/*
 * Serializable holder of room and session details exposed as public fields.
 */
package com.landetro.sdk.entity;

import java.io.Serializable;

public class RoomInfo implements Serializable{
	
	/**
	 * Values for mediaType; a new instance starts as video, with title, push address, upic and
	 * uname set to empty strings.
	 */
	public static final int MEDIATYPE_VIDEO = 1, MEDIATYPE_AUDIO = 0;

	public String host, parsingAddress;
	public int uid, loginManner, compereId, routerId, mediaType = MEDIATYPE_VIDEO, vipMeeting = 0; 
	public String meetingCode, title = "", pushAddress = "", upic = "", uname = "";
	public long startTime;
	
	public boolean lockBoard, autoCamera, autoConnection, traces, pushFlow, isWatch;

	public String image, frame;
	public int port;
	
}
