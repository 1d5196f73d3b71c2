/*
 * Shared intent and message keys, call states and image-info states. The two state groups are
 * numbered separately, so 2 means raise hands for calls but calling for image info.
 */
package com.cylenor.meetingsdk.entity;

public class Constant {
    public static final String ACT_EXTRA="start_act_extra";
    public static final String MSG_KEY="msg_key";
    public static final int MSG_CODE=1;

    public static final int CALL_STATE_NONE=1;
    public static final int CALL_STATE_RAISEHANDS=2;
    public static final int CALL_STATE_CALLING=3;

    /**
     *  1、举手； 2、发言中; 3、挂断
     */
    public static final int IMG_INFO_STATE_RAISEHANDS=1;
    public static final int IMG_INFO_STATE_CALLING=2;
    public static final int IMG_INFO_STATE_HANGUP=3;
}
