/*
 * Holds a user event whose int type is compared with TYPE_ONLINE (0) or TYPE_OFFLINE (1), plus
 * whichever of user, number, routerId and state its constructor sets. Fields a constructor skips
 * stay null or 0, so a reader must know which constructor built the event.
 */
package com.cylenor.sdk.event;

import com.cylenor.meetingsdk.entity.Users;

public class UserEvent {
    public static final int TYPE_ONLINE = 0;
    public static final int TYPE_OFFLINE = 1;

    public int type;
    public Users user;
    public String number;
    public int state;
    public Integer routerId;

    public UserEvent(int type, Users user) {
        this.type = type;
        this.user = user;
    }

    public UserEvent(int type, String number) {
        this.type = type;
        this.number = number;
    }
    public UserEvent(int type,Integer routerId ,int state) {
        this.type = type;
        this.routerId = routerId;
        this.state = state;
    }
    public UserEvent(int type,String number,int state) {
        this.type = type;
        this.number = number;
        this.state = state;
    }
}
