/*
 * Application subclass that checks at construction whether the device is a Rockchip box and, more
 * narrowly, an rk3288 one, storing the answers in isFishBox and isOldFishBox and logging build
 * identifiers. getInstance hands out the object that onCreate registered, or builds an
 * unregistered one if called before onCreate.
 */
package com.cylenor.videomodule;

import android.app.Application;

import com.cylenor.videomodule.util.L;

public class VideoApplication extends Application {

    protected static VideoApplication instance;

    /**
     * Field initializers for the two flags run before this body, so the true values set here are
     * kept. Both flags come from Build fields, so a system-created and a getInstance-created
     * object get the same values.
     */
    protected VideoApplication() {
        if ("rockchip".equals(android.os.Build.MANUFACTURER)){
            isFishBox=true;
            if("rk3288".equals(android.os.Build.DEVICE)){
                isOldFishBox=true;
            }
        }
        L.i("VideoApplication----------onCreate  MANUFACTURER:"+android.os.Build.MANUFACTURER+" isOldFishBox:"+isOldFishBox);
        L.i("VideoApplication----------onCreate  BRAND:"+android.os.Build.BRAND);
        L.i("VideoApplication----------onCreate  DEVICE:"+android.os.Build.DEVICE);
        L.i("VideoApplication----------onCreate  BOARD:"+android.os.Build.BOARD);
        L.i("VideoApplication----------onCreate  PRODUCT:"+android.os.Build.PRODUCT);
    }

    /**
     * Not synchronized. Before onCreate it returns a separately constructed object that onCreate
     * later replaces in instance.
     */
    public static VideoApplication getInstance() {
        if (instance == null) {
            instance = new VideoApplication();
        }
        return instance;
    }

    /**
     * True only when MANUFACTURER is "rockchip" and DEVICE is "rk3288"; implies isFishBox.
     */
    public volatile boolean isOldFishBox=false;
    public volatile boolean isFishBox=false;

    @Override
    public void onCreate() {
        super.onCreate();
        // From here on getInstance returns the system-created application, replacing any earlier
        // fallback object.
        instance = this;
        L.i("VideoApplication->---1 ->Priority:" + Thread.currentThread().getPriority());
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
