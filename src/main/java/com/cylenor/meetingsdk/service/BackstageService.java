/*
 * Foreground service that keeps the meeting's background camera capture running. On each start it
 * restarts CameraBG at the size passed in the intent and posts a notification that reopens
 * Meeting_BaseActivity. While alive, it listens on EventBus for video-size messages and restarts
 * capture at the new size. The static isStarted flag is set in onCreate and cleared in onDestroy,
 * and KillNotificationsService reads it before stopping this service. On destroy, while a room is
 * still set, it stops capture and brings this app's task back to the front.
 */
package com.cylenor.meetingsdk.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import com.cylenor.meetingsdk.Meeting_BaseActivity;
import com.cylenor.meetingsdk.R;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.sdk.CameraBG;
import com.cylenor.sdk.NetCmdUtil;
import com.cylenor.sdk.QCUIUtil;
import com.cylenor.sdk.event.SystemEvent;
import com.cylenor.util.L;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackstageService extends Service {
    /**
     * Shared across the process; event handling is ignored while it is false.
     */
    public static boolean isStarted = false;
    private int encoderW, encoderH;

    @Override
    public void onCreate() {
        super.onCreate();
        L.e("BackstageService->onCreate");
        isStarted = true;
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.e("BackstageService->onStartCommand");
        if(intent != null) {
            // Missing extras read as 0, and then the camera is left untouched; only a nonzero
            // width and height restart it.
            encoderW = intent.getIntExtra("encoderW", 0);
            encoderH = intent.getIntExtra("encoderH", 0);
            if (encoderW != 0 && encoderH != 0) {
                // Stopping first makes the running capture get replaced by one at the new size.
                CameraBG.getInstance().stop();
                CameraBG.getInstance().start(encoderW, encoderH);
            }
        }
        // Runs on every start command, so the service goes foreground each time it is started,
        // with or without size extras.
        addNotification(this);
        // The system does not restart this service after killing it.
        return Service.START_NOT_STICKY;
    }

    @SuppressLint("WrongConstant")
    public static void addNotification(Service service) {
        // The channel id and name are fixed, so repeated calls reuse one channel rather than
        // adding another.
        String CHANNEL_ONE_ID = "com.cylenor.meeting";
        String CHANNEL_ONE_NAME = "Channel two";

        Notification.Builder builder = new Notification.Builder(SDKApplication.getInstance());
        //Handle Android Oreo Notification Issue
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // The channel has no sound, even though its importance is high.
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager manager = (NotificationManager) SDKApplication.getInstance().getSystemService(SDKApplication.getInstance().NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            builder.setChannelId(CHANNEL_ONE_ID);
        }
        Intent nfIntent = new Intent(SDKApplication.getInstance(), Meeting_BaseActivity.class);
        nfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification brings back Meeting_BaseActivity; SINGLE_TOP reuses it when it
        // is already on top.
        PendingIntent pendingIntent = PendingIntent.getActivity(SDKApplication.getInstance(), 0, nfIntent, 0);
        builder.setContentIntent(pendingIntent)
                .setContentTitle("正在后台运行")
                .setSmallIcon(R.drawable.ic_ul_desk)
                .setContentText("点击返回到会议")
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis());
        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_LIGHTS;
        // Fixed id 1002, so repeated calls replace the same notification.
        service.startForeground(1002, notification);
    }

    /**
     * Sticky subscription: a size event posted before registration is delivered as soon as
     * onCreate registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSystemEventBus(SystemEvent event) {
        if(event == null || !isStarted)
            return;

        // Removing the sticky event means it is handled once and is not redelivered to a later
        // registration.
        EventBus.getDefault().removeStickyEvent(event);
        if(event.type == NetCmdUtil.emMsgType_SetVideoSize) {
            // data carries two ints, width at byte offset 0 and height at offset 4, decoded by
            // QCUIUtil.byteToint.
            encoderW = QCUIUtil.byteToint(event.data, 0);
            encoderH = QCUIUtil.byteToint(event.data, 4);
            L.e("BackstageService->emMsgType_SetVideoSize->encoderW:" + encoderW + " encoderH:" + encoderH);
            // A zero in either dimension falls back to 640x360; for example, a 1280x0 message
            // restarts capture at 640x360.
            if (encoderW == 0 || encoderH == 0) {
                encoderW = 640;
                encoderH = 360;
            }
            CameraBG.getInstance().stop();
            CameraBG.getInstance().start(encoderW, encoderH);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isStarted = false;
        L.e("BackstageService->onDestroy");
        // Unregistered right after isStarted is cleared, so no size event is handled after
        // destroy.
        EventBus.getDefault().unregister(this);
        try {
            stopForeground(true);
            // The camera stop and the task-front move run only while a room is set.
            // KillNotificationsService clears room before stopping this service, so a swiped-away
            // task is not brought back.
            if(SDKApplication.getInstance().room != null) {
                CameraBG.getInstance().stop();

                ActivityManager activityManager = (ActivityManager) getSystemService(
                        SDKApplication.getInstance().ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
                        .getRunningTasks(100);
                for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfos) {
                    if (runningTaskInfo.topActivity.getPackageName().equals(
                            getPackageName())) {
                        activityManager.moveTaskToFront(runningTaskInfo.id, 0);
                        break;
                    }
                }
            }
            L.e("BackstageService->onDestroy end");
        } catch (Exception e) {
            L.e("BackstageService->onDestroy->e:" + e.toString());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding returns no interface.
        return null;
    }
}
