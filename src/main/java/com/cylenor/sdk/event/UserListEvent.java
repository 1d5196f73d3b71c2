/*
 * Wraps one int type code, such as the static and reassignable show_toolbar value.
 */
package com.cylenor.sdk.event;

public class UserListEvent {
    public int type;
    public static int show_toolbar = 9527;


    public UserListEvent(int type) {
        this.type = type;
    }
}
