/*
 * Wraps a single Users value, fixed at construction, as an event object.
 */
package com.cylenor.sdk.event;

import com.cylenor.meetingsdk.entity.Users;

public class AtEvent {

    public Users user;

    public AtEvent(Users user){
        this.user = user;
    }
}
