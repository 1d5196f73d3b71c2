/*
 * Holds an event as a state and an optional value, which the one-argument constructor leaves at 0;
 * INPUT_MIC and INPUT_MIRROR are bit flags, so INPUT_BOTH is 1|2 = 3.
 */
package com.cylenor.sdk.event;

public class MicEvent {

    public static final int INPUT_MIC = 1;
    public static final int INPUT_MIRROR = 1<<1;
    public static final int INPUT_BOTH = INPUT_MIC | INPUT_MIRROR;
    public static final int state_change = 1 << 2;

    public int state;
    public int value;

    public MicEvent(int state, int value) {
        this.state = state;
        this.value = value;
    }

    public MicEvent(int state) {
        this.state = state;
    }
}
