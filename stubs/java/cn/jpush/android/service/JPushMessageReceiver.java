/*
 * Stand-in for the push SDK's receiver base (see JPushInterface): turns the push service's
 * broadcasts into the callbacks an app overrides. A registration is remembered for
 * JPushInterface.getRegistrationID.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

/**
 * Turns each push broadcast into the callback an app subclass overrides. Only intents whose action
 * is ACTION_RECEIVE and that carry an EXTRA_EVENT string are handled; any other intent, or an
 * event name it does not know, is ignored. The title, content, extras and code extras are copied
 * into the matching message object. On a register event the id is saved for
 * JPushInterface.getRegistrationID before onRegister runs. The notification-settings check reads
 * its on/off flag from EXTRA_CONNECTED. Every callback has an empty body here, so nothing happens
 * unless a subclass overrides it.
 */
public class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String event = intent.getStringExtra(JPushInterface.EXTRA_EVENT);
        if (!JPushInterface.ACTION_RECEIVE.equals(intent.getAction()) || event == null) {
            return;
        }
        switch (event) {
            case JPushInterface.EVENT_REGISTER: {
                String id = intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID);
                JPushInterface.saveRegistrationID(context, id);
                onRegister(context, id);
                break;
            }
            case JPushInterface.EVENT_CONNECTION:
                onConnected(context, intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTED, false));
                break;
            case JPushInterface.EVENT_MESSAGE: {
                CustomMessage message = new CustomMessage();
                message.title = intent.getStringExtra(JPushInterface.EXTRA_TITLE);
                message.message = intent.getStringExtra(JPushInterface.EXTRA_CONTENT);
                message.extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRAS);
                onMessage(context, message);
                break;
            }
            case JPushInterface.EVENT_NOTIFICATION_ARRIVED:
                onNotifyMessageArrived(context, notification(intent));
                break;
            case JPushInterface.EVENT_NOTIFICATION_OPENED:
                onNotifyMessageOpened(context, notification(intent));
                break;
            case JPushInterface.EVENT_NOTIFICATION_DISMISSED:
                onNotifyMessageDismiss(context, notification(intent));
                break;
            case JPushInterface.EVENT_NOTIFICATION_ACTION:
                onMultiActionClicked(context, intent);
                break;
            case JPushInterface.EVENT_COMMAND: {
                CmdMessage message = new CmdMessage();
                message.errorCode = intent.getIntExtra(JPushInterface.EXTRA_CODE, 0);
                message.msg = intent.getStringExtra(JPushInterface.EXTRA_CONTENT);
                onCommandResult(context, message);
                break;
            }
            case JPushInterface.EVENT_TAG:
                onTagOperatorResult(context, result(intent));
                break;
            case JPushInterface.EVENT_CHECK_TAG:
                onCheckTagOperatorResult(context, result(intent));
                break;
            case JPushInterface.EVENT_ALIAS:
                onAliasOperatorResult(context, result(intent));
                break;
            case JPushInterface.EVENT_MOBILE_NUMBER:
                onMobileNumberOperatorResult(context, result(intent));
                break;
            case JPushInterface.EVENT_NOTIFICATION_SETTINGS:
                onNotificationSettingsCheck(context, intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTED, false),
                        intent.getIntExtra(JPushInterface.EXTRA_CODE, 0));
                break;
        }
    }

    private static NotificationMessage notification(Intent intent) {
        NotificationMessage message = new NotificationMessage();
        message.notificationTitle = intent.getStringExtra(JPushInterface.EXTRA_TITLE);
        message.notificationContent = intent.getStringExtra(JPushInterface.EXTRA_CONTENT);
        message.notificationExtras = intent.getStringExtra(JPushInterface.EXTRA_EXTRAS);
        return message;
    }

    private static JPushMessage result(Intent intent) {
        JPushMessage message = new JPushMessage();
        message.errorCode = intent.getIntExtra(JPushInterface.EXTRA_CODE, 0);
        message.value = intent.getStringExtra(JPushInterface.EXTRA_CONTENT);
        return message;
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onConnected(Context context, boolean isConnected) {
    }

    public void onMessage(Context context, CustomMessage message) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
    }

    public void onMultiActionClicked(Context context, Intent intent) {
    }

    public void onCommandResult(Context context, CmdMessage message) {
    }

    public void onTagOperatorResult(Context context, JPushMessage message) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage message) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage message) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage message) {
    }

    public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {
    }
}
