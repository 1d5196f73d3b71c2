/*
 * Event object whose only data is the integer command code cmd.
 */
package com.cylenor.meeting.event;

public class RemoteLoginEvent {
    public int cmd;
}
