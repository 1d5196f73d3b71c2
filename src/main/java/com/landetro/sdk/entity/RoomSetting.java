/*
 * Plain holder of room configuration flags and maximum video dimensions, taken by ToJni.inRoom.
 */
package com.landetro.sdk.entity;

public class RoomSetting {

	public int pushAddress, is_live, max_video_w, max_video_h, is_lock_whiteborad;
	public boolean isWatch;
	public int room_type, is_record, is_auto_connect, is_vip_room;
	
}
