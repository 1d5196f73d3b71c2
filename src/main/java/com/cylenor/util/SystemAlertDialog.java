/*
 * Shows blocking dialogs when the meeting connection is lost or the user is removed, and drives
 * process shutdown. onSystemEventBus maps four event types to a dialog whose single button
 * dismisses it, clears the shared lineoff slot and calls exit(). showExit instead builds a
 * countdown dialog, and a Timer with exitHandler rewrites its title every second until exit()
 * runs. exit() resets meeting fields on SDKApplication, then on a background thread hangs up,
 * posts the process kill to closeHandler and destroys the SDK. While lineoff is non-null, event
 * dialogs are skipped.
 */
package com.cylenor.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.cylenor.meetingsdk.Meeting_BaseActivity;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.sdk.NetCmdUtil;
import com.cylenor.sdk.QCSDK;
import com.cylenor.sdk.event.SystemEvent;

import java.util.Timer;
import java.util.TimerTask;

public class SystemAlertDialog {
    /**
     * Single dialog slot shared by every path here; each button handler and the timer tick set it
     * back to null after dismissing.
     */
    public AlertDialog lineoff;
    private Context activity;
    private static volatile SystemAlertDialog instance;

    /**
     * One instance for the life of the process, which builds its dialogs on the latest caller's
     * activity. Construction also creates exitHandler, so the first call must come from a thread
     * with a Looper.
     */
    public static SystemAlertDialog getInstance(Meeting_BaseActivity context) {
        if (instance == null) {
            synchronized (SystemAlertDialog.class) {
                if (instance == null) {
                    instance = new SystemAlertDialog(context);
                }
            }
        }
        // Runs on every call, not just the first, so dialogs built afterwards are created on the
        // most recent caller's activity.
        instance.activity = context;
        return instance;
    }

    /**
     * Public, so a directly constructed object is not the shared instance and has its own lineoff,
     * countdown, timer and exitHandler.
     */
    public SystemAlertDialog(Meeting_BaseActivity context) {
        activity = context;
    }


    /**
     * Returns true for each of the four handled types whether a new dialog was built or one was
     * already held, and false for a null event or any other type, so the caller can tell whether
     * the event was consumed. The branches differ only in title and message text.
     */
    public boolean onSystemEventBus(SystemEvent systemEvent) {
        //处理消息
        L.i("SystemAlertDialog->onSystemEventBus------->type:" + (systemEvent == null ? "null" : systemEvent.type) + " activity:" + activity);
        if (systemEvent != null) {
            if (systemEvent.type == NetCmdUtil.CMD_NetDisconnect
                    || systemEvent.type == NetCmdUtil.CMD_PeerDisconnect) {
                // Keeps the first dialog: repeated disconnect events while one is held are
                // swallowed, so the user sees one prompt and exit() is reached through one button.
                if (lineoff != null) {
                    return true;
                }
                lineoff = new AlertDialog(activity);
                lineoff.setTitle("连接已中断");
                lineoff.setMessage("网络错误，已退出会议，请检查网络连接");
                lineoff.setCancelable(false);
                lineoff.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        lineoff.dismiss();
                        lineoff = null;
                        exit();
                    }
                });
                return true;
            }
            // Another login of the same account forced this client off.
            if (systemEvent.type == NetCmdUtil.CMD_ForceLineOff) {
                if (lineoff != null) {
                    return true;
                }
                lineoff = new AlertDialog(activity);
                lineoff.setTitle("异地登录提示");
                lineoff.setMessage("检测到此账号异地登录，请重新登录");
                lineoff.setCancelable(false);
                lineoff.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        lineoff.dismiss();
                        lineoff = null;
                        exit();
                    }
                });
                return true;
            }
            // Network quality too poor; handled exactly like a disconnect.
            if (systemEvent.type == NetCmdUtil.emMsgType_NetIsBad) {
                if (lineoff != null) {
                    return true;
                }
                lineoff = new AlertDialog(activity);
                lineoff.setTitle("连接已中断");
                lineoff.setMessage("网络太差，你已被退出会议！");
                lineoff.setCancelable(false);
                lineoff.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        lineoff.dismiss();
                        lineoff = null;
                        exit();
                    }
                });
                return true;
            }
            // The user was removed from the meeting.
            if (systemEvent.type == NetCmdUtil.emMsgType_KickOffUser) {
                if (lineoff != null) {
                    return true;
                }
                lineoff = new AlertDialog(activity);
                lineoff.setTitle("连接已中断");
                lineoff.setMessage("你已被请出会议！");
                lineoff.setCancelable(false);
                lineoff.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        lineoff.dismiss();
                        lineoff = null;
                        exit();
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the event dialogs, this replaces any dialog already held. Setting countdown back to 9
     * restarts the countdown on every call.
     */
    public synchronized void showExit() {
        countdown = 9;
        // Dismisses the held dialog before the slot is overwritten, so the old one is not left
        // open.
        if (lineoff != null) {
            lineoff.dismiss();
        }
        lineoff = new AlertDialog(activity);
        // The literal "0" prefix gives two digits only while countdown stays within 0 to 9.
        lineoff.setTitle("会议已结束 " + "0" + countdown + "秒后自动退出");
        lineoff.setCancelable(false);
        lineoff.setPositiveButton("退出", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locks on the same object as the timer tick and exitHandler, so the slot is not
                // cleared while another thread reads or dismisses it.
                synchronized (SystemAlertDialog.this) {
                    if (lineoff != null) {
                        lineoff.dismiss();
                    }
                    lineoff = null;
                }
                exit();
            }
        });
        // The first tick comes after 1 ms, then one every second. It keeps firing until exit()
        // ends the process; a later showExit replaces it.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The title update and the decrement run on exitHandler's thread, while the countdown < 1
                // check runs here. The check can therefore see the value from before this tick's
                // decrement. For example, titles go 09, 08 … 01, leaving countdown at 0, and the following
                // tick calls exit() about nine to ten seconds after the start.
                exitHandler.sendEmptyMessage(0);
                if (countdown < 1) {
                    // Same dismissal as the button handler, under the same lock.
                    synchronized (SystemAlertDialog.this) {
                        if (lineoff != null) {
                            lineoff.dismiss();
                        }
                        lineoff = null;
                    }
                    exit();
                }
            }
        }, 1, 1000);
    }

    /**
     * Seconds left in the title. showExit sets it, exitHandler decrements it after each title
     * update, and the timer thread reads it to decide when to exit.
     */
    int countdown = 9;
    private Timer timer;
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread
     * constructing this object and title updates run there. The postfix decrement shows the
     * current value then lowers it: with countdown 9 the title reads "09" and 8 remains. With no
     * dialog held, nothing changes.
     */
    Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            synchronized (SystemAlertDialog.this) {
                if (lineoff != null) {
                    lineoff.setTitle("会议已结束 " + "0" + countdown-- + "秒后自动退出");
                }
            }
        }
    };

    /**
     * Static, so it is created when the class initializes and bound to that thread's Looper.
     * killProcess on this process's own pid ends it, so the lines after it normally never run.
     */
    private static Handler closeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            L.e("enter exit.......: 5");
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            L.e("enter exit.......:end");
        }
    };

    /**
     * Clears meeting state synchronously on the caller's thread, then moves the hangup, the 100 ms
     * sleep and SDK teardown to a new thread so the caller is not blocked. The logged stack trace
     * records which path asked to exit.
     */
    public static void exit() {
        //清除map
        SDKApplication.getInstance().userMap = null;//用户
        SDKApplication.getInstance().room = null;//房间
        SDKApplication.getInstance().videoCount = 0;
        SDKApplication.getInstance().isVideoAuthorize = false;
        SDKApplication.getInstance().isDeskAuthorize = false;

        SDKApplication.getInstance().camera_sendBG = false;
        SDKApplication.getInstance().camera_Off = false;
        SDKApplication.getInstance().audio_Off = false;
        L.e("enter exit.......:" + Log.getStackTraceString(new Throwable()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    L.e("enter exit.......:1");
                    try {
                        QCSDK.getInstance(SDKApplication.getInstance()).hangup("12345678901");
                        L.e("enter exit.......:2");
                        // Gives hangup 100 ms before the kill is posted. If hangup throws, the kill
                        // is posted at once.
                        SystemClock.sleep(100);
                        L.e("enter exit.......:3");
                        SystemAlertDialog.closeHandler.sendEmptyMessage(0);
                    } catch (Exception mqe) {
                        SystemAlertDialog.closeHandler.sendEmptyMessage(0);
                    }
                    L.e("enter exit.......:4");
                    try {
                        // Runs after the kill message is already posted, so destroy only completes
                        // if it finishes before closeHandler's thread handles that message.
                        QCSDK.getInstance(SDKApplication.getInstance()).destroy();
                    } catch (Exception mqe) {
                    }
                    L.e("enter exit.......:5");
                } catch (Exception e) {
                    L.e("enter exit.......e---" + e.toString());
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
