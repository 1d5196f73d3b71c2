/*
 * Receives JPush callbacks, and most of them only log. Tapping a notification or one of its action
 * buttons opens MainActivity with a "push" flag in the extras. A connected callback stores the
 * registration ID in the static token field and, when ConfigUtil already holds a login token,
 * calls Api.updatePushToken. Custom messages go through processCustomMessage, which only logs
 * them.
 */
package com.cylenor.meeting.jpush;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.cylenor.meeting.api.Api;
import com.cylenor.meeting.api.ConfigUtil;
import com.cylenor.meeting.mobile.MainActivity;
import com.cylenor.meeting.util.L;

public class PushMessageReceiver extends JPushMessageReceiver {
    /**
     * Latest JPush registration ID, empty until onConnected reports a connection; being static, it
     * can be read without a receiver instance.
     */
    public static String token = "";

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        L.i("PushMessageReceiver->[onMessage] " + customMessage);
        processCustomMessage(context, customMessage);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        L.i("PushMessageReceiver->[onNotifyMessageOpened] " + message + "  " + message.notificationExtras);
        // Any Throwable while building or starting the intent is caught and ignored, so a failed
        // launch stays inside the receiver.
        try {
            //打开自定义的Activity
            Intent i = new Intent(context, MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("push",true);
            // notificationExtras is passed on unparsed, so MainActivity can read it next to the
            // "push" flag.
            bundle.putString("notificationExtras",message.notificationExtras);
            i.putExtras(bundle);
            // NEW_TASK is needed because the receiver's context is not an Activity; CLEAR_TOP
            // finishes any activities above an existing MainActivity so it comes to the top.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        } catch (Throwable throwable) {
        }
    }

    @Override
    public void onMultiActionClicked(Context context, Intent intent) {
        L.i("PushMessageReceiver->[onMultiActionClicked] 用户点击了通知栏按钮" + intent.getAction());
        try {
            //打开自定义的Activity
            Intent i = new Intent(context, MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("push",true);
            // Same launch as onNotifyMessageOpened but without notificationExtras, so MainActivity
            // only sees the "push" flag.
            i.putExtras(bundle);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        } catch (Throwable throwable) {
        }

    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        L.i("PushMessageReceiver->[onNotifyMessageArrived] " + message);
        L.e("PushMessageReceiver->[onNotifyMessageArrived] ->notificationTitle:" + message.notificationTitle);
        L.e("PushMessageReceiver->[onNotifyMessageArrived] ->notificationContent:" + message.notificationContent);
    }

    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
        L.i("PushMessageReceiver->[onNotifyMessageDismiss] " + message);
    }

    @Override
    public void onRegister(Context context, String registrationId) {
        L.i("PushMessageReceiver->[onRegister] " + registrationId);
    }

    @Override
    public void onConnected(Context context, boolean isConnected) {
        L.i("PushMessageReceiver->[onConnected] " + isConnected);
        // Only a connected state refreshes token; a disconnect leaves the last registration ID in
        // place.
        if (isConnected) {
            token = JPushInterface.getRegistrationID(context);
            // The push token is uploaded only when ConfigUtil holds a login token; before sign-in
            // only the static field changes.
            if (!TextUtils.isEmpty(ConfigUtil.getInstance().getToken())) {
                Api.updatePushToken();
            }
            L.e("PushMessageReceiver->[onConnected] getUdid:" + token);
        }
    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
        L.i("PushMessageReceiver->[onCommandResult] " + cmdMessage);
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onTagOperatorResult(context, jPushMessage);
        L.i("PushMessageReceiver->[onTagOperatorResult] " + jPushMessage);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onCheckTagOperatorResult(context, jPushMessage);
        L.i("PushMessageReceiver->[onCheckTagOperatorResult] " + jPushMessage);
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
        L.i("PushMessageReceiver->[onAliasOperatorResult] " + jPushMessage);
    }

    @Override
    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onMobileNumberOperatorResult(context, jPushMessage);
        L.i("PushMessageReceiver->[onMobileNumberOperatorResult] " + jPushMessage);
    }

    /**
     * Only logs the message; a custom message triggers no further action.
     */
    private void processCustomMessage(Context context, CustomMessage customMessage) {
        L.i("PushMessageReceiver->[processCustomMessage] " + customMessage);
        //TODO 处理自定义消息
    }

    @Override
    public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {
        super.onNotificationSettingsCheck(context, isOn, source);
        L.i("PushMessageReceiver->[onNotificationSettingsCheck] isOn:" + isOn + ",source:" + source);
    }
}
