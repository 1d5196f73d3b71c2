/*
 * Carries an integer request code and the Users it concerns; the constructor accepts any int, not
 * only the codes declared here.
 */
package com.cylenor.sdk.event;

import com.cylenor.meetingsdk.entity.Users;

public class ApplyEvent {

    public static final int APPLY_VIDEO_ON = 0;
    public static final int APPLY_VIDEO_OFF = 1;
    public static final int APPLY_DESK_ON = 2;
    public static final int APPLY_DESK_OFF = 3;
    public static final int APPLY_MIC_ON = 4;
    public static final int APPLY_MIC_OFF = 5;
    /**
     * The ALL_MIC codes are the negatives of APPLY_MIC_ON and APPLY_MIC_OFF, so they stay distinct
     * from every per-user code above.
     */
    public static final int ALL_MIC_ON = -4;
    public static final int ALL_MIC_OFF = -5;

    public int type;
    public Users users;
    public ApplyEvent(int type, Users user){
        this.type = type;
        this.users = user;
    }
}
