package com.cylenor.meeting;

import com.cylenor.meeting.entity.User;
import com.cylenor.meetingsdk.SDKApplication;

/**
 * The app's Application: the meeting SDK's process state, plus the signed-in user.
 */
public class MyApplication extends SDKApplication {
    private static MyApplication instance;

    private volatile User user;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The signed-in user, or null when nobody is signed in.
     */
    public User getSignedInUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
