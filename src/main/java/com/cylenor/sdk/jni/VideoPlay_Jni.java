/*
 * Bridges a native decode-and-render library, loading it in the static initializer before building
 * the single instance. msgHandle routes drawing commands to a DesktopCallBack and pushes the
 * resulting board back to native code. uiMsgHandle posts desktop events and hands every message to
 * an INativeCallBack. pushVideo wraps each H.264 frame with any pending info JSON and the current
 * speaker ids, then puts it on allH264DataQueue for a consumer. Once that queue passes 20 items,
 * pushVideo drops frames until the next keyframe.
 */
package com.cylenor.sdk.jni;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Surface;

import com.google.gson.Gson;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.sdk.CMD;
import com.cylenor.sdk.QCSDK;
import com.cylenor.sdk.event.DesktopEvent;
import com.cylenor.util.L;
import com.cylenor.videomodule.entity.ReceivedData;

import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;

/**
 * 解码渲染类
 */

public class VideoPlay_Jni {
    private static final String TAG = VideoPlay_Jni.class.getSimpleName();

    private int playContext;
    private DesktopCallBack desktopCallBack;

    private static final VideoPlay_Jni instance;

    /**
     * Speaker ids stamped onto each queued frame. Reads and writes use LOCK_curSpeakerIds, and the
     * given array reference itself is stored, not a copy.
     */
    private int[] curSpeakerIds;
    private Object LOCK_curSpeakerIds = new Object();

    public void setCurSpeakerIds(int[] curSpeakerIds) {
        synchronized (LOCK_curSpeakerIds) {
            this.curSpeakerIds = curSpeakerIds;
        }
    }

    public int[] getCurSpeakerIds() {
        synchronized (LOCK_curSpeakerIds) {
            return curSpeakerIds;
        }
    }

    public static VideoPlay_Jni getInstance() {
        return instance;
    }

    private VideoPlay_Jni() {
    }

    static {
        QCSDK.loadQcNativeLib();
        instance = new VideoPlay_Jni();
    }

    /**
     * Unbounded queue filled by pushVideo. When a consumer falls behind, its size triggers frame
     * skipping there.
     */
    public LinkedBlockingQueue<ReceivedData> allH264DataQueue = new LinkedBlockingQueue<>();

    public static final int PrivateMsg_ResetId = 1;

    public native void native_init(int playMaxId, int _video_play_type, AssetManager _am);

    private native void native_set_board(int[] p_save, int maxx, int maxy, int sx, int sy);

    public native void native_set_backgroud(byte[] data, int w, int h, int osResize);

    public native void native_uninit();

    public native void native_privatemsg(int msgType);

    public native void native_add_surface(Surface surface, int type_surface);

    public native void native_set_mouse_pos(int x, int y);

    public native void native_dec_surface(int type_surface);

    public native void native_ready_exit();

    //告诉解码库,当前的程序是前台还是后台,是否要做锁屏操作
    public native void native_is_pause(boolean isPause);

    // 设置是否渲染
    public native void native_render_frep(boolean renderFreq);

    INativeCallBack iNativeCallBack;


    /**
     * Takes the command type from msgMouse[0] when isMouse is set, otherwise from msg[0]. Draw
     * commands ask desktopCallBack for a DrawModel and hand any non-null result to
     * native_set_board; they pass isMouse false for PUSH_MSG_CMD_MOUSE_DRAW and true for type 5.
     * Colour and width commands pass msg[1], a signed byte, so 0xC8 arrives as -56. Without a
     * desktopCallBack, only clear has an effect, and unknown types do nothing.
     */
    void msgHandle(boolean isMouse, int[] msgMouse, byte[] msg, int len) {
        int type = isMouse ? msgMouse[0] : msg[0];
        switch (type) {
            case CMD.PUSH_MSG_CMD_MOUSE_DRAW://画笔
                if (desktopCallBack != null) {
                    DesktopCallBack.DrawModel drawModel = desktopCallBack.draw(msgMouse, false);
                    if (drawModel != null) {
                        native_set_board(drawModel.rgb, drawModel.max_x, drawModel.max_y, drawModel.sx, drawModel.sy);
                    }
                }
                break;
            case 5://激光笔准备绘制
                if (desktopCallBack != null) {
                    DesktopCallBack.DrawModel drawModel = desktopCallBack.draw(msgMouse, true);
                    if (drawModel != null) {
                        native_set_board(drawModel.rgb, drawModel.max_x, drawModel.max_y, drawModel.sx, drawModel.sy);
                    }
                }
                break;
            case CMD.PUSH_MSG_CMD_MOUSE_CLEAR:
                //清屏
                native_set_board(new int[4], 0, 0, 0, 0);
                break;

            case CMD.PUSH_MSG_CMD_PEN_COLOR://画笔-改变颜色
                if (desktopCallBack != null) {
                    desktopCallBack.setDrawPaintColor(msg[1]);
                }
                break;

            case CMD.PUSH_MSG_CMD_PEN_WIDTH://画笔-改变大小
                if (desktopCallBack != null) {
                    desktopCallBack.setDrawPaintWidth(msg[1]);
                }
                break;

            case CMD.PUSH_MSG_CMD_ERASER_WIDTH://橡皮檫-改变大小
                if (desktopCallBack != null) {
                    desktopCallBack.setErasePaintWidth(msg[1]);
                }
                break;
        }

    }

    /**
     * The five desk commands in msg[0] become sticky DesktopEvents, so a subscriber registering
     * later still gets the latest one. Then every message, whatever its type, goes to
     * iNativeCallBack when one is set.
     */
    void uiMsgHandle(byte[] msg, int len) {
        int type = msg[0];
        switch (type) {
            case CMD.PUSH_MSG_CMD_DESK_ON:
            case CMD.PUSH_MSG_CMD_DESK_OFF:
            case CMD.PUSH_MSG_CMD_RE_DEL_DESKSF:
            case CMD.PUSH_MSG_CMD_RE_ADD_DESKSF:
            case CMD.PUSH_MSG_CMD_PRESENT_DESKSF:
                EventBus.getDefault().postSticky(new DesktopEvent(type));
                break;
        }
        if (iNativeCallBack != null) {
            iNativeCallBack.nativeCallBack(msg, len);
        }
    }

    private String infoJson;

    /**
     * Treats the buffer as H.264 with a four-byte start code. If byte 4 is 0x67 (an SPS), the
     * result is true; otherwise the low five bits of byte 4 give the NAL type, and 5 (IDR) counts
     * as a keyframe. For example, 00 00 00 01 65 gives 0x65 & 0x1f = 5, so true, while a byte 4 of
     * 0x41 gives 1, so false.
     */
    public boolean checkIsIFrame(byte[] data) {
        if (data == null || data.length < 5) {
            return false;
        } else if (data[0] == 0x00 && data[1] == 0x00 && data[2] == 0x00 && data[3] == 0x01 && data[4] == 0x67) {
            return true;
        } else {
            return (data[4] & 0x1f) == 0x05;
        }
    }

    private Object Lock_infoJson = new Object();
    private boolean needClean = false;
    private Gson gson = new Gson();

    /**
     * Only frames of at least six bytes are queued. Shorter or null frames are dropped and logged
     * only when infoJson is non-null.
     */
    void pushVideo(int w, int h, int ov_cnt, boolean is_has_preview, int mypos, byte[] chn0, String infoJson) {
        scount++;
        long now = System.currentTimeMillis();
        // stemp starts at 0, so the first call logs. After a log at time T, the next one comes at
        // the first call at T+3000 ms or later.
        if (now - stemp >= 3000) {
            stemp = now;
            L.i(TAG + "->pushVideo->cnt:" + ov_cnt + " isBigVideo: w:" + w + " h:" + h + " length:" + (chn0 == null ? 0 : chn0.length) + " is_has_preview:" + is_has_preview + " Queue:" + allH264DataQueue.size());
            scount = 0;
        }

        if (ov_cnt == 0) {
            L.e("VideoPlay_Jni->pushVideo->OL::"+" pushVideo:: ov_cnt=" + ov_cnt);
        }
        if (chn0 != null && chn0.length >= 6) {
            try {
                synchronized (Lock_infoJson) {
                    // Stored before the queue check, so JSON that arrives with a dropped frame
                    // rides on the next queued frame instead of being lost.
                    if (!TextUtils.isEmpty(infoJson) && !"null".equals(infoJson) && !"0".equals(infoJson)) {
                        this.infoJson = infoJson;
                    }
                }
                // With 21 or more items queued, the flag is set. Only a keyframe clears it, not
                // the queue draining, so dropping continues until a keyframe arrives.
                if (allH264DataQueue.size() > 20) {
                    needClean = true;
                }
                if (needClean) {
                    if (checkIsIFrame(chn0)) {
                        //重新同步数据
                        needClean = false;
                    } else {
                        return;
                    }
                }

                ReceivedData h264Data = new ReceivedData();
                synchronized (Lock_infoJson) {
                    // Moves the pending JSON onto this frame and clears it, so each stored value
                    // reaches at most one frame; each handoff also vibrates for 50 ms.
                    if (!TextUtils.isEmpty(this.infoJson)) {
                        L.w(TAG + "->pushVideo->json:" + this.infoJson);
                        h264Data.infoJson = this.infoJson;
                        this.infoJson = null;
                        Vibrator vibrator = (Vibrator) SDKApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(50);
                    }
                }

                h264Data.data = chn0;
                synchronized (LOCK_curSpeakerIds) {
                    h264Data.curSpeakerIds = curSpeakerIds;
                }
                // The queue has no practical capacity limit, so put does not wait for space. Any
                // exception in this block is logged, and the frame is not queued.
                allH264DataQueue.put(h264Data);


            } catch (Exception e) {
                e.printStackTrace();
                L.e(TAG + "->pushVideo->json:-------------lost---------------e2:" + e.toString());
            }
        } else {
            if (infoJson != null)
                L.e(TAG + "->pushVideo->---------------------:" + (chn0 == null ? 0 : chn0.length) + " infoJson:" + infoJson);
        }

    }

    private long stemp = 0;
    private int scount = 0;

    public void setINativeCallBack(INativeCallBack iNativeCallBack) {
        this.iNativeCallBack = iNativeCallBack;
    }

    public void setDesktopCallBack(DesktopCallBack desktopCallBack) {
        this.desktopCallBack = desktopCallBack;
    }
}
