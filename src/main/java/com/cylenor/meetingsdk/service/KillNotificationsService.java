/*
 * Reacts to the app's task being removed. onTaskRemoved clears the current room, cancels this
 * app's notifications and stops BackstageService: once immediately if it is running, and again 200
 * ms later. Binding returns a KillBinder that exposes this service instance. Started commands do
 * nothing beyond logging.
 */
package com.cylenor.meetingsdk.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.util.L;

public class KillNotificationsService extends Service {
    NotificationManager mNotificationManager;
    /**
     * Gives binding clients the service itself through the public service field.
     */
    private final IBinder mBinder = new KillBinder(this);

    public class KillBinder extends Binder {
        public final Service service;

        public KillBinder(Service service) {
            this.service = service;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.e("KillNotificationsService->onStartCommand");
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        L.e("KillNotificationsService->onCreate");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Cleared before BackstageService stops, so its onDestroy skips the camera stop and the
        // task-front move, which depend on room.
        SDKApplication.getInstance().room = null;
        mNotificationManager.cancelAll();
        if(BackstageService.isStarted)
            stopService(new Intent(this, BackstageService.class));
        super.onTaskRemoved(rootIntent);
        L.e("KillNotificationsService->onTaskRemoved");
        try {
            // The Handler posts to the thread running onTaskRemoved. The delayed stop runs without
            // checking isStarted, so it is sent even when the first stop was skipped.
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {//创建Runnable子类对象
                @Override
                public void run() {
                    try {
                        L.e("KillNotificationsService->onTaskRemoved->Handler->--------");
                        stopService(new Intent(KillNotificationsService.this, BackstageService.class));
                    } catch (Exception e1) {
                        L.e("KillNotificationsService->onTaskRemoved->Handler->e1:" + e1.toString());
                    }
                }
            }, 200);
        } catch (Exception e) {
            L.e("KillNotificationsService->onTaskRemoved->Handler->e:" + e.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.e("KillNotificationsService->onDestroy->");
    }
}
