package com.cylenor.meeting.entity;

import java.io.Serializable;

/**
 * traces and privacy are boxed Booleans, so they may be null, and unboxing a null throws.
 */
public class Room  implements Serializable{
/*
id	        房间id
cover	    房间图片
title	    房间主题
media	    媒体类型
traces	    录制痕迹
privacy	    加入时是否需要密码
state	    房间状态
type	    房间类型
memcount	成员数量
 */
    public int id;
    public String cover;
    public String title;
    public String media;
    public Boolean traces;
    public Boolean privacy;
    public int state;
    public int type;
    public int memcount;
}
