/*
 * Stand-in for the push service's client API (the push cloud and its SDK can't be had here):
 * the registration id this device was given, kept where the receiver stand-in stores it, and the
 * names of the broadcasts the push service sends to the app's receiver.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    /** The one action the push service broadcasts to the app; EXTRA_EVENT tells what happened. */
    public static final String ACTION_RECEIVE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_EVENT = "event";
    public static final String EVENT_REGISTER = "register";
    public static final String EVENT_CONNECTION = "connection";
    public static final String EVENT_MESSAGE = "message";
    public static final String EVENT_NOTIFICATION_ARRIVED = "notification_arrived";
    public static final String EVENT_NOTIFICATION_OPENED = "notification_opened";
    public static final String EVENT_NOTIFICATION_DISMISSED = "notification_dismissed";
    public static final String EVENT_NOTIFICATION_ACTION = "notification_action";
    public static final String EVENT_COMMAND = "command";
    public static final String EVENT_TAG = "tag";
    public static final String EVENT_CHECK_TAG = "check_tag";
    public static final String EVENT_ALIAS = "alias";
    public static final String EVENT_MOBILE_NUMBER = "mobile_number";
    public static final String EVENT_NOTIFICATION_SETTINGS = "notification_settings";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_CONNECTED = "connected";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_EXTRAS = "extras";
    public static final String EXTRA_CODE = "code";
    static final String PREFS = "jpush";

    /**
     * The id the push service registered this device under; "" before registration.
     */
    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(EXTRA_REGISTRATION_ID, "");
    }

    /**
     * Remembers the id the push service sent (the receiver stand-in calls it).
     */
    public static void saveRegistrationID(Context context, String registrationId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(EXTRA_REGISTRATION_ID, registrationId).apply();
    }
}
