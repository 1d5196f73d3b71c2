/*
 * Defines the screen-share contract: subclasses start or stop sending, release their resources and
 * receive the capture-permission activity result. An optional DesktopCallback gets each send
 * toggle and the captured audio and video buffers.
 */
package com.cylenor.meetingsdk.desktop;

import android.content.Intent;

import androidx.annotation.Nullable;

public abstract class DesktopShare {
    protected DesktopCallback desktopCallback;

    public boolean isSend = false;

    abstract public boolean deskSendCtrl(boolean isStart);
    abstract public void unInit();
    public void setDesktopCallback(DesktopCallback desktopCallback) {
        this.desktopCallback = desktopCallback;
    }

    abstract public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);

    public interface DesktopCallback {
        boolean deskSendCtrl(boolean isStart);
        void processAudio(byte[] data, int size);
        void processVideo(byte[] data, int width, int height);
    }
}
