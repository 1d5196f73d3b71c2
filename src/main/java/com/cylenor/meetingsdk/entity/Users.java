/*
 * Serializable meeting participant record holding identity, role and per-user online, screen and
 * microphone states. The STATE_ values line up with the desk_state codes in its comment, and the
 * ROLE_ values are meant for role.
 */
package com.cylenor.meetingsdk.entity;

import java.io.Serializable;

public class Users implements Serializable {

    public Users() {}

    public Users(int uid) {
        this.id=uid;
    }
    public byte[] headPicData;

    public static final int STATE_NONE = 0;
    public static final int STATE_APPLY = 1;
    public static final int STATE_AUTHORIZE = 2;

    public static final int ROLE_TEACHER = 1;
    public static final int ROLE_STUDENT = 2;
    public static final int ROLE_ADMIN = 3;

    //上线状态 0.无 1.上线 2.下线
    public int line_state=0;
    //荧屏状态 0.无 1.申请 2.授权
    public int desk_state=0;
    //开麦状态 0.无 1.开麦 2.不开麦 3.允许开麦
    public int mic_state=0;
    public String name;
    public String pic;
    public String header;
    public int role;
    public int device;
    public int id;
    public int routerId;
}
