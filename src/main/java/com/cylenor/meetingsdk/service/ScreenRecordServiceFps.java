/*
 * Captures the device screen and streams it as H.264 desktop-share frames through QCSDK while a
 * small draggable overlay icon is shown. onStartCommand reads the projection grant and size from
 * the intent and builds the encoder and EGLRender in prepareEncoder. It then points a mirroring
 * virtual display at the render's decode surface, and each EGLRender update callback drains at
 * most one encoded buffer in startEncode. Key frames go out with the codec's sps and pps in front,
 * which startEncode saves from the output-format change. Quality events on the EventBus retune the
 * bitrate while encoding, and a quick tap on the overlay stops the service, whose onDestroy tears
 * everything down.
 */
package com.cylenor.meetingsdk.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;

import com.cylenor.meetingsdk.R;
import com.cylenor.meetingsdk.SDKApplication;
import com.cylenor.meetingsdk.desktop.glec.EGLRender;
import com.cylenor.sdk.NetCmdUtil;
import com.cylenor.sdk.QCSDK;
import com.cylenor.sdk.event.SystemEvent;
import com.cylenor.util.L;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScreenRecordServiceFps extends Service {

    /**
     * Target bitrate in bits per second, read by prepareEncoder and replaced by onSystemEventBus,
     * so a quality event received before the encoder starts sets the starting rate.
     */
    private int frame_bit = 2000000;//码率


    final private String mime_type = MediaFormat.MIMETYPE_VIDEO_AVC;

    private int resultCode;
    private Intent resultData = null;

    private MediaProjection mediaProjection = null;
    private VirtualDisplay virtualDisplay = null;
    private int mScreenWidth = 1280;
    private int mScreenHeight = 720;
    private int mScreenDensity = 1;

    private Surface surface;
    /**
     * Static so other classes can test whether the service exists: true from onCreate until
     * onDestroy, while isRecord only turns true once the virtual display has been created.
     */
    public static boolean isStarted = false;
    private boolean isRecord = false;

    private MediaCodec mEncoder;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private EGLRender eglRender;


    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View displayView;

    public ScreenRecordServiceFps() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.e("ScreenRecordService->onCreate");
        isStarted = true;
        isRecord = false;

        windowManager = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)//8.0新特性
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // The initial overlay size is the default width with height at 9/16 of it (1280 gives
        // 720); showFloatingWindow replaces both with the icon's size before the view is added.
        layoutParams.width = mScreenWidth;
        layoutParams.height = (int) (layoutParams.width * 0.5625f);
        layoutParams.x = 0;
        layoutParams.y = 0;

        // Pairs with the unregister in onDestroy; because the subscriber is sticky, a quality
        // event posted before the service started is delivered as soon as this runs.
        EventBus.getDefault().register(this);

    }


    /**
     * Frame counter for the fps log. temp starts at 0, so the first encoded buffer already passes
     * the 3000 ms test and logs 1 / 3 = 0 before the real three-second windows begin.
     */
    int count = 0;
    long temp = 0;


    /**
     * Called from the EGLRender frame callback; each call waits up to 1000 microseconds and
     * handles at most one output buffer or status code.
     */
    private void startEncode() {
        try {
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, 1000);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = mEncoder.getOutputFormat();
                L.i("output format changed.\n new format: " + newFormat.toString());
                // The key-frame branch below relies on these arrays having been filled here first.
                sps = newFormat.getByteBuffer("csd-0").array();
                pps = newFormat.getByteBuffer("csd-1").array();
                L.i("started media muxer, index=" + index);
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // No output yet, so there is a 10 ms pause before returning to the caller.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            } else if (index >= 0) {
                count++;
                // Every 3 s the count is divided by 3 for an average rate, e.g. 45 buffers in 3 s
                // logs 15.
                if (System.currentTimeMillis() - temp >= 3000) {
                    temp = System.currentTimeMillis();
                    L.i("fps", "desk-->encoder----------->count:" + count / 3);
                    count = 0;
                }
                ByteBuffer encodeData = mEncoder.getOutputBuffer(index);
                if (null != encodeData) {
                    // Limiting the buffer to offset..offset+size makes the get calls below copy
                    // exactly this frame's payload.
                    encodeData.position(mBufferInfo.offset);
                    encodeData.limit(mBufferInfo.offset + mBufferInfo.size);
                    // The test is for equality, so only buffers whose flags are exactly the
                    // key-frame bit get the parameter sets; the array is laid out as sps, pps,
                    // then frame data, and is sent with true as the key-frame marker.
                    if (mBufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {//关键帧，前面加上sps和pps
                        byte[] bytes = new byte[mBufferInfo.size + sps.length + pps.length];
                        System.arraycopy(sps, 0, bytes, 0, sps.length);
                        System.arraycopy(pps, 0, bytes, sps.length, pps.length);
                        encodeData.get(bytes, sps.length + pps.length, mBufferInfo.size);
                        if (QCSDK.getInstance(null) != null) {
                            QCSDK.getInstance(null).sendDeskFrame(bytes, true);
                        }

                    } else {//非关键帧
                        byte[] bytes = new byte[mBufferInfo.size];
                        encodeData.get(bytes, 0, mBufferInfo.size);
                        if (QCSDK.getInstance(null) != null) {
                            QCSDK.getInstance(null).sendDeskFrame(bytes, false);
                        }
                    }
                }
                // The buffer goes back to the codec so it can be reused for later output.
                mEncoder.releaseOutputBuffer(index, false);
            }
        } catch (Exception e) {

        }
    }

    private byte[] sps = null;
    private byte[] pps = null;

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void showFloatingWindow() {
        // The icon is only added when overlay permission has been granted; the user is sent to the
        // home screen whether or not it appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                displayView = layoutInflater.inflate(R.layout.float_image, null);
                displayView.setOnTouchListener(new FloatingOnTouchListener());
                ImageView imageView = displayView.findViewById(R.id.image_display_imageview);
                imageView.setImageResource(R.drawable.ic_share);
                layoutParams.width = imageView.getLayoutParams().width;
                layoutParams.height = imageView.getLayoutParams().height;
                // Places the icon in the top-right corner: x is the display width minus the icon
                // width.
                layoutParams.x = windowManager.getDefaultDisplay().getWidth() - layoutParams.width;
                layoutParams.y = 0;
                //动态设置View

                windowManager.addView(displayView, layoutParams);
            }
        }
        //设置进入home界面
        Intent home_intent = new Intent(Intent.ACTION_MAIN);
        home_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home_intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(home_intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.e("ScreenRecordService->onStartCommand");
        // A repeat start while recording is ignored, so no second overlay or encoder is created.
        if (isRecord) {
            return Service.START_NOT_STICKY;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            showFloatingWindow();
        try {
            // The caller must supply the projection grant as resultCode and resultData; width and
            // height fall back to the current fields and density to 1. If the intent is null or
            // any step fails, the exception is printed and isRecord stays false, so a later start
            // command tries again.
            resultCode = intent.getIntExtra("resultCode", -1);
            resultData = intent.getParcelableExtra("resultData");
            mScreenWidth = intent.getIntExtra("mScreenWidth", mScreenWidth);
            mScreenHeight = intent.getIntExtra("mScreenHeight", mScreenHeight);
            mScreenDensity = intent.getIntExtra("mScreenDensity", 1);

            // Marks desktop sharing as active in the SDK before capture starts; onDestroy sets it
            // back to false.
            QCSDK.getInstance(SDKApplication.getInstance())._setDeskMapStatus(true);

            prepareEncoder();
            MediaProjectionManager mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, resultData);
            // The virtual display renders into EGLRender's decode surface rather than the
            // encoder's surface, so every frame passes through EGLRender, which draws it onto the
            // encoder input surface it was given and fires the callback.
            virtualDisplay = mediaProjection.createVirtualDisplay("mediaProjection", mScreenWidth, mScreenHeight, mScreenDensity,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, eglRender.getDecodeSurface(), null, null);
            isRecord = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return Service.START_NOT_STICKY;
    }

    private void prepareEncoder() throws IOException {

        // Surface color format means frames enter through createInputSurface instead of input
        // buffers; the encoder is set to 15 fps with a key frame every 2 seconds.
        MediaFormat format = MediaFormat.createVideoFormat(mime_type, mScreenWidth, mScreenHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, frame_bit);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        mEncoder = MediaCodec.createEncoderByType(mime_type);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // createInputSurface has to come after configure and before start, which is why the
        // surface and EGLRender are set up between those two calls.
        surface = mEncoder.createInputSurface();
        eglRender = new EGLRender(surface, mScreenWidth, mScreenHeight, 15);
        eglRender.setCallBack(new EGLRender.onFrameCallBack() {
            @Override
            public void onUpdate() {
                startEncode();
            }
        });
        mEncoder.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isStarted = false;
        isRecord = false;

        EventBus.getDefault().unregister(this);

        L.e("ScreenRecordService->onDestroy");
        // The capture source is released before the encoder and render that consume it.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (windowManager != null) {
            if (displayView != null) {
                windowManager.removeView(displayView);
            }
        }
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (eglRender != null) {
            eglRender.stop();
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // After capture stops, the one-byte non-key frame is sent twice, 100 ms apart; the sleep
        // blocks the thread running onDestroy, which for a service is the main thread.
        byte[] tempbyte = new byte[1];
        QCSDK.getInstance(SDKApplication.getInstance())._setDeskMapStatus(false);
        if (QCSDK.getInstance(null) != null) {

            QCSDK.getInstance(null).sendDeskFrame(tempbyte, false);//发送空帧移除
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (QCSDK.getInstance(null) != null) {
            QCSDK.getInstance(null).sendDeskFrame(tempbyte, false);
        }
        // Stopping this service also stops BackstageService.
        stopService(new Intent(this, BackstageService.class));
        L.e("ScreenRecordService->onDestroy  room：" + SDKApplication.getInstance().room);
    }


    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSystemEventBus(SystemEvent event) {
        if (event == null)
            return;
        // The sticky event is removed once handled so it is not delivered again on the next
        // register.
        EventBus.getDefault().removeStickyEvent(event);

        if (event.type == NetCmdUtil.emMsgType_DeskQualityAdjust) {//根据qp调整码率
            try {
                int qp = event.data[0];
                L.i("ScreenRecordService->onSystemEventBus------->type:" + event.type + " qp:" + qp);
                // Maps the qp in event.data[0] to a bitrate in bits per second. For example, qp 24
                // gives 100 + 12 * 62 = 844, times 8000 = 6,752,000; qp 36 gives 100, times 8000 =
                // 800,000. A higher qp lowers the rate; above 37, where it would turn negative,
                // qp counts as 37 (304,000).
                int bitrate = 100 + (12 - (Math.min(qp, 37) - 24)) * 62;
                bitrate = bitrate * 8 * 1000;
                L.i("cap_screen: reset qp=" + qp + "newBitRate=" + bitrate / 1000 / 8);
                // The encoder is only retuned when the rate changes, through a live parameter
                // update rather than a restart; frame_bit is stored even when there is no encoder
                // yet, so prepareEncoder starts at that rate.
                if (frame_bit != bitrate) {//frame_bit需要重新设置
                    if (mEncoder != null) {
                        L.i("cap_screen: real config codec bitrate .bit=" + bitrate);
                        Bundle params = new Bundle();
                        params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
                        mEncoder.setParameters(params);
                    }
                }
                frame_bit = bitrate;
            } catch (Exception e) {
                L.e("e->" + e.toString());
            }
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    private class FloatingOnTouchListener implements View.OnTouchListener {
        private int x;
        private int y;
        private long clickTime = 0;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();
                    clickTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int nowX = (int) event.getRawX();
                    int nowY = (int) event.getRawY();
                    int movedX = nowX - x;
                    int movedY = nowY - y;
                    x = nowX;
                    y = nowY;
                    // The window moves by the change since the last event, not since the press,
                    // because x and y are reset on every move.
                    layoutParams.x = layoutParams.x + movedX;
                    layoutParams.y = layoutParams.y + movedY;

                    // 更新悬浮窗控件布局
                    windowManager.updateViewLayout(view, layoutParams);
                    break;
                case MotionEvent.ACTION_UP:
                    // Only the time from press to release is checked, so even a quick drag under
                    // 200 ms stops the service.
                    if (System.currentTimeMillis() - clickTime < 200)
                        ScreenRecordServiceFps.this.stopSelf();
                    break;
            }
            // Returning false leaves the event unconsumed.
            return false;
        }
    }
}
