/*
 * Drives Android screen capture for sharing. deskSendCtrl(true) asks the user for projection
 * permission through the current Activity. The host Activity must forward its result to
 * onActivityResult, which then starts ScreenRecordServiceFps with the grant and a fixed 1280x720
 * size. deskSendCtrl(false) stops that service. isSend records the last toggle, and the callback's
 * answer is passed back to the caller.
 */
package com.cylenor.meetingsdk.desktop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import androidx.annotation.Nullable;

import com.cylenor.meetingsdk.service.ScreenRecordServiceFps;
import com.cylenor.util.L;

public class MobileShare extends DesktopShare {
    private static volatile MobileShare instance;
    /**
     * Request code that onActivityResult matches; results carrying any other code are ignored.
     */
    int REQUEST_MEDIA_PROJECTION = 9527;
    private  Activity context;

    /**
     * Lazy double-checked singleton. It works through the Activity of the latest call.
     */
    public static MobileShare getInstance(Activity context) {
        if (instance == null) {
            synchronized (MobileShare.class) {
                if (instance == null)
                    instance = new MobileShare(context);
            }
        }
        instance.context = context;
        return instance;
    }

    private MobileShare() {
    }

    private MobileShare(Activity context) {
        this.context = context;
    }

    @Override
    synchronized public boolean deskSendCtrl(boolean isStart) {
        L.e("MobileShare->deskSendCtrl:" + isStart);
        isSend = isStart;
        if(isStart) {
            // Skips the permission prompt while the record service is already running, so a
            // repeated start does not ask again.
            if(!ScreenRecordServiceFps.isStarted) {
                MediaProjectionManager mProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                context.startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
            }
        } else {
            Intent service = new Intent(context, ScreenRecordServiceFps.class);
            context.stopService(service);
        }
        // With no callback registered the toggle reports success; otherwise the callback's result
        // is returned as is.
        if(desktopCallback != null) {
            return desktopCallback.deskSendCtrl(isStart);
        } else {
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode != REQUEST_MEDIA_PROJECTION) {
            return;
        }
        // A denied or cancelled prompt starts nothing.
        if (resultCode == Activity.RESULT_OK && data != null) {
            L.e("-------onActivityResult-----获得录屏权限，启动Service进行录制---");
            Intent service = new Intent(context, ScreenRecordServiceFps.class);
            service.putExtra("resultCode", resultCode);
            service.putExtra("resultData", data);
            service.putExtra("mScreenWidth", 1280);
            service.putExtra("mScreenHeight", 720);
            service.putExtra("mScreenDensity", 1);
            context.startService(service);
        }
    }

    @Override
    public void unInit() {
        // Going through deskSendCtrl also clears isSend and notifies the callback of the stop.
        deskSendCtrl(false);
    }
}
