/*
 * Keeps sending one watermarked still frame as camera video while the room has video and the
 * shared camera_sendBG flag is set. start() draws the user name watermark into an RGB buffer and
 * has the native SDK encode it. It keeps the leading H.264 part of the result and launches one
 * sender thread that pushes that frame about every 400 ms. stop() clears the flag, interrupts the
 * thread and waits for it, so a later start() makes a fresh thread. Both are synchronized on the
 * singleton, so they never interleave.
 */
package com.cylenor.sdk;

import android.util.Size;

import com.cylenor.meetingsdk.R;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.meetingsdk.entity.Meeting;
import com.cylenor.util.BaseUtil;
import com.cylenor.util.L;

public class CameraBG {
    /**
     * volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private volatile static CameraBG instance;
    private CameraBG() {
    }
    public static CameraBG getInstance() {
        if(instance == null) {
            synchronized (CameraBG.class) {
                if(instance == null) {
                    instance = new CameraBG();
                }
            }
        }
        return instance;
    }

    private Thread showCamerbgThd = null;
    private byte[] CameraBgYuv     = null;
    /**
     * volatile because start() may swap in a new frame while the sender thread reads it on each
     * pass.
     */
    private volatile byte[] CameraBgH264    = null;
    private Object glHostLock      = new Object();
    private Object gStopBgLock     = new Object();

    public synchronized void stop() {
        L.e("CameraBG--stop--->camera_sendBG:" + SDKApplication.getInstance().camera_sendBG);
        SDKApplication.getInstance().camera_sendBG = false;
        if (showCamerbgThd != null) {
            L.i("zxq_j:: wait showCamerbgThd [0]");
            try {
                showCamerbgThd.interrupt();
                // join(0) waits with no timeout. The interrupt makes the thread's current or next
                // sleep throw, so it exits after at most one more send.
                showCamerbgThd.join(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            L.i("zxq_j:: wait showCamerbgThd [1]");
            // Clearing the field lets the next start() create a new thread.
            showCamerbgThd = null;
        }
    }

    public synchronized void start(int width, int height) {
        // With no room, or a room whose mediaType is 0, nothing starts and camera_sendBG is left
        // as it was.
        if ((SDKApplication.getInstance().room == null) ||
                (SDKApplication.getInstance().room.mediaType == Meeting.MEDIATYPE_AUDIO)) {
            return;
        }
        SDKApplication.getInstance().camera_sendBG = true;
        L.e("CameraBG--start--->camera_sendBG:" + SDKApplication.getInstance().camera_sendBG);
        // Three bytes per pixel, e.g. 640x480 gives 921600 bytes.
        byte[] rgb = new byte[width * height * 3];
        BaseUtil.ovWaterMark(SDKApplication.getInstance(), R.drawable.wm, "" + SDKApplication.getInstance().room.uname, rgb, new Size(width, height));

        byte[] h264 = QCSDK.getInstance(SDKApplication.getInstance())._setWMFrame(rgb, width, height);
        int date_len = h264.length;
        // The returned array is treated as H.264 data followed by a 240*480 = 115200 byte tail,
        // and only the part before the tail is kept; e.g. 120000 bytes returned leaves 4800.
        int yuv_len = 240 * 480;
        int h264_len = date_len - yuv_len;
        L.i("CameraBG->zxq_j:: date_len=" + date_len + " yuv_len=" + yuv_len + " h264_len=" + h264_len);
        CameraBgH264 = new byte[h264_len];
        System.arraycopy(h264, 0, CameraBgH264, 0, h264_len);

        // When a thread already exists, a repeated start() only replaces the frame it sends.
        if (showCamerbgThd == null) {
            showCamerbgThd = new Thread(new Runnable() {
                @Override
                public void run() {
                    int pl =0;
                    L.i("CameraBG->zxq_j:: showCamerbgThd="+ SDKApplication.getInstance().camera_sendBG +"<>"+ SDKApplication.getInstance().isVideoAuthorize);
                    outer:
                    while (SDKApplication.getInstance().camera_sendBG && SDKApplication.getInstance().isVideoAuthorize ) {
                        QCSDK.getInstance(null).sendCameraFrame(CameraBgH264, true);
                        // Logs on passes 0, 20, 40 and so on.
                        if((pl++)%20 == 0 ) {
                            L.i("cjs", "dbg_yuv:: from pause");
                        }
                        // Twenty 20 ms sleeps give about 400 ms between sends.
                        for(int i=0; i<20 ; i ++ ) {
                            try {
                                Thread.sleep(20L);
                            } catch (InterruptedException e) {
                                L.i("CameraBG->InterruptedException");
                                // an interrupt from stop() ends the thread
                                break outer;
                            }
                        }
                    }
                    L.e("CameraBG->zxq_j_CJS:: exit showCamerbgThd->camera_sendBG:"+ SDKApplication.getInstance().camera_sendBG +" isVideoAuthorize:"+ SDKApplication.getInstance().isVideoAuthorize);
                }
            });
            L.i("CameraBG->zxq_j:: showCamerbgThd.start() [0]");
            showCamerbgThd.start();
            L.i("CameraBG->zxq_j:: showCamerbgThd.start() [1]");
        }
    }
}
