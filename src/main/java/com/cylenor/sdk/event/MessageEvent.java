/*
 * Wraps a chat Message, an int type, or both, for EventBus. EventUtil posts it with only a
 * message, so type stays 0.
 */
package com.cylenor.sdk.event;

import com.cylenor.meetingsdk.entity.Message;

public class MessageEvent {
    public int type;
    public Message message;

    public MessageEvent(int type) {
        this.type = type;
    }

    public MessageEvent(Message message) {
        this.message = message;
    }

    public MessageEvent(int type, Message message) {
        this.type = type;
        this.message = message;
    }
}
