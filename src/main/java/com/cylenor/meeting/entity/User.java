/*
 * Serializable account record: login name, id, token, real name, avatar header (a base64 PNG once
 * HeadActivity sets it), server host, push address, port and two permission flags.
 */
package com.cylenor.meeting.entity;

import java.io.Serializable;

public class User implements Serializable {
   public String username;//用户名
    public int id;
    public String token;
   public String name="";//真实姓名
    public String header = "";
    public String password;
    public String host;
    public String pushAddress;
    public int port;
    public boolean privacyPerm;//是否有私有会议权限	布尔
    public boolean createPerm;//是否有新建会议权限	布尔
}
