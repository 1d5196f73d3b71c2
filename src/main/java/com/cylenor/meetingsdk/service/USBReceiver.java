/*
 * Receives USB attach and detach broadcasts, shows a toast and logs the intent for each, then logs
 * whether the video device node chosen through setCameraIndex exists.
 */
package com.cylenor.meetingsdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class USBReceiver extends BroadcastReceiver {
    private int cameraIndex = 0;
    private String cameraName = null;
    private Context context = null;
    public Handler usbCameraHandler = null;
    public int USB_CAMERA_INFO_DISCON = 0x11;
    public int USB_CAMERA_INFO_CONN = 0x12;


    private Handler usbCameraMsgFbHandler = null;

    public USBReceiver(Context context) {
        this.context = context;
    }

    /**
     * Index 0 gives /dev/video0. This must be called before any broadcast arrives, because
     * onReceive builds a File from cameraName, which starts out null.
     */
    public void setCameraIndex(int cameraIndex) {
        this.cameraIndex = cameraIndex;
        this.cameraName = "/dev/video" + this.cameraIndex;
        Log.i("usbCamera", "cameraName:" + this.cameraName);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        File cameraFile = new File(cameraName);
        boolean usbCameraIsExist = false;
        switch (intent.getAction()) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED://插入
                Toast.makeText(context, "usb attached:info=" + intent.getExtras(), Toast.LENGTH_LONG).show();
                Log.i("usbCamera", "attached-intent:" + intent.getExtras().toString());
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED://拔出
                Toast.makeText(context, "usb detached", Toast.LENGTH_LONG).show();
                Log.i("usbCamera", "detached-intent:" + intent);
                break;
        }

        // The existence check runs for every received action, not only attach and detach.
        Log.i("usbCamera", cameraName + " is exist:" + cameraFile.exists());
        if (cameraFile.exists()) {
            usbCameraIsExist = true;
        }
    }
}
