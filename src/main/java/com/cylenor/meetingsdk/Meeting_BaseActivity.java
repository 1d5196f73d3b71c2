/*
 * Runs the meeting screen: it builds a video or audio stage from the shared room in
 * SDKApplication, wires the toolbar, user list and apply panels, and turns sticky EventBus events
 * into UI and media changes. Events arrive on the main thread and are mostly removed once handled,
 * so each one is acted on once. Authorization flags (isVideoAuthorize, isDeskAuthorize) and the
 * userMap kept in SDKApplication are read and written across handlers and lifecycle callbacks.
 * Lifecycle callbacks pause or resume native playback and the camera, and hand the stream to
 * BackstageService or stop it. A 20-second CountTimer and a navigation Runnable keep the toolbar
 * and the system bars hidden while the screen is idle.
 */
package com.cylenor.meetingsdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.cylenor.meetingsdk.desktop.MobileShare;
import com.cylenor.meetingsdk.entity.Meeting;
import com.cylenor.meetingsdk.entity.Users;
import com.cylenor.meetingsdk.service.BackstageService;
import com.cylenor.meetingsdk.service.KillNotificationsService;
import com.cylenor.meetingsdk.service.ScreenRecordServiceFps;
import com.cylenor.meetingsdk.widget.ApplyView;
import com.cylenor.meetingsdk.widget.AudioMeetView;
import com.cylenor.meetingsdk.widget.DesktopGLSurfaceView;
import com.cylenor.meetingsdk.widget.DesktopTexture;
import com.cylenor.meetingsdk.widget.ToolBarView;
import com.cylenor.meetingsdk.widget.UserListView;
import com.cylenor.sdk.CMD;
import com.cylenor.sdk.HeadsetPlugReceiver;
import com.cylenor.sdk.NetCmdUtil;
import com.cylenor.sdk.QCSDK;
import com.cylenor.sdk.QCUIUtil;
import com.cylenor.sdk.event.ApplyEvent;
import com.cylenor.sdk.event.DesktopAuthorizeEvent;
import com.cylenor.sdk.event.DesktopEvent;
import com.cylenor.sdk.event.EshareEvent;
import com.cylenor.sdk.event.EventUtil;
import com.cylenor.sdk.event.MicEvent;
import com.cylenor.sdk.event.SystemEvent;
import com.cylenor.sdk.event.UserEvent;
import com.cylenor.sdk.event.UserListEvent;
import com.cylenor.sdk.event.VideoAuthorizeEvent;
import com.cylenor.sdk.jni.VideoPlay_Jni;
import com.cylenor.util.AlertDialog;
import com.cylenor.util.BaseUtil;
import com.cylenor.util.ConfigUtil;
import com.cylenor.util.CountTimer;
import com.cylenor.util.L;
import com.cylenor.util.NewToast;
import com.cylenor.util.SystemAlertDialog;
import com.cylenor.util.TTS_player;
import com.cylenor.videomodule.FullVideoView;
import com.cylenor.videomodule.h264.EncoderH264CallBack;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Plain Activity base for the meeting; subclasses can reach the protected views and layout values
 * after onCreate has run initUi.
 */
public class Meeting_BaseActivity extends Activity {
    private ToolBarView toolBarView;
    protected RelativeLayout layout_desktop;
    protected RelativeLayout layout_switch_camera;
    protected RelativeLayout layout_code;
    protected TextView txt_code;
    private View layout_home;
    private UserListView userListView;
    private ApplyView applyView;
    protected FullVideoView cameraGLSurfaceView;
    private RelativeLayout layout_main;
    /**
     * Encoder size last sent by the server through emMsgType_SetVideoSize; zero means none has
     * arrived yet, and backHandler passes both values to BackstageService.
     */
    private int encoderW = 0, encoderH = 0;
    private CountTimer countTimerView;
    protected VideoPlay_Jni videoPlay_jni = null;
    protected DesktopGLSurfaceView desktopGLSurfaceView;
    protected DesktopTexture remote_desktop;
    private AudioMeetView audioMeetView;
    private AudioManager am;
    private LinearLayout layout_from_desk;
    /**
     * Desktop mic-input mode; -1 makes the desktop-setting menu read the mode from the desktop
     * view once and click the matching label.
     */
    private int micinput = -1;
    private TextView txt_lab_3_1, txt_lab_3_2;
    Drawable drawable_check;
    /**
     * Filled in onCreate and used to size every 16:9 surface as screenWidth by screenWidth * 9 /
     * 16.
     */
    protected int screenWidth, screenheight;

    /**
     * Binding exists only to learn that KillNotificationsService is up; on connect the service is
     * also started, so it outlives the binding that onDestroy removes.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Drops any pending backHandler message, so a connection made just after onStop does
            // not hand the stream to BackstageService.
            backHandler.removeMessages(0);
            L.e("ServiceConnection->onServiceConnected->KillNotificationsService");
            startService(new Intent(Meeting_BaseActivity.this, KillNotificationsService.class));
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            L.e("ServiceConnection->onServiceConnected->KillNotificationsService");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch that only brought an existing task forward closes itself at once; onDestroy
        // checks the same flag and skips teardown, so the running meeting's state is untouched.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }


        L.i("Meeting_BaseActivity--------onCreate----------room:" + SDKApplication.getInstance().room);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_meeting);
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        layout_desktop = findViewById(R.id.layout_desktop);
        layout_code = findViewById(R.id.layout_code);
        L.e("hideTools->isCloseToolbar:" + ConfigUtil.getInstance().isCloseToolbar());

        L.i("screenSize: " + screenWidth + "X" + screenheight + " isCloseToolbar:"
                + ConfigUtil.getInstance().isCloseToolbar());

        // 获取屏幕尺寸
        DisplayMetrics metrics = new DisplayMetrics();
        // The real metrics are overwritten a few lines down by getWidth/getHeight, so all later
        // layouts use the default display's size as those calls report it.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenheight = metrics.heightPixels;
        WindowManager wm = this.getWindowManager();
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenheight = wm.getDefaultDisplay().getHeight();

        // The room must be set before this Activity starts; without it the screen shows an error
        // toast and closes before any view, service or EventBus registration is made.
        if (SDKApplication.getInstance().room == null) {
            L.e("---Meeting_BaseActivity-----onCreate----------初始化参数错误");
            NewToast.makeText(this, "初始化参数错误", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        L.e("mediaType:" + SDKApplication.getInstance().room.mediaType);
        L.e("isWatch:" + SDKApplication.getInstance().room.isWatch);
        L.e("autoConnection:" + SDKApplication.getInstance().room.autoConnection);
        L.e("autoCamera:" + SDKApplication.getInstance().room.autoCamera);
        layout_main = findViewById(R.id.layout_main);
        txt_code = findViewById(R.id.txt_code);
        // The displayed meeting code drops the first three characters of meetingCode, so a
        // 12-character code shows its last 9; a code shorter than 3 throws
        // StringIndexOutOfBoundsException here.
        txt_code.setText("会议号：" + (SDKApplication.getInstance().room.meetingCode.substring(3, SDKApplication.getInstance().room.meetingCode.length())));
        videoPlay_jni = VideoPlay_Jni.getInstance();
        // The native player is sized to the screen and given the asset manager before any video
        // view is created in initUi.
        videoPlay_jni.native_init(screenWidth, screenheight, getResources().getAssets());

        // Immersive flags are set once here; navigation_runnable reapplies them later when the
        // system bars come back.
        getWindow().getDecorView().setSystemUiVisibility(landscapeFlags);//设置系统UI元素行为
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//设置横屏显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Volume keys control the voice-call stream, matching what onKeyDown adjusts by hand.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        headsetPlugReceiver = new HeadsetPlugReceiver(this);
        initUi();
        TTS_player.getInstance(this);

        // Hides the toolbar after 20 seconds with a 1-second tick, unless the config keeps the
        // toolbar closed; touches cancel and restart it through dispatchTouchEvent and showTools.
        countTimerView = new CountTimer(20000, 1000, new CountTimer.ICountTimerCallback() {
            @Override
            public void onFinish() {
                if (toolBarView == null) return;
                if (ConfigUtil.getInstance().isCloseToolbar()) return;//隐藏工具条
                hideTools();
            }
        });
        countTimerView.start();
        // Registering delivers any sticky events at once, so this must follow initUi: the handlers
        // use toolBarView, userListView and the other views without a null check.
        EventBus.getDefault().register(this);
        // BIND_AUTO_CREATE creates the service if needed; the connection callback then starts it
        // explicitly.
        bindService(new Intent(this, KillNotificationsService.class), mConnection, Context.BIND_AUTO_CREATE);
        // On the box device the bar-hiding Runnable is scheduled only for the older model; every
        // other device always gets it after 1 second.
        if (SDKApplication.getInstance().isFishBox) {
            if (SDKApplication.getInstance().isOldFishBox) {
                navigation_handler.removeCallbacks(navigation_runnable);
                navigation_handler.postDelayed(navigation_runnable, 1000);
            }
        } else {
            navigation_handler.removeCallbacks(navigation_runnable);
            navigation_handler.postDelayed(navigation_runnable, 1000);
        }
    }

    /**
     * Synchronized on the Activity and then on camera_lock, so an open cannot overlap a close made
     * from the toolbar callback. The result callback may come off the main thread, so the toast is
     * posted through runOnUiThread.
     */
    private synchronized void openCamera() {

        if (cameraGLSurfaceView != null) {
            com.cylenor.videomodule.util.L.i("Meeting_BaseActivity-->openCamera\n" + Log.getStackTraceString(new Throwable()));
            final long time = System.currentTimeMillis();
            L.i("Meeting_BaseActivity-->openCamera->cameraGLSurfaceView is null=" + (cameraGLSurfaceView == null) + " --delayMillis:");
            synchronized (camera_lock) {
                cameraGLSurfaceView.openCamera(new FullVideoView.OpenCameraCallback() {
                    @Override
                    public void OpenCameraResult(String msg) {
                        L.e("OpenCameraResult---------dif:" + (System.currentTimeMillis() - time));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty message from FullVideoView means the camera opened; any
                                // other text is the failure reason and is shown as is.
                                if (TextUtils.isEmpty(msg)) {
                                    Toast.makeText(getApplication(), "打开摄像头成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }
                });
            }
        }
        // The USB receiver is created and registered only once, on the first openCamera; onDestroy
        // unregisters it.
        if (usbBroadcastReceiver == null) {
            usbBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    switch (intent.getAction()) {
                        case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                            Toast.makeText(context, "usb attached:info=" + intent.getExtras(), Toast.LENGTH_LONG).show();
                            Log.i("usbCamera", "attached-intent:" + intent.getExtras().toString());

                            break;
                        case UsbManager.ACTION_USB_DEVICE_DETACHED:
                            Toast.makeText(context, "usb detached", Toast.LENGTH_LONG).show();
                            Log.i("usbCamera", "detached-intent:" + intent);

                            break;
                    }
                    // After each attach or detach, checks /dev/videoN for every index below the
                    // camera count and logs whether the node exists; a failing check stops the
                    // loop early.
                    int cameraCnt = Camera.getNumberOfCameras();
                    for (int i = 0; i < cameraCnt; i++) {
                        try {
                            File file = new File("/dev/video" + i);
                            boolean exists = file.exists();
                            L.i("Meeting_BaseActivity->usbBroadcastReceiver------->i:" + i + " exists:" + exists);
                        } catch (Exception e) {
                            break;
                        }
                    }

                    L.i("Meeting_BaseActivity->usbBroadcastReceiver------->cameraCnt:" + cameraCnt);
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(usbBroadcastReceiver, filter);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMicEventBus(MicEvent event) {
        L.i("Meeting_BaseActivity->onMicEventBus------->type:" + event.state);
        if (event == null) return;
        if (event.state == MicEvent.state_change) {
            if (desktopGLSurfaceView != null) {
                desktopGLSurfaceView.setMicInput(event.value);
            }
        }

    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onApplyEventBus(ApplyEvent event) {
        if (event == null) return;
        EventBus.getDefault().removeStickyEvent(event);
        if (event.users != null) {
            L.i("Meeting_BaseActivity->onApplyEventBus------->type:" + event.type + " room.uid:" + SDKApplication.getInstance().room.uid + " uid:" + event.users.id + " line_state" + event.users.line_state + " desk_state:" + event.users.desk_state);
            if (event.users.id == SDKApplication.getInstance().room.uid) {//修改自己
                switch (event.type) {
                    case ApplyEvent.APPLY_VIDEO_OFF:
                        toolBarView.switchMic(1);
                        break;
                    case ApplyEvent.APPLY_DESK_ON:
                        toolBarView.switchDesktop(2);
                        break;
                    case ApplyEvent.APPLY_VIDEO_ON:
                        toolBarView.switchMic(2);
                        break;
                    case ApplyEvent.APPLY_DESK_OFF:
                        toolBarView.switchDesktop(1);
                        break;
                    case ApplyEvent.APPLY_MIC_ON:
                        toolBarView.switchMic(3);
                        break;
                    case ApplyEvent.APPLY_MIC_OFF:
                        toolBarView.switchMic(4);
                        break;
                    // ALL_MIC_ON and ALL_MIC_OFF do not change the toolbar directly; they ask the
                    // SDK to turn this user's audio on or off.
                    case ApplyEvent.ALL_MIC_ON:
                        QCSDK.getInstance(this).liveShowApplyAudio(SDKApplication.getInstance().room.uid, true);
                        break;
                    case ApplyEvent.ALL_MIC_OFF:
                        QCSDK.getInstance(this).liveShowApplyAudio(SDKApplication.getInstance().room.uid, false);
                        break;
                }
            }
            if (!SDKApplication.getInstance().room.isWatch) {
                if (applyView != null)
                    applyView.onApplyEventBus(event);
            }
            if (userListView != null)
                userListView.notifyDataSetChanged();
        } else {
            L.i("Meeting_BaseActivity->onApplyEventBus------->user is null");
        }
        // The toolbar dot is refreshed even when the event carried no user.
        if (toolBarView != null)
            toolBarView.updateToolBarDot();
    }

    /**
     * Guards FullVideoView open and close calls, which may be made from different callbacks.
     */
    Object camera_lock = new Object();

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSystemEventBus(final SystemEvent event) {
        if (event == null || isExit) return;
        switch (event.type) {
            case NetCmdUtil.emMsgType_SendSpeed:
            case NetCmdUtil.emMsgType_CurSpeakerIdInfo:
                break;
            default:
                L.i("Meeting_BaseActivity->onSystemEventBus------->type:" + event.type);
                if (SystemAlertDialog.getInstance(this).onSystemEventBus(event)) {
                    isExit = true;
                    break;
                }
        }
        // Removal happens even for the exit case, and the second switch still runs for this event.
        EventBus.getDefault().removeStickyEvent(event);


        switch (event.type) {
            case NetCmdUtil.emMsgType_SetVideoSize://设置视频大小
                // Data holds width at byte offset 0 and height at offset 4, read with
                // QCUIUtil.byteToint.
                encoderW = QCUIUtil.byteToint(event.data, 0);
                encoderH = QCUIUtil.byteToint(event.data, 4);
                L.e("Meeting_BaseActivity->emMsgType_SetVideoSize->encoderW:" + encoderW + " encoderH:" + encoderH);
                // A zero width or height falls back to 640x360, so the encoder is never set to a
                // zero dimension.
                if (encoderW == 0 || encoderH == 0) {
                    encoderW = 640;
                    encoderH = 360;
                }
                if (cameraGLSurfaceView != null)
                    cameraGLSurfaceView.adjustCodecSize(encoderW, encoderH);
                break;
            // On relogin, a voice prompt plays, the user map is trimmed and the echo path is
            // switched again for an authorized speaker with audio on.
            case NetCmdUtil.emMsgType_ReLogin://重新登录
                L.w("--------------------emMsgType_ReLogin---------------------------\n \n \n \n");
                TTS_player tts = TTS_player.getInstance(Meeting_BaseActivity.this);
                tts.play(2);

                // After relogin the map keeps only this client's own entry, if it has one, keyed by
                // its routerId as a string. Other users are expected to be re-sent by the server.
                // The lock keeps other holders of LOCK_USER from seeing a half-cleared map.
                synchronized (SDKApplication.getInstance().LOCK_USER) {
                    Users my = SDKApplication.getInstance().userMap.get(SDKApplication.getInstance().room.routerId + "");
                    SDKApplication.getInstance().userMap.clear();
                    if (my != null) {
                        SDKApplication.getInstance().userMap.put(my.routerId + "", my);
                    }
                }
                if (SDKApplication.getInstance().isVideoAuthorize && !SDKApplication.getInstance().audio_Off) {
                    HeadsetPlugReceiver.switchEcho();
                }
                toolBarView.updateToolBarDot();
                // If emMsgType_ReloginSyncInfoEnd does not remove message 0 within 2 seconds,
                // reloginTimeOut posts a sticky network-disconnect event.
                reloginTimeOut.sendEmptyMessageDelayed(0, 2000);
                break;
            case NetCmdUtil.emMsgType_ReloginSyncInfoEnd://重新登录同步信息结束

                L.w("Meeting_BaseActivity>--------------------emMsgType_ReloginSyncInfoEnd---------------------------\n \n \n \n");
                // Sync finished in time, so the pending disconnect is cancelled before the echo
                // path is restored.
                reloginTimeOut.removeMessages(0);

                if (SDKApplication.getInstance().isVideoAuthorize && !SDKApplication.getInstance().audio_Off) {
                    try {
                        L.i("Meeting_BaseActivity->switchAudioMode from relogin");
                        HeadsetPlugReceiver.switchEcho();
                    } catch (Exception e) {

                    }
                }
                break;
            case NetCmdUtil.emMsgType_DeskQualityAdjust:
                if (desktopGLSurfaceView != null) {
                    // The first data byte is passed as the desktop encoder's QP value.
                    desktopGLSurfaceView.adjustDeskEncQp(event.data[0]);
                }
                break;
            case NetCmdUtil.emMsgType_SendSpeed:
                try {
                    // The packed int holds the bitrate in its low 16 bits and a resolution level
                    // in bits 16 to 23; for 0x02030400 that gives bitrate 1024 and level 3.
                    int temp = QCUIUtil.byteToint(event.data, 0);
                    int res = (temp >> 16) & 0xFF;
                    int res1 = (temp >> 24) & 0xFF;
                    int bitrates = temp & 0xFFFF;
                    //动态调整摄像头的编码参数
                    if (cameraGLSurfaceView != null) {
                        cameraGLSurfaceView.adjustCodecParameter(bitrates, res);
                    }
                } catch (Exception e) {

                }
                break;
            case NetCmdUtil.emMsgType_CurSpeakerIdInfo://扬声器检测结果
                // Both the video view and the audio view read the same speaker id list from the
                // native player; only the one that exists is updated.
                if (cameraGLSurfaceView != null)
                    cameraGLSurfaceView.adjustSpeakerChange(VideoPlay_Jni.getInstance().getCurSpeakerIds());
                if (audioMeetView != null)
                    audioMeetView.adjustSpeakerChange(VideoPlay_Jni.getInstance().getCurSpeakerIds());
                break;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public synchronized void onVideoAuthorizeEventBus(VideoAuthorizeEvent event) {
        L.e("Meeting_BaseActivity->onAuthorizeEventBus->" + new Gson().toJson(event));
        EventBus.getDefault().removeStickyEvent(event);
        if (event == null || isExit) return;

        // Looks the user up by routerId, id or number; an unknown user ends handling without
        // refreshing the list or toolbar.
        Users users = SDKApplication.getInstance().getUser(event.routerId, event.id, event.number);
        if (users == null) {
            L.i("Meeting_BaseActivity->onAuthorizeEventBus--->not find user by routerId:" + event.routerId + " id:" + event.id + " number:" + event.number);
            return;
        }
        if (event.isAuthorize && !SDKApplication.getInstance().room.isWatch && applyView != null) {
            applyView.onApplyEventBus(new ApplyEvent(1, users));
        }
        if (users.id == SDKApplication.getInstance().room.uid) {

            if (event.isAuthorize) {
                // A repeated grant returns here, so preview, audio and toolbar are not
                // re-initialized and the list is not refreshed.
                if (SDKApplication.getInstance().isVideoAuthorize) {
                    L.e("--------------------------\n");
                    L.e("----------开启直播(已授权跳过)----------------");
                    L.e("--------------------------\n");
                    return;
                }
                L.e("--------------------------\n");
                L.e("----------开启直播----------------");
                L.e("--------------------------\n");
                // Granting starts the camera preview, marks this client authorized and requests
                // audio in the same step.
                int cameraCnt = Camera.getNumberOfCameras();
                QCSDK.getInstance(null)._setPreviewStatus(true);
                SDKApplication.getInstance().isVideoAuthorize = true;
                Toast.makeText(this, "已获取发言权限", Toast.LENGTH_LONG).show();
                QCSDK.getInstance(this).liveShowApplyAudio(SDKApplication.getInstance().room.uid, true);//申请音频
                toolBarView.switchAuthorize(true);
                // The switch-camera button appears only in video meetings with more than one
                // camera and not on the older box model.
                if (SDKApplication.getInstance().room.mediaType == Meeting.MEDIATYPE_VIDEO) {
                    if (cameraCnt > 1 && !SDKApplication.getInstance().isOldFishBox) {
                        layout_switch_camera.setVisibility(View.VISIBLE);
                    } else {
                        layout_switch_camera.setVisibility(View.GONE);
                    }
                }
            } else {
                // On revoke, a running screen share is stopped through a sticky DesktopEvent
                // before preview and the flag are cleared, and the local mic state is reset to 0.
                layout_switch_camera.setVisibility(View.GONE);
                if (SDKApplication.getInstance().isVideoAuthorize) {
                    Toast.makeText(this, "已失去发言权限", Toast.LENGTH_LONG).show();
                }
                L.e("--------------------------\n");
                L.e("----------结束直播----------------");
                L.e("--------------------------\n");
                if (SDKApplication.getInstance().isDeskAuthorize) {
                    EventBus.getDefault().postSticky(new DesktopEvent(DesktopEvent.DESKTOP_SEND_STOP));
                }
                QCSDK.getInstance(null)._setPreviewStatus(false);
                SDKApplication.getInstance().isVideoAuthorize = false;
                toolBarView.switchAuthorize(false);
                users.mic_state = 0;
            }
        }
        userListView.notifyDataSetChanged();
        toolBarView.updateToolBarDot();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public synchronized void onDesktopAuthorizeEventBus(DesktopAuthorizeEvent event) {
        L.e("Meeting_BaseActivity->onAuthorizeEventBus->" + new Gson().toJson(event));
        EventBus.getDefault().removeStickyEvent(event);
        if (event == null || isExit) return;
        Users users = SDKApplication.getInstance().getUser(event.routerId, event.id, event.number);
        if (users == null) {
            L.i("Meeting_BaseActivity->onAuthorizeEventBus--->not find user by routerId:" + event.routerId + " id:" + event.id + " number:" + event.number);
            return;
        }
        setShowSurfaceFullscreen(true);
        if (layout_desktop.getChildCount() > 0) {
            layout_desktop.removeAllViews();
        }
        if (desktopGLSurfaceView != null) {
            desktopGLSurfaceView.unInit();
            desktopGLSurfaceView = null;
        }
        if (remote_desktop != null) {
            remote_desktop = null;
        }
        // Only a grant naming this client's own id gives desk rights. A grant to anyone else, or a
        // revoke, takes them away, and an active share is stopped through a sticky DesktopEvent.
        if (event.isAuthorize && event.id == SDKApplication.getInstance().room.uid) {//修改自己

            SDKApplication.getInstance().isDeskAuthorize = true;
            L.w("-------my deskauth on----------------");
            Toast.makeText(this, "已获取屏幕共享权限", Toast.LENGTH_LONG).show();
            toolBarView.switchDesktop(3);
        } else {
            L.w("-------other deskauth on----------------");
            if (SDKApplication.getInstance().isDeskAuthorize) {
                Toast.makeText(this, "已失去屏幕共享权限", Toast.LENGTH_LONG).show();
                EventBus.getDefault().postSticky(new DesktopEvent(DesktopEvent.DESKTOP_SEND_STOP));
            }
            SDKApplication.getInstance().isDeskAuthorize = false;
            // Without desk rights the desktop button state depends on whether this client still
            // has speaking rights.
            if (SDKApplication.getInstance().isVideoAuthorize) {
                toolBarView.switchDesktop(1);
            } else {
                toolBarView.switchDesktop(0);
            }
        }
        userListView.notifyDataSetChanged();
        toolBarView.updateToolBarDot();
    }


    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onUserEventBus(UserEvent event) {
        L.w("Meeting_BaseActivity->onUserEventBus--->type:" + event.type + " user:" + event.user + " number:" + event.number + " routerId:" + event.routerId + " state:" + event.state);

        if (event == null || isExit) return;
        EventBus.getDefault().removeStickyEvent(event);


        if (userListView != null)
            userListView.onUserEventBus(event);
        toolBarView.updateToolBarDot();
    }

    /**
     * The desk-type button is shown only when the video is not full screen. A change of mode
     * resets its tag to null and its icon to the show state, so onClick treats the stage as
     * visible again.
     */
    public void setShowSurfaceFullscreen(boolean isFullscreen) {
        L.i("Meeting_BaseActivity->setShowSurfaceFullscreen->:" + isFullscreen + " " + Log.getStackTraceString(new Throwable()));

        L.i("Meeting_BaseActivity->setShowSurfaceFullscreen->isFullscreen:" + isFullscreen + " cameraGLSurfaceView:"
                + (cameraGLSurfaceView == null ? "null" : cameraGLSurfaceView.getFullscreen()));
        View layout_desk_type = findViewById(R.id.layout_desk_type);
        if (isFullscreen) {
            layout_desk_type.setVisibility(View.GONE);
        } else {
            layout_desk_type.setVisibility(View.VISIBLE);
        }

        if (cameraGLSurfaceView != null && cameraGLSurfaceView.getFullscreen() != isFullscreen) {
            cameraGLSurfaceView.setFullscreen(isFullscreen);
            layout_desk_type.setTag(null);
            ((ImageView) findViewById(R.id.img_desk_type)).setImageResource(R.drawable.hide_window_show);
        }

        if (audioMeetView != null && audioMeetView.getFullscreen() != isFullscreen) {
            audioMeetView.setFullscreen(isFullscreen);
            layout_desk_type.setTag(null);
            ((ImageView) findViewById(R.id.img_desk_type)).setImageResource(R.drawable.hide_window_show);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        L.i("Meeting_BaseActivity onActivityResult->requestCode:" + requestCode + " resultCode:" + resultCode);
        if (requestCode == 3389 && resultCode == RESULT_OK) {
            if ("Xiaomi".equals(Build.BRAND)) {
                Intent xiaomiBackGroundIntent = new Intent();
                xiaomiBackGroundIntent.setAction("miui.intent.action.APP_PERM_EDITOR");
                xiaomiBackGroundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                xiaomiBackGroundIntent.putExtra("extra_pkgname", getPackageName());
                startActivityForResult(xiaomiBackGroundIntent, 7788);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    toolBarView.findViewById(R.id.layout_desktop).callOnClick();
                    return;
                }
            } else {
                Toast.makeText(getApplication(), "版本小于6.0禁用桌面功能", Toast.LENGTH_SHORT).show();
            }
        }
        // Every other result, including the screen-capture request, goes to MobileShare.
        MobileShare.getInstance(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        L.i("Meeting_BaseActivity enter onStart->camera_Off:" + SDKApplication.getInstance().camera_Off);
        backHandler.removeMessages(0);
        float scale = getResources().getDisplayMetrics().density;
        float temp = getResources().getDimension(R.dimen.toobar_width);
        L.e("----------onStart----------------" + "scale:" + scale + "-----------------getDimension:" + temp + "-----------------getDimensionPixelSize:" + BaseUtil.px2dip(this, temp) + "-----------------getDimensionPixelOffset:" + BaseUtil.dip2px(this, temp));
        if (SDKApplication.getInstance().room == null) {
            finish();
            return;
        }
        // Playback resumes here and pauses in onStop.
        if (videoPlay_jni != null)
            videoPlay_jni.native_is_pause(false);

        // On the box the screen-record service is left running; on other devices it is stopped
        // when the screen returns.
        if (!SDKApplication.getInstance().isFishBox) {
            if (ScreenRecordServiceFps.isStarted) {
                stopService(new Intent(this, ScreenRecordServiceFps.class));
            }
        }
        if (BackstageService.isStarted) {
            stopService(new Intent(this, BackstageService.class));
        }
        L.i("isVideoAuthorize:" + SDKApplication.getInstance().isVideoAuthorize + " audio_Off:" + SDKApplication.getInstance().audio_Off + " camera_Off:" + SDKApplication.getInstance().camera_Off);
        // An authorized speaker gets the echo path back unless audio is off, and the camera unless
        // camera_Off is set.
        if (SDKApplication.getInstance().isVideoAuthorize) {
            if (!SDKApplication.getInstance().audio_Off) {
                try {
                    HeadsetPlugReceiver.switchEcho();
                } catch (Exception e) {

                }
            }
            if (!SDKApplication.getInstance().camera_Off) {
                openCamera();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isExit) {
            if (cameraGLSurfaceView != null) {
                cameraGLSurfaceView.onStop();
            }
            L.i("Meeting_BaseActivity enter onStop");
            if (videoPlay_jni != null)
                videoPlay_jni.native_is_pause(true);
            if (SDKApplication.getInstance().isVideoAuthorize) {
                // Posted rather than run directly, so a quick onStart or a service connection can
                // remove message 0 before BackstageService starts.
                backHandler.sendEmptyMessageDelayed(0, 0);
            }
        }
    }

    @Override
    public void finish() {
        // 去掉Activity关闭时的转场动画
        overridePendingTransition(0, 0);
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.i("--------onPause----------");
        if (SDKApplication.getInstance().isFishBox) {
            if (SDKApplication.getInstance().isOldFishBox) {
                navigation_handler.removeCallbacks(navigation_runnable);
                navigation_handler.postDelayed(navigation_runnable, 3000);
            }
        } else {
            navigation_handler.removeCallbacks(navigation_runnable);
            navigation_handler.postDelayed(navigation_runnable, 3000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        L.i("--------onPause----------");
        if (countTimerView != null)
            countTimerView.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        L.i("--------onDestroy----------");
        // An instance that only brought the running meeting forward set nothing up, and the
        // meeting's shared state belongs to the running one.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            return;
        }
        SDKApplication.getInstance().userMap.clear();
        VideoPlay_Jni.getInstance().allH264DataQueue.clear();
        EventUtil.getInstance().messageReissueQueue.clear();
        // Unregistering here pairs with the register in onCreate; the early return above covers
        // the instance that never registered.
        EventBus.getDefault().unregister(this);
        if (desktopGLSurfaceView != null) {
            // On the box the local desktop sender is stopped before the reference is dropped.
            if (SDKApplication.getInstance().isFishBox) {
                desktopGLSurfaceView.deskSendCtrl(false);
            }
            desktopGLSurfaceView = null;
        }
        if (headsetPlugReceiver != null) {
            headsetPlugReceiver.onDestroy();
            headsetPlugReceiver = null;
        }
        if (countTimerView != null) {
            countTimerView.cancel();
            countTimerView = null;
        }
        if (cameraGLSurfaceView != null) {
            cameraGLSurfaceView.destroy();
            cameraGLSurfaceView = null;
        }
        // Unregister and unbind sit in empty catch blocks, so a receiver or binding that is
        // already gone does not stop the rest of the teardown.
        if (usbBroadcastReceiver != null) {
            try {
                unregisterReceiver(usbBroadcastReceiver);
                usbBroadcastReceiver = null;
            } catch (Exception e) {

            }
        }
        try {
            if (mConnection != null) {
                unbindService(mConnection);
                mConnection = null;
            }
        } catch (Exception e) {

        }
        // The same pair of calls ends the meeting from the back-press confirm dialog.
        SystemAlertDialog.getInstance(this);
        SystemAlertDialog.exit();
    }

    /**
     * Fires only when relogin sync does not finish within 2 seconds, and reports it as a network
     * disconnect.
     */
    private Handler reloginTimeOut = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            EventBus.getDefault().postSticky(new SystemEvent(SystemEvent.CMD_NetDisconnect));
        }
    };

    /**
     * Builds the stage at child index 1 of layout_main, then wires the toolbar, user list, apply
     * view and desktop mic-input menu. Runs once from onCreate before EventBus registration.
     */
    protected void initUi() {
        if (SDKApplication.getInstance().room.mediaType == Meeting.MEDIATYPE_AUDIO) {//音频会议
            Users compere = SDKApplication.getInstance().getUser(null, SDKApplication.getInstance().room.compereId, null);
            // An audio meeting shows the compere's name, or an empty string when the compere is
            // not in the user map, with the room title.
            audioMeetView = new AudioMeetView(this, compere != null ? compere.name : "", SDKApplication.getInstance().room.title);
            RelativeLayout.LayoutParams sparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            sparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            sparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            audioMeetView.setLayoutParams(sparams);
            layout_main.addView(audioMeetView, 1);
        } else {
            // A video meeting renders from the native player's shared H.264 queue and sends each
            // encoded frame to the SDK.
            cameraGLSurfaceView = new FullVideoView(this, SDKApplication.getInstance().room.uname, VideoPlay_Jni.getInstance().allH264DataQueue);
            cameraGLSurfaceView.setEncoderH264CallBack(new EncoderH264CallBack() {
                long temp = 0;
                int count = 0;

                @Override
                public void encoderSuccess(byte[] data, boolean isKeyFrame) {
                    // Logs average fps over windows of at least 3 seconds: 75 frames counted in a
                    // 3-second window logs 25.
                    count++;
                    if (System.currentTimeMillis() - temp >= 3000) {
                        temp = System.currentTimeMillis();
                        L.i("fps", "encoderSuccess----------->count:" + count / 3);
                        count = 0;
                    }

                    QCSDK.getInstance(null).sendCameraFrame(data, isKeyFrame);
                }
            });
            // Applies an encoder size already received; a size that arrives later is applied from
            // onSystemEventBus.
            if (encoderW != 0 && encoderH != 0)
                cameraGLSurfaceView.adjustCodecSize(encoderW, encoderH);


            L.i("Meeting_BaseActivity->initUi->OnDoubleTapCallback add " + SDKApplication.getInstance().room.isWatch);

            // Only hosts (not isWatch) can double-tap a video to change its zoom.
            if (!SDKApplication.getInstance().room.isWatch) {
                cameraGLSurfaceView.setOnDoubleTap(new FullVideoView.OnDoubleTap() {
                    @Override
                    public void OnDoubleTapCallback(int id, boolean isFirst, int type) {//id,是否第一
                        L.i("Meeting_BaseActivity->initUi->OnDoubleTapCallback----------->id:" + id + " isFirst:" + isFirst + " type:" + type);
                        Users users = SDKApplication.getInstance().getUser(id, null, null);
                        if (users == null) {
                            Toast.makeText(getApplication(), "读取用户信息失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Mode is 1 for type 0 or a tap on a non-first video; only a non-zero type
                        // on the first video gives mode 0.
                        byte mode = 0;
                        if (type == 0) {
                            mode = 1;
                        } else {
                            if (isFirst) {
                                mode = 0;
                            } else {
                                mode = 1;
                            }
                        }
                        L.e("Meeting_BaseActivity->initUi->OnDoubleTapCallback----------->id:" + id + " isFirst:" + isFirst + " type from " + type + " to mode:" + mode);
                        // The user id is sent zero-padded to 11 digits, so id 42 becomes
                        // "00000000042".
                        QCSDK.getInstance(Meeting_BaseActivity.this)._ZoomUserVideoSize(String.format("%011d", users.id), 0, 0, mode);

                    }
                });
            }
            // The stage is full width and 16:9 tall, centered vertically: width 1920 gives height
            // 1080.
            RelativeLayout.LayoutParams sparams = new RelativeLayout.LayoutParams(screenWidth, (int) (screenWidth * 9f / 16));
            sparams.addRule(RelativeLayout.CENTER_VERTICAL);
            cameraGLSurfaceView.setLayoutParams(sparams);
            layout_main.addView(cameraGLSurfaceView, 1);
        }


        toolBarView = findViewById(R.id.toolBarView);
        toolBarView.bringToFront();
        toolBarView.setCameraSwitchCallback(new ToolBarView.CameraSwitchCallback() {
            @Override
            public void switchCamera(boolean isOn) {
                // Without the camera permission any request is treated as a request to turn the
                // camera off.
                if (ContextCompat.checkSelfPermission(Meeting_BaseActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    isOn = false;
                }
                if (isOn) {
                    openCamera();
                } else {
                    // An authorized speaker's camera is only paused, so it can resume at once;
                    // otherwise it is closed under camera_lock, and any exception is swallowed.
                    if (SDKApplication.getInstance().isVideoAuthorize) {
                        if (cameraGLSurfaceView != null) {
                            cameraGLSurfaceView.pauseCamera(true);
                        }
                    } else {
                        if (cameraGLSurfaceView != null) {
                            try {
                                synchronized (camera_lock) {
                                    cameraGLSurfaceView.closeCamera();
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }
        });
        layout_home = findViewById(R.id.layout_home);
        // The home button is shown only on the box device.
        if (!SDKApplication.getInstance().isFishBox) {
            layout_home.setVisibility(View.GONE);
        }
        applyView = findViewById(R.id.applyView);
        applyView.bringToFront();
        final RelativeLayout layout_code = findViewById(R.id.layout_code);
        userListView = findViewById(R.id.userListView);
        // While the user list is open the meeting-code label is hidden, but only when the toolbar
        // is showing, so a hidden toolbar's state is not undone.
        userListView.setVisibilityCallback(new UserListView.VisibilityCallback() {
            @Override
            public void setVisibility(int state) {
                if (state == View.VISIBLE) {
                    if (!isToolsHide) {
                        layout_code.setVisibility(View.GONE);
                    }
                    toolBarView.setListButtonBG(true);
                } else {
                    if (!isToolsHide) {
                        layout_code.setVisibility(View.VISIBLE);
                    }
                    toolBarView.setListButtonBG(false);
                }
            }
        });

        // When the system bars reappear, they are hidden again after 3 seconds.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {

                navigation_handler.removeCallbacks(navigation_runnable);
                navigation_handler.postDelayed(navigation_runnable, 3000);
            }
        });

        layout_switch_camera = findViewById(R.id.layout_switch_camera);
        layout_from_desk = findViewById(R.id.layout_from_desk);
        // The config value is the default and an intent extra "micinput" overrides it.
        micinput = ConfigUtil.getInstance().getMicinput();
        micinput = getIntent().getIntExtra("micinput", micinput);
        txt_lab_3_1 = findViewById(R.id.txt_lab_3_1);
        txt_lab_3_2 = findViewById(R.id.txt_lab_3_2);
        // setCompoundDrawables uses the drawable's own bounds, so they are set once here to its
        // minimum size.
        drawable_check = getResources().getDrawable(R.drawable.ic_check);
        drawable_check.setBounds(0, 0, drawable_check.getMinimumWidth(), drawable_check.getMinimumHeight());
        View.OnClickListener itemOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.img_from_desk_x) {
                    layout_from_desk.setVisibility(View.GONE);
                    layout_from_desk.setTag(null);
                    ((ImageView) findViewById(R.id.img_up)).setImageResource(R.drawable.triangle_small_up);
                } else if (id == R.id.txt_lab_3_1) {
                    // The chosen label gets the highlight color and a check mark, the other is
                    // reset, and a sticky MicEvent tells the desktop sender the new mode.
                    txt_lab_3_1.setTextColor(0xff1e476a);
                    txt_lab_3_1.setCompoundDrawables(null, null, drawable_check, null);
                    txt_lab_3_2.setTextColor(0xff08141e);
                    txt_lab_3_2.setCompoundDrawables(null, null, null, null);
                    EventBus.getDefault().postSticky(new MicEvent(MicEvent.state_change, MicEvent.INPUT_BOTH));
                } else if (id == R.id.txt_lab_3_2) {
                    txt_lab_3_1.setTextColor(0xff08141e);
                    txt_lab_3_1.setCompoundDrawables(null, null, null, null);
                    txt_lab_3_2.setTextColor(0xff1e476a);
                    txt_lab_3_2.setCompoundDrawables(null, null, drawable_check, null);
                    EventBus.getDefault().postSticky(new MicEvent(MicEvent.state_change, MicEvent.INPUT_MIC));
                }
            }
        };
        findViewById(R.id.img_from_desk_x).setOnClickListener(itemOnClick);
        txt_lab_3_1.setOnClickListener(itemOnClick);
        txt_lab_3_2.setOnClickListener(itemOnClick);

        // Invites are hidden on the box device.
        if (SDKApplication.getInstance().isFishBox) {
            findViewById(R.id.layout_invite).setVisibility(View.GONE);
        }

    }

    /**
     * Set when the meeting is ending; event handlers and onStop check it to stop further work.
     */
    private boolean isExit = false;

    /**
     * Every click goes to the toolbar first, then this Activity handles its own buttons by view
     * id.
     */
    public void onClick(View v) {
        if (toolBarView != null)
            toolBarView.onClick(v);
        int id = v.getId();
        if (id == R.id.layout_home) {//回到桌面
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } else if (id == R.id.layout_desk_type) {
            // The desk-type tag tracks the stage: null means shown, 1 means hidden; each click
            // flips it and the icon.
            if (v.getTag() == null) {
                v.setTag(1);
                ((ImageView) findViewById(R.id.img_desk_type)).setImageResource(R.drawable.hide_window_hide);
                if (cameraGLSurfaceView != null) {
                    L.e("Meet_BaseActivity->onClick:layout_desk_type=======================================");
                    cameraGLSurfaceView.hide(true);
                }
                if (audioMeetView != null) {
                    L.e("Meet_BaseActivity->onClick:layout_desk_type=======================================");
                    audioMeetView.hide(true);
                }
            } else {
                v.setTag(null);
                ((ImageView) findViewById(R.id.img_desk_type)).setImageResource(R.drawable.hide_window_show);
                if (cameraGLSurfaceView != null) cameraGLSurfaceView.hide(false);
                if (audioMeetView != null) audioMeetView.hide(false);
            }
        } else if (id == R.id.layout_power) {
            onBackPressed();
        } else if (id == R.id.layout_menu_desktop_setting) {
            // When the mode is still unknown, it is read from the desktop view and the matching
            // label is clicked to show it; both the mirror and both-input modes select the first
            // label.
            if (micinput == -1) {
                micinput = desktopGLSurfaceView.getMicInput();
                switch (micinput) {
                    case MicEvent.INPUT_MIRROR:
                    case MicEvent.INPUT_BOTH:
                        txt_lab_3_1.performClick();
                        break;
                    case MicEvent.INPUT_MIC:
                        txt_lab_3_2.performClick();
                        break;
                }
            }
            // The mic-input panel's tag is 1 while open and null while closed, matching the arrow
            // icon.
            if (layout_from_desk.getTag() == null) {
                layout_from_desk.setTag(1);
                ((ImageView) findViewById(R.id.img_up)).setImageResource(R.drawable.triangle_small_down);
                layout_from_desk.setVisibility(View.VISIBLE);
            } else {
                layout_from_desk.setTag(null);
                ((ImageView) findViewById(R.id.img_up)).setImageResource(R.drawable.triangle_small_up);
                layout_from_desk.setVisibility(View.GONE);
            }
        } else if (id == R.id.layout_down) {
            hideTools();
        } else if (id == R.id.layout_switch_camera) {
            // The tag flips on every click, and each click switches the camera.
            if (v.getTag() == null) {
                v.setTag(1);
                ((ImageView) findViewById(R.id.img_switch_camera)).setImageResource(R.drawable.ic_switch);
            } else {
                v.setTag(null);
                ((ImageView) findViewById(R.id.img_switch_camera)).setImageResource(R.drawable.ic_switch);
            }
            if (cameraGLSurfaceView != null) cameraGLSurfaceView.switchCamera();
        }
    }

    /**
     * Logs every entry of the shared user map; used after user-list events.
     */
    private void showUser() {
        Iterator<Map.Entry<String, Users>> iter = SDKApplication.getInstance().userMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Users> entry = iter.next();
            Users users = entry.getValue();
            L.i("userlist--->id:" + users.id + " routerId:" + users.routerId + " name:" + users.name + " line_state:" + users.line_state + " desk_state:" + users.desk_state + " hashCode:" + users.hashCode()
            );
        }
        L.i("userlist-----------------------");
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onUserListEventBus(UserListEvent event) {
        if (event == null) return;
        EventBus.getDefault().removeStickyEvent(event);
        if (event.type == 8) {
            userListView.setVisibility(View.GONE);
        } else if (event.type == 0) {
            userListView.setVisibility(View.VISIBLE);
        } else if (event.type == 4) {
            if (userListView.getVisibility() == View.GONE) {
                userListView.setVisibility(View.VISIBLE);
            } else {
                userListView.setVisibility(View.GONE);
            }
        }
        showUser();
    }

    private Object glHostLock = new Object();

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEshareEventBus(final EshareEvent event) {
        if (event == null) return;
        if (SDKApplication.getInstance().isFishBox) {
            EventBus.getDefault().removeStickyEvent(event);
            // The toast and toolbar update run 500 ms later; a disconnect also stops the phone
            // share through MobileShare.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (event.type == EshareEvent.DONGLE_CONNECTED) {
                                Toast.makeText(getApplication(), "投屏器已连接", Toast.LENGTH_SHORT).show();
                                toolBarView.showMicInputButton(true);
                            } else if (event.type == EshareEvent.DONGLE_DISCONNECT) {
                                Toast.makeText(getApplication(), "投屏器已断开", Toast.LENGTH_SHORT).show();
                                toolBarView.showMicInputButton(false);
                                MobileShare.getInstance(Meeting_BaseActivity.this).deskSendCtrl(false);
                            }
                        }
                    });
                }
            }, 500);
        }
    }


    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDesktopEventBus(final DesktopEvent event) {
        if (event == null) {
            L.i("handleMessage: event is null ");
            return;
        }
        try {
            EventBus.getDefault().removeStickyEvent(event);
            if (remote_desktop != null) {
                L.i("onDesktopEventBus->handleMessage:" + event.cmd + " desktop.getVisibility()=" + remote_desktop.getVisibility());
            }
        } catch (Exception e) {
            L.e("onDesktopEventBus->handleMessage->cmd:" + event.cmd + " e:" + e.toString());
        }

        // The own entry is keyed by the room's routerId as a string, the same key relogin keeps.
        Users my = SDKApplication.getInstance().userMap.get(SDKApplication.getInstance().room.routerId + "");
        if (my == null) {
            L.i("handleMessage:" + event.cmd + " my is null " + SDKApplication.getInstance().room.routerId);
            return;
        }

        switch (event.cmd) {
            case DesktopEvent.DESKTOP_SEND_START:
                L.e("onDesktopEventBus->handleMessage->DESKTOP_SEND_START");

                // On the box, any remote desktop is removed and a new local sender surface is
                // added at index 0, sized 16:9 like the video stage, and started.
                if (SDKApplication.getInstance().isFishBox) {
                    if (layout_desktop.getChildCount() > 0) {
                        layout_desktop.removeAllViews();
                        remote_desktop = null;
                    }
                    desktopGLSurfaceView = new DesktopGLSurfaceView(Meeting_BaseActivity.this);
                    RelativeLayout.LayoutParams sparams = new RelativeLayout.LayoutParams(screenWidth, (int) (screenWidth * 9f / 16));
                    sparams.addRule(RelativeLayout.CENTER_VERTICAL);
                    desktopGLSurfaceView.setLayoutParams(sparams);
                    layout_desktop.addView(desktopGLSurfaceView, 0);
                    L.i("DeskGLSurfaceView:: MIRROR_ADD: " + desktopGLSurfaceView.hashCode());
                    if (desktopGLSurfaceView != null) {
                        desktopGLSurfaceView.setLayoutParams(sparams);
                        desktopGLSurfaceView.deskSendCtrl(true);
                    }
                    setShowSurfaceFullscreen(false);
                    // Sends a broadcast asking the display side to restart mirroring.
                    sendBroadcast(new Intent("com.ecloud.display.action.restart_mirror"));
                    toolBarView.switchDesktop(4);//终端
                } else {
                    // Other devices share through MobileShare. On Android 6 and above the overlay
                    // permission is required; without it the settings screen opens with request
                    // 3389, and onActivityResult retries the share.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                            Toast.makeText(this, "当前无权限，请授权", Toast.LENGTH_SHORT);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.canDrawOverlays(this)) {
                                Toast.makeText(this, "当前无权限，请授权", Toast.LENGTH_SHORT).show();
                                Intent intent2 = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent2, 3389);
                            } else {
                                MobileShare.getInstance(this).deskSendCtrl(true);
                                toolBarView.switchDesktop(4);
                            }
                        }
                    } else {
                        MobileShare.getInstance(this).deskSendCtrl(true);
                    }
                }
                break;
            case DesktopEvent.DESKTOP_SEND_STOP:

                // Stopping a share always returns the video to full screen; the toolbar goes to
                // state 3 for an authorized speaker and 0 otherwise.
                setShowSurfaceFullscreen(true);

                if (SDKApplication.getInstance().isFishBox) {
                    if (desktopGLSurfaceView != null) {
                        L.i("DeskGLSurfaceView:: DESKTOP_SEND_STOP: " + desktopGLSurfaceView.hashCode());
                        desktopGLSurfaceView.deskSendCtrl(false);
                        desktopGLSurfaceView.unInit();
                        layout_desktop.removeView(desktopGLSurfaceView);
                        desktopGLSurfaceView = null;
                    }
                    if (SDKApplication.getInstance().isVideoAuthorize) {
                        toolBarView.switchDesktop(3);
                    } else {
                        toolBarView.switchDesktop(0);
                    }
                } else {
                    MobileShare.getInstance(this).deskSendCtrl(false);
                    toolBarView.switchDesktop(SDKApplication.getInstance().isVideoAuthorize ? 3 : 0);
                }
                break;
        }

        // A desk_state of 2 on this client skips every remote-desktop command below.
        if (my.desk_state == 2) {
            return;
        }
        // 99782 为延时恢复全屏的消息
        switch (event.cmd) {
            // A presenter desktop takes the stage, so the video leaves full screen and any delayed
            // full-screen restore is cancelled.
            case CMD.PUSH_MSG_CMD_PRESENT_DESKSF:
                L.i("ReDeskSf: ready to PUSH_MSG_CMD_PRESENT_DESKSF ");
                msgHandler.removeMessages(99782);
                setShowSurfaceFullscreen(false);
                break;
            case CMD.PUSH_MSG_CMD_DESK_ON:
            case CMD.PUSH_MSG_CMD_RE_SHOW_DESKSF:
                msgHandler.removeMessages(99782);
                // A local sender surface is removed before the remote desktop is shown, so
                // layout_desktop never holds both.
                if (desktopGLSurfaceView != null && layout_desktop.getChildCount() > 0) {
                    layout_desktop.removeAllViews();
                    desktopGLSurfaceView.unInit();
                    remote_desktop = null;
                    desktopGLSurfaceView = null;
                }
                if (remote_desktop == null) {
                    L.e("remote_desktop->add");
                    remote_desktop = new DesktopTexture(this);
                    RelativeLayout.LayoutParams sparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenWidth * 9f / 16));
                    sparams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    remote_desktop.setLayoutParams(sparams);
                    layout_desktop.addView(remote_desktop);
                } else {
                    if (remote_desktop.getVisibility() != View.VISIBLE) {
                        remote_desktop.setVisibility(View.VISIBLE);
                    }
                }
                break;
            // Removes the remote desktop and returns the video to full screen.
            case CMD.PUSH_MSG_CMD_DESK_OFF://移除远程桌面
                setShowSurfaceFullscreen(true);
                if (layout_desktop.getChildCount() > 0) {
                    layout_desktop.removeView(remote_desktop);
                    remote_desktop = null;
                }
                break;
            // Hides the remote desktop without removing it, so RE_SHOW can show it again.
            case CMD.PUSH_MSG_CMD_RE_HIDE_DESKSF:
                if (remote_desktop != null && remote_desktop.getVisibility() == View.VISIBLE) {
                    remote_desktop.setVisibility(View.GONE);
                }
                setShowSurfaceFullscreen(true);
                break;
            // Removes the view but keeps remote_desktop, then schedules message 99782: if nothing
            // is added back within 3 seconds, the video goes full screen.
            case CMD.PUSH_MSG_CMD_RE_DEL_DESKSF:
                L.i("ReDeskSf: ready to PUSH_MSG_CMD_RE_DEL_DESKSF " + layout_desktop.getChildCount());
                if (layout_desktop.getChildCount() > 0) {
                    layout_desktop.removeView(remote_desktop);
                    msgHandler.sendEmptyMessageDelayed(99782, 3000);
                }
                break;
            // Re-adding within the delay cancels the restore; the view is added only when the
            // container is empty, so it is not added twice.
            case CMD.PUSH_MSG_CMD_RE_ADD_DESKSF:
                L.i("ReDeskSf: ready to PUSH_MSG_CMD_RE_ADD_DESKSF " + layout_desktop.getChildCount());
                msgHandler.removeMessages(99782);
                if (layout_desktop.getChildCount() == 0) {
                    layout_desktop.addView(remote_desktop);
                }
                break;

            case 99782:
                L.i("ReDeskSf: DESK_FULL " + layout_desktop.getChildCount());
                if (layout_desktop.getChildCount() == 0) {
                    setShowSurfaceFullscreen(true);
                }
                break;

        }
    }


    @SuppressLint("HandlerLeak")
    private Handler msgHandler = new Handler() {
        private final int DESK_FULL = 99782;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (remote_desktop == null) {
                L.i("desk", "handleMessage:" + msg.what + " remote_desktop is null ");
                return;
            }
            L.i("desk", "handleMessage:" + msg.what + " desktop.getVisibility()=" + remote_desktop.getVisibility());


            if (msg.what == DESK_FULL) {
                L.i("ReDeskSf: DESK_FULL " + layout_desktop.getChildCount());
                if (layout_desktop.getChildCount() == 0) {
                    setShowSurfaceFullscreen(true);
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        L.e("onTouchEvent----------->onTouchEvent");
        int pointerCount = event.getPointerCount();
        int action = event.getAction();
        if (pointerCount == 1) {
            switch (action) {
                case MotionEvent.ACTION_UP:
                    L.e("onTouchEvent----------->ACTION_UP");
                    navigation_handler.removeCallbacks(navigation_runnable);
                    navigation_handler.postDelayed(navigation_runnable, 3000);
                    break;
            }
        }
        return false;
    }

    /**
     * Re-hides the system bars; callers always remove a pending run before posting, so only one is
     * queued.
     */
    private Handler navigation_handler = new Handler();
    private Runnable navigation_runnable = new Runnable() {
        @Override
        public void run() {
            getWindow().getDecorView().setSystemUiVisibility(landscapeFlags);//设置系统UI元素行为
        }
    };
    /**
     * Immersive flags hide the navigation and status bars and lay content out behind them.
     */
    int landscapeFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE;

    @SuppressLint("HandlerLeak")
    private Handler backHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            L.i("Meeting_BaseActivity backHandler->handleMessage--" + encoderW + "<>" + encoderH + " room is null=" + (SDKApplication.getInstance().room == null));
            if (SDKApplication.getInstance().room == null) return;
            Intent intent = new Intent(Meeting_BaseActivity.this, BackstageService.class);
            intent.putExtra("encoderW", encoderW);
            intent.putExtra("encoderH", encoderH);
            startService(intent);
        }
    };


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (countTimerView != null)
                    countTimerView.cancel();
                break;
            case MotionEvent.ACTION_UP:
                if (isToolsHide) {
                    showTools();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        L.e("onBackPressed----------->");

        final AlertDialog ad = new AlertDialog(this);
        ad.setTitle("确定结束会议?");
        // The confirm action sits on the negative button; it marks the exit and ends the meeting
        // through SystemAlertDialog.
        ad.setNegativeButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.e("onBackPressed----------->setNegativeButton");
                isExit = true;
                ad.dismiss();
                SystemAlertDialog.getInstance(Meeting_BaseActivity.this);
                SystemAlertDialog.exit();
            }
        });
        ad.setNeutralButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.e("onBackPressed----------->setNeutralButton");
                ad.dismiss();
            }
        });
    }

    /**
     * Brings the toolbar back and shows the meeting code, then restarts the auto-hide timer unless
     * the config keeps the toolbar closed.
     */
    protected void showTools() {
        if (toolBarView == null) return;
        toolBarView.bringToFront();
        if (isToolsHide) {
            toolBarView.setVisibility(View.VISIBLE);
            isToolsHide = false;
        }

        if (layout_code != null) {
            layout_code.setVisibility(View.VISIBLE);
        }

        if (ConfigUtil.getInstance().isCloseToolbar()) return;//隐藏工具条
        if (countTimerView != null)
            countTimerView.start();
    }

    /**
     * Shared with the user-list callback so it does not show the meeting code while the toolbar is
     * hidden.
     */
    private boolean isToolsHide = false;

    /**
     * The mic-input panel always closes. While the user list or apply view is open, the toolbar
     * stays up and the timer is cancelled instead.
     */
    protected void hideTools() {

        L.e("hideTools->isCloseToolbar:" + ConfigUtil.getInstance().isCloseToolbar());
        if (layout_from_desk != null) {
            layout_from_desk.setVisibility(View.GONE);
            layout_from_desk.setTag(null);
        }
        if (userListView != null && userListView.getVisibility() == View.VISIBLE) {
            countTimerView.cancel();
            return;
        }
        if (applyView != null && applyView.getVisibility() == View.VISIBLE) {
            countTimerView.cancel();
            return;
        }
        if (userListView != null)
            userListView.setVisibility(View.GONE);
        if (toolBarView == null) return;
        toolBarView.setVisibility(View.GONE);
        isToolsHide = true;

        if (layout_code != null) {
            layout_code.setVisibility(View.GONE);
        }
    }

    /**
     * Created in onCreate and released in onDestroy.
     */
    private HeadsetPlugReceiver headsetPlugReceiver;
    /**
     * Registered lazily by openCamera and unregistered in onDestroy.
     */
    BroadcastReceiver usbBroadcastReceiver;

}
